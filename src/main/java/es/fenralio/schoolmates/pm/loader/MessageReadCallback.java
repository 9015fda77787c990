/*
 * Reports the remove_conversation_members reply. On success the uid list captured at request time
 * goes to onMembersRemoved; otherwise onRemoveFailed is called. loading is cleared after the
 * listener returns, on either outcome.
 */
package es.fenralio.schoolmates.pm.loader;

import org.json.JSONObject;

import es.fenralio.schoolmates.network.HttpResponse;
import es.fenralio.schoolmates.network.ResponseListener;

import java.util.ArrayList;

public final class MessageReadCallback implements ResponseListener {

    final MessagePageLoader loader;
    final ArrayList list;

    public MessageReadCallback(MessagePageLoader loader, ArrayList list) {
        this.loader = loader;
        this.list = list;
    }

    @Override
    public void onResponse(HttpResponse response, JSONObject responseJson) {
        boolean success = response != null && responseJson != null && responseJson.optBoolean("result");
        if (loader.listener != null) {
            if (success) {
                loader.listener.onMembersRemoved(list);
            } else {
                loader.listener.onRemoveFailed();
            }
        }
        loader.loading = false;
    }

}
