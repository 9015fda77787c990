package es.fenralio.schoolmates.pm.callback;

import es.fenralio.schoolmates.pm.conversation.Conversation;

/**
 * Notified when a conversation row is tapped or long-pressed.
 */
public interface MessageStateListener {
    public void onConversationClicked(Conversation conversation);

    public void onConversationLongClicked(Conversation conversation);
}
