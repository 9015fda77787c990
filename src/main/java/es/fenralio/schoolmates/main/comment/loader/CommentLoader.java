package es.fenralio.schoolmates.main.comment.loader;

import android.content.Context;

import es.fenralio.schoolmates.main.comment.listener.CommentActionListener;

/**
 * Holds the context and the listener that the CommentLoader$ callbacks report to. Every callback
 * checks the listener for null.
 */
public final class CommentLoader {
    public final Context context;
    final CommentActionListener listener;
    private final int pageSize = 10;


    public CommentLoader(Context ct, CommentActionListener l) {
        this.context = ct;
        this.listener = l;
    }
}
