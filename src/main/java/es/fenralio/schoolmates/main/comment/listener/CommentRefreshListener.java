package es.fenralio.schoolmates.main.comment.listener;

/**
 * Single-method callback; implementers receive onRefresh2 with no arguments.
 */
public interface CommentRefreshListener {
    public void onRefresh2();
}
