package es.fenralio.schoolmates.pm.callback;

import es.fenralio.schoolmates.pm.conversation.Conversation;

/**
 * Notified when a single message is marked or unmarked.
 */
public interface MessageStateListener {
    public void onMessageMarked(Conversation message);

    public void onMessageUnmarked(Conversation message);
}
