package es.fenralio.schoolmates.model2;

/**
 * A comment's like state after a like or unlike: its id, whether it is liked, and its like count.
 */
public final class TimedFlag {

    public long    commentId = 0;
    public boolean liked     = false;
    public long    likeCount = 0;

    public TimedFlag (final long commentId, final boolean liked, final long likeCount) {

        this.commentId = commentId;
        this.liked = liked;
        this.likeCount = likeCount;
    }

}
