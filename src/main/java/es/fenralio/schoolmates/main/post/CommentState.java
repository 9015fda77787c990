package es.fenralio.schoolmates.main.post;

/**
 * Paging state of the comment list. reverseOrder comes from the constructor, and the ids default to 0.
 */
final class CommentState {
    boolean reverseOrder;
    boolean hotLoaded;
    boolean latestLoaded;
    long newestCommentId;
    long lastCommentId;

    CommentState(boolean reverseOrder) {
        this.reverseOrder = reverseOrder;
        hotLoaded = false;
        latestLoaded = false;
    }
}
