package es.fenralio.schoolmates.main.comment.loader;

import es.fenralio.schoolmates.network.RequestStartListener;

/**
 * As soon as the request starts, reports the comment as removed, before any response arrives.
 */
public final class OffsetStartListener implements RequestStartListener {
    final long requestToken;
    final CommentLoader loader;

    public OffsetStartListener(CommentLoader loader, long requestToken) {
        this.loader = loader;
        this.requestToken = requestToken;
    }

    @Override
    public void onStart() {
        if (this.loader.listener != null) {
            this.loader.listener.onCommentRemoved(this.requestToken);
        }
    }
}
