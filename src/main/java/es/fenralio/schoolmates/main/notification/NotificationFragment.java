/*
 * Shows the notification list with paging and pull-to-refresh. A footer text view works as both
 * label and load button. Its tag holds the next page as a Long, starting at 1, and its clickable
 * flag blocks overlapping requests. A click sends "page_notifications" for that page with a size
 * of 10, and NotificationLoadCallback appends the results and calls refreshList. A pull empties
 * the list, resets the footer and detaches the pending request's callback. refreshList also runs
 * on every resume.
 */
package es.fenralio.schoolmates.main.notification;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import es.fenralio.R;
import es.fenralio.schoolmates.main.LoadMoreScrollListener;
import es.fenralio.schoolmates.network.HttpRequestTask;
import es.fenralio.schoolmates.network.RpcRequest;

import java.util.ArrayList;

public final class NotificationFragment extends Fragment {
    final String tag = getClass().getSimpleName();

    /**
     * Footer label and button. The tag is the next page as a Long, and clickable means no request
     * is in flight.
     */
    TextView loadMoreView;

    /**
     * The last page request sent. A pull detaches its callback, so a reply for the emptied list is
     * dropped.
     */
    HttpRequestTask pageTask;

    /**
     * Backing list handed to NotificationAdapter and filled by NotificationLoadCallback. Changes
     * must be followed by refreshList or notifyDataSetChanged.
     */
    final ArrayList<NotificationItem> notifications = new ArrayList<NotificationItem>();

    /**
     * Kept as a field so the load callback can stop the spinner.
     */
    SwipeRefreshLayout refreshLayout;
    private ListView listView;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notification, container, false);

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe);
        refreshLayout.setColorSchemeResources(R.color.refresh_color_1, R.color.refresh_color_2,
                R.color.refresh_color_3, R.color.refresh_color_4);
        int offset =  getResources().getDimensionPixelSize(R.dimen.tool_plus_secret_social_height);
        // The spinner starts at offset pixels and is dragged to twice that, so 120 px becomes 240
        // px.
        refreshLayout.setProgressViewOffset(false, offset, offset << 1);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public final void onRefresh() {
                if (pageTask != null) {
                    pageTask.listener = null;
                }
                loadMoreView.setText(getString(R.string.load_more));
                loadMoreView.setVisibility(View.VISIBLE);
                // A Long is required, because onClick unboxes the tag with a (long) cast.
                loadMoreView.setTag(1L);
                // Unlocked here because the detached request will never reply to this fragment to
                // unlock it.
                loadMoreView.setClickable(true);
                notifications.clear();
                ((NotificationAdapter) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
            }
        });

        // The list is found before the footer is inflated, so the footer takes the list as parent
        // for its layout params.
        listView = (ListView) view.findViewById(R.id.item_list);

        View headerFooterView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_header_footer, listView, false);
        loadMoreView = (TextView) headerFooterView.findViewById(R.id.txtHeaderFooter);

        loadMoreView.setText(getString(R.string.load_more));
        loadMoreView.setVisibility(View.VISIBLE);
        loadMoreView.setTag(1L);

        //noinspection ConstantConditions
        loadMoreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                if (loadMoreView.isClickable()) {
                    // The lock is cleared before sending. The callback sets it again on retry or
                    // when the page had entries.
                    loadMoreView.setClickable(false);
                    loadMoreView.setText(getString(R.string.loading));

                    // ok, page starts from "1"
                    long page = (long) loadMoreView.getTag();

                    // load
                    HttpRequestTask task = new HttpRequestTask(getActivity(), false, null);
                    // The callback keeps its page so it can store page + 1 and mark items as
                    // viewed after page 1.
                    task.listener = new NotificationLoadCallback(NotificationFragment.this, page);
                    pageTask = task;

                    RpcRequest request = new RpcRequest("page_notifications")
                            .addToArgs(page).addToArgs(10L);
                    task.start(request);
                }
            }
        });

        // Added before setAdapter so the adapter gets wrapped in a HeaderViewListAdapter, which
        // refreshList and the refresh listener unwrap.
        listView.addFooterView(headerFooterView);
        listView.setAdapter(new NotificationAdapter(getActivity(), notifications));
        listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, true, new LoadMoreScrollListener(loadMoreView)));

        return view;
    }

    /**
     * Redraws rows without moving the scroll. If row 7 is first visible and scrolled 30 px up,
     * INDEX is 7 and TOP is -30, and both are restored after notifying.
     */
    final void refreshList() {
        final int INDEX = listView.getFirstVisiblePosition();
        View view = listView.getChildAt(0);
        final int TOP = (view == null ? 0 : view.getTop());
        final NotificationAdapter ADAPTER = (NotificationAdapter)
                ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter();
        ADAPTER.notifyDataSetChanged();
        listView.setSelectionFromTop(INDEX, TOP);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Re-renders the current list on each resume, keeping the scroll position.
        refreshList();
    }
}
