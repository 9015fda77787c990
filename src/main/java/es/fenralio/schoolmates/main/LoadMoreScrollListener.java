package es.fenralio.schoolmates.main;

import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.TextView;

import es.fenralio.schoolmates.utils.ToggleCallback;

/**
 * A scrolling listener that trigger pagination load a collection
 */
public final class LoadMoreScrollListener implements OnScrollListener {
    /**
     * May be null when the single-argument constructor is used. Toggle reporting is then skipped.
     */
    private ToggleCallback listener;
    private final String tag = this.getClass().getSimpleName();

    /**
     * The view to be clicked once the last item in list is reached
     */
    private final TextView loadMoreView;

    /**
     * @param loadMoreView the view to click once the last item in list is reached
     */
    public LoadMoreScrollListener(TextView loadMoreView, ToggleCallback listener) {
        this.loadMoreView = loadMoreView;
        this.listener = listener;
    }

    /**
     * @param loadMoreView the view to click once the last item in list is reached
     */
    public LoadMoreScrollListener(TextView loadMoreView) {
        this(loadMoreView, null);
    }

    @Override
    public final void onScrollStateChanged(AbsListView view, int scrollState) {
        if (listener != null) {
            // Fling states change nothing, so the toggle stays true from touch scroll until the
            // list is idle.
            if (scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                listener.onToggle(true);
            } else if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
                listener.onToggle(false);
            }
        }
    }

    @Override
    public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Fires whenever the last visible index reaches the total, footer included. An empty list
        // also matches (0 + 0 >= 0).
        if (firstVisibleItem + visibleItemCount >= totalItemCount) {
            // onScroll fires repeatedly. Checking isClickable keeps the loader from clicking again
            // while a request is in flight or after the listener has been removed.
            if (loadMoreView != null && loadMoreView.isClickable()) {
                loadMoreView.performClick();
            }
        }
    }
}
