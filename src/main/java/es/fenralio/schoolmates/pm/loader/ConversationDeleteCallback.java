package es.fenralio.schoolmates.pm.loader;

import org.json.JSONObject;

import es.fenralio.schoolmates.network.HttpResponse;
import es.fenralio.schoolmates.network.ResponseListener;

/**
 * roomId is fixed when the request is made. A failure hands the raw response and JSON to
 * onQuitFailed. No loading flag is touched.
 */
public final class ConversationDeleteCallback implements ResponseListener {
    final ConversationListLoader loader;
    final long roomId;

    public ConversationDeleteCallback(ConversationListLoader loader, long roomId) {
        this.loader = loader;
        this.roomId = roomId;
    }

    @Override
    public void onResponse(HttpResponse response, JSONObject responseJson) {
        boolean success = responseJson != null && response != null && responseJson.optBoolean("result");
        if (loader.listener != null)
            if (success)
                loader.listener.onRoomDeleted(roomId);
            else
                loader.listener.onQuitFailed(roomId, response, responseJson);
    }
}
