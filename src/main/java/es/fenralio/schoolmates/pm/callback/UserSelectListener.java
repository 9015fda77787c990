package es.fenralio.schoolmates.pm.callback;

import es.fenralio.schoolmates.pm.conversation.Conversation;

/**
 * Callback interface for user/contact selection events.
 */
public interface UserSelectListener {
    /**
     * Called when a user is selected from the list.
     *
     * @param user The selected conversation/user.
     */
    void onUserSelected(Conversation user);

    /**
     * Called when the selection is cleared.
     */
    void onSelectionCleared();
}
