package es.fenralio.schoolmates.main.comment.loader;

import es.fenralio.schoolmates.network.RequestStartListener;

/**
 * As soon as the request starts, reports that the page is loading.
 */
public final class PageStartListener implements RequestStartListener {
    final CommentLoader loader;
    final long requestToken;

    public PageStartListener(CommentLoader loader, long requestToken) {
        this.loader = loader;
        this.requestToken = requestToken;
    }

    @Override
    public void onStart() {
        if (this.loader.listener != null) {
            this.loader.listener.onPageLoadStarted(this.requestToken);
        }
    }
}
