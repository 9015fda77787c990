package es.fenralio.schoolmates.main.post;

/**
 * Callbacks for a refresh and for a comment's view holder becoming ready.
 */
public interface PostActionCallbacks {
    void onRefresh();

    void onViewHolderReady(Comment comment);
}
