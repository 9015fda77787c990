package es.fenralio.schoolmates.pm.loader;

import android.content.Context;

import es.fenralio.schoolmates.pm.callback.MemberListListener;

/**
 * Shared state for the member list requests. Each response callback resets loading when it
 * finishes.
 */
public final class MessagePageLoader {
    public final Context context;
    private final int pageSize = 20;
    public boolean loading = false;
    public final MemberListListener listener;

    public MessagePageLoader(Context context, MemberListListener listener) {
        this.context = context;
        this.listener = listener;
    }
}
