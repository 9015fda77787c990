/*
 * Callbacks a host implements to learn when audio at a local path is selected, saved or deleted,
 * and when a recording ends.
 */
package es.fenralio.schoolmates.audio.callback;

public interface AudioActionListener {
    void onAudioSelected(String pathLocal);

    void onAudioSaved(String pathLocal);

    void onAudioDeleted(String pathLocal);

    void onRecordingDiscarded();

    void onRecordingCancelled();

    void onStopRecording();

    void onViewReady();
}
