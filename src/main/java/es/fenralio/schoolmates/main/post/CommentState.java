package es.fenralio.schoolmates.main.post;

/**
 * Per-comment flags. enabled comes from the constructor, and the times default to 0.
 */
final class CommentState {
    boolean enabled;
    boolean hasImage;
    boolean hasVideo;
    long startTime;
    long endTime;

    CommentState(boolean defaultState) {
        enabled = defaultState;
        hasImage = false;
        hasVideo = false;
    }
}
