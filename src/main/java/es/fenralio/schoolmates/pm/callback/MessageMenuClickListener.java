/*
 * Maps a tapped item in a conversation's options dialog to the matching MessageActionListener
 * call, always for the conversation it was built with. A one-to-one conversation and a group use
 * different index layouts. The dialog's item order must therefore match the layout onClick picks
 * from the one-to-one flag.
 */
package es.fenralio.schoolmates.pm.callback;

import android.content.DialogInterface;

import es.fenralio.schoolmates.pm.conversation.Conversation;

/**
 * Handles conversation option clicks for members, quit, rename and avatar.
 */
public final class MessageMenuClickListener implements DialogInterface.OnClickListener {
    private MessageActionListener listener;
    private Conversation conversation;
    private boolean isOwner;
    private boolean isOneToOne;

    /**
     * All four values are set here and never reassigned in this class.
     */
    public MessageMenuClickListener(Conversation conversation, boolean isOwner,
                                    MessageActionListener listener, boolean isOneToOne) {
        this.conversation = conversation;
        this.isOwner = isOwner;
        this.listener = listener;
        this.isOneToOne = isOneToOne;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int index) {
        // A one-to-one conversation offers only quit, at index 0. A group offers members, quit,
        // rename and avatar at indexes 0 to 3.
        if (isOneToOne) {
            switch (index) {
                case 0:
                    this.listener.confirmQuitGroup(this.conversation);
                    break;
                // Any index other than 0 does nothing for a one-to-one conversation, for example a
                // group-sized index 2.
                default:
                    break;
            }
        } else {
            // Indexes outside 0 to 3 reach default and call nothing.
            switch (index) {
                case 0:
                    this.listener.showGroupMembers(this.conversation);
                    return;
                case 1:
                    this.listener.confirmQuitGroup(this.conversation);
                    return;
                case 2:
                    this.listener.showRenameDialog(this.conversation);
                    return;
                case 3:
                    this.listener.pickGroupAvatar(this.conversation);
                default:
            }
        }
    }
}
