package es.fenralio.schoolmates.pm.callback;

import es.fenralio.schoolmates.pm.conversation.Conversation;

/**
 * Callback interface for message actions (copy, delete, forward, report).
 */
public interface MessageActionListener {
    /**
     * Called when the user requests to copy message content.
     *
     * @param message The message to copy.
     */
    void onCopyMessage(Conversation message);

    /**
     * Called when the user requests to delete a message.
     *
     * @param message The message to delete.
     */
    void onDeleteMessage(Conversation message);

    /**
     * Called when the user requests to forward a message.
     *
     * @param message The message to forward.
     */
    void onForwardMessage(Conversation message);

    /**
     * Called when the user requests to report a message.
     *
     * @param message The message to report.
     */
    void onReportMessage(Conversation message);
}
