package es.fenralio.schoolmates.main;

import android.view.View;
import android.widget.AbsListView;

import es.fenralio.schoolmates.main.listener.Checkable;

/**
 * Hides the host's top bar while the list scrolls down and shows it again while it scrolls up or
 * reaches the top. It acts only while the checkable is enabled (the list is shown) and the host's
 * pager is not being swiped.
 */
public class ScrollListener implements AbsListView.OnScrollListener {

    private final ScrollCallback callback;
    private final Checkable checkable;

    private int lastFirstItem = -1;
    private int lastTop = 0;
    /**
     * Distance scrolled in the current direction; positive is down.
     */
    private int scrolled = 0;

    public ScrollListener(ScrollCallback callback, Checkable checkable) {
        this.callback = callback;
        this.checkable = checkable;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        View first = view.getChildAt(0);
        int top = first != null ? first.getTop() : 0;
        int height = first != null ? first.getHeight() : 0;

        int delta = 0;
        if (lastFirstItem >= 0) {
            if (firstVisibleItem == lastFirstItem) {
                delta = lastTop - top;
            } else if (firstVisibleItem > lastFirstItem) {
                delta = Math.max(height, 1);
            } else {
                delta = -Math.max(height, 1);
            }
        }
        lastFirstItem = firstVisibleItem;
        lastTop = top;

        if (callback == null || checkable == null || !checkable.isEnabled() || callback.isPagerScrolling()) {
            scrolled = 0;
            return;
        }

        // At the very top the bar is always shown.
        if (firstVisibleItem == 0 && top >= 0) {
            scrolled = 0;
            callback.showHeader();
            return;
        }

        if ((delta > 0 && scrolled < 0) || (delta < 0 && scrolled > 0)) {
            scrolled = 0;
        }
        scrolled += delta;

        int threshold = Math.max(callback.getHeaderHeight() / 2, 1);
        if (scrolled > threshold) {
            callback.hideHeader();
        } else if (scrolled < -threshold) {
            callback.showHeader();
        }
    }
}
