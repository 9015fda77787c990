package es.fenralio.schoolmates.pm.callback;

import android.content.DialogInterface;

import es.fenralio.schoolmates.pm.conversation.Conversation;

/**
 * Handles message context menu click events for copy, forward, report, and delete.
 */
public final class MessageMenuClickListener implements DialogInterface.OnClickListener {
    private MessageActionListener listener;
    private Conversation message;
    private boolean anonymous;
    private boolean ownMessage;

    /**
     * Menu indexes below must match the order of the items shown in the dialog.
     */
    public MessageMenuClickListener(Conversation message, boolean anonymous,
                                    MessageActionListener listener, boolean ownMessage) {
        this.message = message;
        this.anonymous = anonymous;
        this.listener = listener;
        this.ownMessage = ownMessage;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int index) {
        // Own messages offer only delete, at index 0. Other messages offer copy, delete, forward
        // and report at indexes 0 to 3.
        if (ownMessage) {
            switch (index) {
                case 0:
                    this.listener.onDeleteMessage(this.message);
                    break;
                default:
                    break;
            }
        } else {
            switch (index) {
                case 0:
                    this.listener.onCopyMessage(this.message);
                    return;
                case 1:
                    this.listener.onDeleteMessage(this.message);
                    return;
                case 2:
                    this.listener.onForwardMessage(this.message);
                    return;
                case 3:
                    this.listener.onReportMessage(this.message);
                default:
            }
        }
    }
}
