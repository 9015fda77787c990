package es.fenralio.schoolmates.main.comment.loader;

import es.fenralio.schoolmates.network.RequestStartListener;

/**
 * As soon as the request starts, reports that the next comments are loading, before any response arrives.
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
            this.loader.listener.onOffsetLoadStarted(this.requestToken);
        }
    }
}
