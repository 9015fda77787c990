package es.fenralio.schoolmates.pm.presenter;

import android.content.Intent;

import es.fenralio.schoolmates.model2.BoxedOffset;

/**
 * Contract for the message-composing screen.
 */
public interface ComposeContract extends PresenterBase {
    /**
     * Attach a shared offset to the message being composed.
     *
     * @param offset The shared offset to attach.
     */
    void setAttachment(BoxedOffset offset);

    /**
     * Set the hint text shown in the message input field.
     *
     * @param hint The hint text.
     */
    void setHint(String hint);

    /**
     * Set the recipient name that is shown in the UI.
     *
     * @param name The recipient's name.
     */
    void setRecipient(String name);

    /**
     * Handle the result of an activity started for result.
     *
     * @param requestCode The activity request code.
     * @param resultCode The activity result code.
     * @param data The intent data returned from the activity.
     */
    void onActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * Called when an audio file has been deleted.
     *
     * @param path The filesystem path of the deleted audio.
     */
    void onAudioDeleted(String path);

    /**
     * Called when an audio file has been selected for sending.
     *
     * @param path The filesystem path of the selected audio.
     */
    void onAudioSelected(String path);

    /**
     * Called when an audio file has been saved/recorded.
     *
     * @param path The filesystem path of the saved audio.
     */
    void onAudioSaved(String path);

    /**
     * Called when the recording discard button is clicked.
     */
    void onRecordingDiscarded();

    /**
     * Called when the recording cancel button is clicked.
     */
    void onRecordingCancelled();

    /**
     * Called when the stop recording button is clicked.
     */
    void onStopRecording();

    /**
     * Called when the selection state changes.
     */
    void onSelectionChanged();

    /**
     * Called when the attach button is clicked.
     */
    void onAttachClicked();

    /**
     * Called when the send button is clicked.
     */
    void onSendClicked();

    /**
     * Return the ID of the selected item or null if none is selected.
     *
     * @return The selected ID, or null.
     */
    Long getSelectedId();

    /**
     * Hide the keyboard.
     */
    void hideKeyboard();

    /**
     * Hide the sending-progress indicator.
     */
    void hideSending();

    /**
     * Check whether there is text or an attachment present.
     *
     * @return True if the compose area has content.
     */
    boolean hasContent();
}
