/*
 * Reports the add_conversation_members reply. On success the UserInfo list captured at request
 * time goes to onMembersAdded; otherwise onAddFailed is called. loading is cleared after the
 * listener returns, on either outcome.
 */
package es.fenralio.schoolmates.pm.loader;

import org.json.JSONObject;

import es.fenralio.schoolmates.network.HttpResponse;
import es.fenralio.schoolmates.network.ResponseListener;

import java.util.ArrayList;

public final class MessageSendCallback implements ResponseListener {
    final MessagePageLoader loader;
    final ArrayList list;

    public MessageSendCallback(MessagePageLoader that, ArrayList list) {
        this.loader = that;
        this.list = list;
    }

    @Override
    public void onResponse(HttpResponse response, JSONObject responseJson) {
        boolean success = response != null && responseJson != null && responseJson.optBoolean("result");
        if (loader.listener != null) {
            if (success) {
                loader.listener.onMembersAdded(list);
            } else {
                loader.listener.onAddFailed();
            }
        }
        loader.loading = false;
    }
}
