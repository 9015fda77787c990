package es.fenralio.schoolmates.pm.callback;

import org.json.JSONObject;

import es.fenralio.schoolmates.network.HttpResponse;
import es.fenralio.schoolmates.pm.conversation.ConversationBase;

/**
 * Callback for the reply of a group creation.
 */
public interface RequestResultListener {
    /**
     * Called with the created conversation.
     *
     * @param conversation The created conversation.
     * @param ownerUid The uid of its owner, the current user.
     */
    void onConversationCreated(ConversationBase conversation, long ownerUid);

    /**
     * Called when the group creation fails.
     *
     * @param response The HTTP response.
     * @param data The raw JSON response data.
     */
    void onRequestFailed(HttpResponse response, JSONObject data);
}
