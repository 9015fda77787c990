package es.fenralio.schoolmates.pm.callback;

import es.fenralio.schoolmates.pm.chat.ChatItem;

/**
 * Callback for message selection states.
 */
public interface MessageSelectionListener {

    /**
     * Check whether selection mode is active.
     *
     * @return true if selection mode is on.
     */
    boolean isSelectionEnabled();

    /**
     * Called when a message is tapped in selection mode; it toggles its selection.
     *
     * @param id The ID of the tapped message.
     * @param message The tapped chat item.
     */
    void onMessageToggled(long id, ChatItem message);

    /**
     * Called when a message is selected.
     *
     * @param id The ID of the selected message.
     * @param message The selected chat item.
     */
    void onMessageSelected(long id, ChatItem message);
}
