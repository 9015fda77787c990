package es.fenralio.schoolmates.main.comment.loader;

import es.fenralio.schoolmates.network.RequestStartListener;

/**
 * As soon as the request starts, reports the comment as reported.
 */
public final class CommentLoader$5 implements RequestStartListener {
    final CommentLoader loader;
    final long commentId;

    public CommentLoader$5(CommentLoader ld, long cmtId) {
        this.loader = ld;
        this.commentId = cmtId;
    }

    @Override
    public void onStart() {
        if (this.loader.listener != null) {
            this.loader.listener.onCommentReported(this.commentId);
        }
    }
}
