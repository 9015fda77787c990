/*
 * Turns list scroll events into two signals for a ScrollEndListener, near the end and at the top.
 * It also reports touch scrolling starting and stopping to an optional toggle callback. It holds
 * only its constructor settings, and each onScroll call that meets a condition fires that callback
 * again.
 */
package es.fenralio.schoolmates.pm.callback;

import android.widget.AbsListView;

import es.fenralio.schoolmates.utils.ToggleCallback;

/**
 * Detects when user has reached the end or top of a list.
 */
public final class EndlessScrollListener implements AbsListView.OnScrollListener {
    private final int threshold;
    private final ToggleCallback touchScrollListener;
    private ScrollEndListener callback;

    /**
     * Uses a default threshold of 5 items.
     */
    public EndlessScrollListener(ScrollEndListener listener, ToggleCallback touchScrollToggle) {
        this(5, listener, touchScrollToggle);
    }

    public EndlessScrollListener(int visibleThreshold, ScrollEndListener listener, ToggleCallback touchScrollToggle) {
        this.threshold = visibleThreshold;
        this.callback = listener;
        this.touchScrollListener = touchScrollToggle;
    }

    @Override
    public final void onScrollStateChanged(AbsListView absListView, int scrollState) {
        // A null toggle turns touch reporting off. Fling state changes turn it neither on nor off.
        if (this.touchScrollListener != null) {
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                this.touchScrollListener.onToggle(true);
            } else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                this.touchScrollListener.onToggle(false);
            }
        }
    }

    @Override
    public final void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Fires when at most threshold items lie past the visible ones. For example, with 50
        // items, 10 visible and a threshold of 5, it fires once firstVisibleItem reaches 35.
        if (totalItemCount - visibleItemCount <= this.threshold + firstVisibleItem) {
            this.callback.onScrolledNearEnd();
        }
        // An empty list gives total 0, visible 0 and first 0, so both callbacks fire in the same
        // call.
        if (firstVisibleItem == 0) {
            this.callback.onScrolledToTop();
        }
    }
}
