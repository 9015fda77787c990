package es.fenralio.schoolmates.main.comment.loader;

import es.fenralio.schoolmates.network.RequestStartListener;

/**
 * When the request starts, tells the listener that the comment is being sent.
 */
public final class SendStartListener implements RequestStartListener {
    final CommentLoader loader;

    public SendStartListener(CommentLoader loader) {
        this.loader = loader;
    }

    @Override
    public void onStart() {
        if (this.loader.listener != null) {
            this.loader.listener.onSendStarted();
        }
    }
}
