/*
 * While a finger is down on the view, asks the pager not to intercept the gesture and disables
 * pull-to-refresh, then restores both on release or cancel.
 */
package es.fenralio.schoolmates.views;

import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;

public final class SwipeConflictListener implements View.OnTouchListener {

    private ViewPager pager;

    private SwipeRefreshLayout refresher;

    public SwipeConflictListener (final ViewPager pager, final SwipeRefreshLayout refresher) {

        this.pager = pager;
        this.refresher = refresher;
    }

    @Override
    public boolean onTouch (final View v, final MotionEvent event) {

        // Move and other actions change nothing, so the settings made on down hold for the whole
        // gesture.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (this.pager != null) {
                    this.pager.requestDisallowInterceptTouchEvent(true);
                }

                if (this.refresher != null) {
                    this.refresher.setEnabled(false);
                }

                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (this.pager != null) {
                    this.pager.requestDisallowInterceptTouchEvent(false);
                }

                if (this.refresher != null) {
                    this.refresher.setEnabled(true);
                }

                break;
        }

        // The view still handles the event itself, and its result decides whether the touch counts
        // as consumed.
        return v.onTouchEvent(event);
    }
}
