package es.fenralio.schoolmates.pm.callback;

import java.util.ArrayList;

import es.fenralio.schoolmates.pm.conversation.Conversation;

/**
 * Receives the messages picked in a batch selection and the end of that batch.
 */
public interface MessageBatchListener {

    public void onBatchFinished();

    public void onMessagesSelected(ArrayList<Conversation> ids);
}
