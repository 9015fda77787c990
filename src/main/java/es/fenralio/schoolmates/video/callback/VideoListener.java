package es.fenralio.schoolmates.video.callback;

/**
 * onVideoSelected reports a tap on a video row; onVideoReady hands over a chosen video and its
 * thumbnail so the host can add the row.
 */
public interface VideoListener {
    void onVideoReady(String path, String thumbnail);

    void onVideoSelected(String path);
}
