package es.fenralio.schoolmates.pm.callback;

import es.fenralio.schoolmates.pm.conversation.Conversation;

/**
 * Callback for the reply of get_conversation.
 */
public interface UserSelectListener {
    /**
     * Called with the fetched conversation.
     *
     * @param conversation The fetched conversation.
     */
    void onConversationFetched(Conversation conversation);

    /**
     * Called when the conversation could not be fetched.
     */
    void onConversationFetchFailed();
}
