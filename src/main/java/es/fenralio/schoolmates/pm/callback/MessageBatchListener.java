package es.fenralio.schoolmates.pm.callback;

import java.util.ArrayList;

import es.fenralio.schoolmates.pm.conversation.Conversation;

/**
 * Receives the conversations fetched by fetchUserConversations, or the failure of that fetch.
 */
public interface MessageBatchListener {

    public void onConversationsFetchFailed();

    public void onConversationsFetched(ArrayList<Conversation> conversations);
}
