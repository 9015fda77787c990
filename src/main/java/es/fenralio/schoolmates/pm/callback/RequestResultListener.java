package es.fenralio.schoolmates.pm.callback;

import org.json.JSONObject;

import es.fenralio.schoolmates.network.HttpResponse;
import es.fenralio.schoolmates.pm.conversation.ConversationBase;

/**
 * Callback for request responses from the server.
 */
public interface RequestResultListener {
    /**
     * Called when a conversation item is updated with an ID.
     *
     * @param item The updated conversation item.
     * @param id The ID.
     */
    void onItemResult(ConversationBase item, long id);

    /**
     * Called when a server response is received.
     *
     * @param response The HTTP response.
     * @param data The raw JSON response data.
     */
    void onRequestSuccess(HttpResponse response, JSONObject data);
}
