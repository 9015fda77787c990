package es.fenralio.schoolmates.pm.callback;

import es.fenralio.schoolmates.pm.conversation.Conversation;

/**
 * Callback interface for conversation options (members, quit, rename, avatar).
 */
public interface MessageActionListener {
    /**
     * Called when the user asks to see the members of a group.
     *
     * @param conversation The group conversation.
     */
    void showGroupMembers(Conversation conversation);

    /**
     * Called when the user asks to quit a conversation; the quit is confirmed first.
     *
     * @param conversation The conversation to quit.
     */
    void confirmQuitGroup(Conversation conversation);

    /**
     * Called when the user asks to rename a group.
     *
     * @param conversation The group to rename.
     */
    void showRenameDialog(Conversation conversation);

    /**
     * Called when the user asks to change the avatar of a group.
     *
     * @param conversation The group whose avatar is changed.
     */
    void pickGroupAvatar(Conversation conversation);
}
