/*
 * Shows the user's pending friend requests in a paged list with pull-to-refresh. A footer text
 * view is both the status label and the load trigger. Its tag holds the next page number as a
 * Long, starting at 1, and its clickable flag lets only one request run at a time. A click sends a
 * "page_friend_requests" request, and FriendRequestLoadCallback appends the reply to
 * friendRequests and moves the footer on. A pull empties the list, resets the footer and detaches
 * the pending request's callback.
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
import es.fenralio.schoolmates.main.friendrequest.FriendRequestAdapter;
import es.fenralio.schoolmates.main.profile.UserInfo;
import es.fenralio.schoolmates.network.HttpRequestTask;
import es.fenralio.schoolmates.network.RpcRequest;

import java.util.ArrayList;
import java.util.List;

public final class FriendRequestFragment extends Fragment {
    final String tag = getClass().getSimpleName();

    /**
     * Page size sent with each request. FriendRequestLoadCallback multiplies the page by a literal
     * 10 to decide whether more remain, so the two values must stay equal.
     */
    private final int pageSize = 10;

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
     * Backing list handed to the adapter and filled by FriendRequestLoadCallback. Every change to
     * it must be followed by notifyDataSetChanged on the wrapped adapter.
     */
    final List<UserInfo> friendRequests = new ArrayList<>();

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Kept as a field so the load callback can stop the spinner when a reply arrives.
     */
    SwipeRefreshLayout refreshLayout;
    ListView listView;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_friend_request, container, false);

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe);
        refreshLayout.setColorSchemeResources(R.color.refresh_color_1, R.color.refresh_color_2,
                R.color.refresh_color_3, R.color.refresh_color_4);
        int offset =  getResources().getDimensionPixelSize(R.dimen.tool_plus_secret_social_height);
        // The spinner starts at offset pixels and is dragged to twice that, so a 120 px offset
        // gives an end of 240 px.
        refreshLayout.setProgressViewOffset(false, offset, offset << 1);
        // A pull resets paging to page 1 and empties the list. The footer is then in view, so its
        // scroll listener clicks it and page 1 loads again.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public final void onRefresh() {
                if (pageTask != null) {
                    pageTask.listener = null;
                }
                loadMoreView.setText(getString(R.string.load_more));
                loadMoreView.setVisibility(View.VISIBLE);
                // The tag must be a Long, because onClick unboxes it with a (long) cast; an
                // Integer here would throw ClassCastException.
                loadMoreView.setTag(1L);
                // Re-enabled even if a request was still running, because that request's reply is
                // now ignored and would never unlock the footer.
                loadMoreView.setClickable(true);
                friendRequests.clear();
                ((FriendRequestAdapter) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
            }
        });

        View headerFooterView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_header_footer, listView, false);
        loadMoreView = (TextView) headerFooterView.findViewById(R.id.txtHeaderFooter);

        loadMoreView.setText(getString(R.string.load_more));
        loadMoreView.setVisibility(View.VISIBLE);
        loadMoreView.setTag(1L);

        loadMoreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // The clickable flag works as a lock. It is cleared before sending and is set
                // again only by the callback, on retry or when more pages remain.
                if (loadMoreView.isClickable()) {
                    loadMoreView.setClickable(false);
                    loadMoreView.setText(getString(R.string.loading));

                    // ok, page starts from "1"
                    long page = (long) loadMoreView.getTag();

                    // load
                    HttpRequestTask task = new HttpRequestTask(getActivity(), false, null);
                    // The callback captures the page it asked for, so it can compute the next tag
                    // and tell when paging ends.
                    task.listener = new FriendRequestLoadCallback(FriendRequestFragment.this, page);
                    // Remembered so a later pull can detach this request's listener.
                    pageTask = task;

                    // The arguments are positional: page number first, then page size.
                    RpcRequest request = new RpcRequest("page_friend_requests")
                            .addToArgs(page).addToArgs(pageSize);
                    task.start(request);
                }
            }
        });

        listView = (ListView) view.findViewById(R.id.listView);
        // The footer is added before setAdapter, so the list wraps the adapter in a
        // HeaderViewListAdapter; the refresh listener and the callback both unwrap it with casts
        // that rely on this.
        listView.addFooterView(headerFooterView);

        FriendRequestAdapter adapter = new FriendRequestAdapter(getActivity(), friendRequests);
        listView.setAdapter(adapter);
        // Image loads pause only while flinging, not during slow scrolls, and every scroll event
        // is passed on to LoadMoreScrollListener with the footer.
        listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, true, new LoadMoreScrollListener(loadMoreView)));

        return view;
    }
}
