/*
 * Handles the reply to one "page_friend_requests" request. It expects "result" true and a "body"
 * array of [list of user objects, total count]. Each object is turned into a UserInfo and appended
 * to the fragment's list. A malformed or failed reply makes the footer a clickable retry.
 * Otherwise the page count is compared with the total, either to end paging or to store the next
 * page. The adapter is then refreshed without moving the scroll position.
 */
package es.fenralio.schoolmates.main.notification;

import android.view.View;
import android.widget.HeaderViewListAdapter;

import es.fenralio.R;
import es.fenralio.schoolmates.main.friendrequest.FriendRequestAdapter;
import es.fenralio.schoolmates.main.profile.UserInfo;
import es.fenralio.schoolmates.network.HttpResponse;
import es.fenralio.schoolmates.network.ResponseListener;

import org.json.JSONArray;
import org.json.JSONObject;

final class FriendRequestLoadCallback implements ResponseListener {
    final FriendRequestFragment fragment;
    final long page;

    FriendRequestLoadCallback(FriendRequestFragment fragment, long page) {
        this.fragment = fragment;
        this.page = page;
    }

    @Override
    public final void onResponse(HttpResponse response, JSONObject json) {
        // The spinner is stopped first, so it also stops when the fragment has been detached.
        if (fragment.refreshLayout != null) {
            fragment.refreshLayout.setRefreshing(false);
        }

        // getString needs an attached activity, so a detached fragment cannot update its footer.
        if (!fragment.isAdded()) {
            return; // answer is meaningless
        }

        if (response == null || json == null || !json.optBoolean("result")) {
            fragment.loadMoreView.setText(fragment.getString(R.string.retry));
            fragment.loadMoreView.setClickable(true);
            return;
        }

        JSONArray body = json.optJSONArray("body");
        if (body == null) {
            fragment.loadMoreView.setText(fragment.getString(R.string.retry));
            fragment.loadMoreView.setClickable(true);
            return;
        }

        JSONArray array = body.optJSONArray(0);
        // A body without a second element leaves total at 0, so the check below treats this page
        // as the last.
        long total = 0;
        if (body.length() >= 2) {
            total = body.optLong(1);
        }

        if (array == null) {
            fragment.loadMoreView.setText(fragment.getString(R.string.retry));
            fragment.loadMoreView.setClickable(true);
            return;
        }

        final int LENGTH = array.length();

        JSONObject jo;

        for (int i = 0;i < LENGTH;++i) {
            jo = array.optJSONObject(i);
            if (jo == null) {
                // Entries that are not objects, or that UserInfo cannot parse, are skipped without
                // failing the page.
                continue;
            }

            UserInfo userInfo = UserInfo.fromJson(jo);
            if (userInfo == null) {
                continue;
            }

            fragment.friendRequests.add(userInfo);
        }

        // This assumes full pages of 10. For page 3 it gives 30: with a total of 25 paging stops,
        // and with a total of 31 the tag becomes 4.
        final long FETCHED_COUNT = 10L * page;

        if (FETCHED_COUNT >= total) {
            fragment.loadMoreView.setClickable(false);
            fragment.loadMoreView.setText(fragment.getString(R.string.no_more));
        } else {
            fragment.loadMoreView.setTag(page + 1);
            fragment.loadMoreView.setText(fragment.getString(R.string.load_more));
            fragment.loadMoreView.setClickable(true);
        }

        // The first visible row and its pixel offset are saved before notifying and restored
        // after, so appending rows does not make the list jump.
        final int INDEX = fragment.listView.getFirstVisiblePosition();
        View view = fragment.listView.getChildAt(0);
        final int TOP = (view == null ? 0 : view.getTop());
        final FriendRequestAdapter ADAPTER = (FriendRequestAdapter)
                ((HeaderViewListAdapter) fragment.listView.getAdapter()).getWrappedAdapter();
        ADAPTER.notifyDataSetChanged();
        fragment.listView.setSelectionFromTop(INDEX, TOP);
    }
}
