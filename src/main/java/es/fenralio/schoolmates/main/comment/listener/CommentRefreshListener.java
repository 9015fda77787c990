package es.fenralio.schoolmates.main.comment.listener;

/**
 * Told when the sort order of the replies was switched.
 */
public interface CommentRefreshListener {
    public void onSortOrderChanged();
}
