package es.fenralio.schoolmates.pm.presenter;

import android.content.Intent;

import es.fenralio.schoolmates.model2.BoxedOffset;

/**
 * Contract for the message-composing screen.
 */
public interface ComposeContract extends PresenterBase {
    /**
     * Called when a push arrives for a conversation; only this conversation's pushes refresh it.
     *
     * @param offset The pushed conversation id.
     */
    void onConversationPushed(BoxedOffset offset);

    /**
     * Show an attached image full size.
     *
     * @param imagePath The path of the image.
     */
    void showImagePreview(String imagePath);

    /**
     * Remove an attached image.
     *
     * @param imagePath The path of the image.
     */
    void removeImage(String imagePath);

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
     * Close the cursor of the message list.
     */
    void closeCursor();

    /**
     * Called after an image was removed from the attachments.
     */
    void onImageRemoved();

    /**
     * Called after an image was added to the attachments.
     */
    void onImageAttached();

    /**
     * Return the ID of the open conversation, or null if there is none yet.
     *
     * @return The conversation ID, or null.
     */
    Long getConversationId();

    /**
     * Called when the host pauses; the screen no longer counts as displayed.
     */
    void onPause();

    /**
     * Called when the host is destroyed; drops every view and network reference.
     */
    void onDestroy();

    /**
     * Handle the back key.
     *
     * @return True, the back event is always handled.
     */
    boolean onBackPressed();
}
