package es.fenralio.schoolmates.pm.loader;

import org.json.JSONObject;

import es.fenralio.schoolmates.network.HttpResponse;
import es.fenralio.schoolmates.network.ResponseListener;

/**
 * roomId and the new name are fixed when the request is made. On success they go to onRoomRenamed.
 * A failure calls onRenameFailed, and no loading flag is touched.
 */
public final class ConversationRenameCallback implements ResponseListener {
    final ConversationListLoader loader;
    final long roomId;
    final String name;

    public ConversationRenameCallback(ConversationListLoader loader, long roomId, String name) {
        this.loader = loader;
        this.roomId = roomId;
        this.name = name;
    }

    @Override
    public void onResponse(HttpResponse response, JSONObject responseJson) {
        boolean success = responseJson != null && response != null && responseJson.optBoolean("result");
        if (loader.listener != null)
            if (success)
                loader.listener.onRoomRenamed(roomId, name);
            else
                loader.listener.onRenameFailed();
    }
}
