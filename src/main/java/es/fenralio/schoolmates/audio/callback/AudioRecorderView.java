package es.fenralio.schoolmates.audio.callback;

import es.fenralio.schoolmates.audio.model.RecordingState;

/**
 * Both info methods take the same arguments; RecordingState carries the upload task, duration,
 * file name and JSON.
 */
public interface AudioRecorderView {

    void onViewReady();

    void showStatus(String text);

    void setPlaybackPath(String path);

    void showHint(String hint);

    void showWarning(String warning);

    void showMessage(String message);

    void setTitle(String title);

    void showError(String error);

    void showAudioInfo(RecordingState mState, String displayName, String path, String mimeType, String author);

    void showRecordingInfo(RecordingState mState, String displayName, String path, String mimeType, String author);
}
