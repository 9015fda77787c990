package es.fenralio.schoolmates.audio.callback;

import es.fenralio.schoolmates.audio.model.RecordingState;

/**
 * Both info methods take the same arguments; RecordingState carries the upload task, media id,
 * file name and JSON.
 */
public interface AudioRecorderView {

    void onViewReady();

    void onAudioPostUploadError(String fileName);

    void onAudioPostUploadSuccess(String fileName);

    void onAudioPostUploadStart(String fileName);

    void onAudioUploadError(String fileName);

    void onAudioUploadStart(String fileName);

    void onAudioPreUploadError(String fileName);

    void onAudioPreUploadStart(String fileName);

    void onAudioPreUploadSuccess(RecordingState mState, String key, String policy, String signature, String uid);

    void onAudioUploadSuccess(RecordingState mState, String key, String policy, String signature, String uid);
}
