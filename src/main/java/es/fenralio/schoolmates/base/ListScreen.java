/*
 * Adds paged list support to BaseActivity. A subclass assigns listView, moreButton and footerView,
 * and setAdapter then wires a more button that requests the next page, sets up scroll handling and
 * attaches the adapter.
 */
package es.fenralio.schoolmates.base;

import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import es.fenralio.schoolmates.main.LoadMoreScrollListener;
import es.fenralio.schoolmates.pm.callback.PageLoadListener;

/**
 * App Common activity class providing some UI elements
 */
public class ListScreen extends BaseActivity {

    /**
     * List View
     */
    public ListView listView;

    /**
     * More Button
     */
    public TextView moreButton;

    /**
     * Footer View
     */
    public View footerView;

    public final ListView getListView() {
        return listView;
    }

    /**
     * Does nothing unless listView and moreButton are set. The footer is added before setAdapter
     * because older Android versions reject a footer added after an adapter is attached.
     */
    public final void setAdapter(BaseAdapter attachAdapter, final PageLoadListener loadListener) {
        if (listView != null && moreButton != null) {
            listView.addFooterView(footerView);

            moreButton.setClickable(true);

            // Load the next page when the more button is clicked
            moreButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Load next page
                    if (loadListener != null) {
                        loadListener.loadNextPage();
                    }
                }
            });

            LoadMoreScrollListener loadMoreListener = new LoadMoreScrollListener(moreButton);
            // Image loading pauses only while flinging (false for scroll, true for fling), and
            // scroll events are passed on to the load-more listener.
            PauseOnScrollListener scrollListener = new PauseOnScrollListener(ImageLoader.getInstance(),
                    false, true, loadMoreListener);

            listView.setOnScrollListener(scrollListener);

            listView.setAdapter(attachAdapter);
        }
    }

    public final void setFooterText(String text) {
        if (moreButton != null) {
            moreButton.setText(text);
        }
    }

    /**
     * Only stops the button from being clickable; its text is left to setFooterText.
     */
    public final void markEndOfList() {
        if (moreButton != null) {
            moreButton.setClickable(false);
        }
    }

}
