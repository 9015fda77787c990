package es.fenralio.schoolmates.main.comment.loader;

import es.fenralio.schoolmates.network.RequestStartListener;

/**
 * As soon as the request starts, reports the comment as removed, before any response arrives.
 */
public final class CommentLoader$3 implements RequestStartListener {
    final long commentId;
    final CommentLoader loader;

    public CommentLoader$3(CommentLoader ld, long cmtId) {
        this.loader = ld;
        this.commentId = cmtId;
    }

    @Override
    public void onStart() {
        if (this.loader.listener != null) {
            this.loader.listener.onCommentRemoved(this.commentId);
        }
    }
}
