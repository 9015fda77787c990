package es.fenralio.schoolmates.main.comment.loader;

import es.fenralio.schoolmates.network.RequestStartListener;

/**
 * When the request starts, tells the listener to clear its comments.
 */
public final class CommentLoader$1 implements RequestStartListener {
    final CommentLoader loader;

    public CommentLoader$1(CommentLoader ld) {
        this.loader = ld;
    }

    @Override
    public void onStart() {
        if (this.loader.listener != null) {
            this.loader.listener.onCommentsCleared();
        }
    }
}
