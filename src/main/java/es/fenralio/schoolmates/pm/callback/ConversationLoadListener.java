package es.fenralio.schoolmates.pm.callback;

import es.fenralio.schoolmates.main.post.PostImageData;

/**
 * Reports the stages of a conversation load: start, completion, error and cancellation.
 */
public interface ConversationLoadListener {

    public void onLoadStarted();

    public void onLoadCompleted();

    public void onLoadError(String err);

    public void onLoadCancelled();

    public void onConversationLoaded(long id, PostImageData data);
}
