/*
 * Handles the server's reply to one page request for Facebook friends: it parses the users,
 * appends them to the list the adapter shows, and sets the footer to offer the next page, report
 * the end or offer a retry. The page number lives in the UserIdHolder tagged on the footer and is
 * advanced here only after a success, so a retry asks for the same page. It clears the activity's
 * searching flag at the end so the footer can send another request.
 */
package es.fenralio.schoolmates.main.setting;

import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import es.fenralio.R;
import es.fenralio.schoolmates.main.UserIdHolder;
import es.fenralio.schoolmates.main.profile.UserInfo;
import es.fenralio.schoolmates.main.search.SearchResultAdapter;
import es.fenralio.schoolmates.network.HttpResponse;
import es.fenralio.schoolmates.network.ResponseListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

final class SearchUserCallback implements ResponseListener {
    final FacebookFindFriendActivity activity;
    final String keyword;
    /**
     * The same list the activity handed to its adapter; it is filled in place.
     */
    final ArrayList userList;
    final UserIdHolder pageInfo;
    final TextView footer;
    final ListView listView;

    SearchUserCallback(FacebookFindFriendActivity activity, String keyword, ArrayList userList, UserIdHolder pageInfo, TextView footer, ListView listView) {
        this.activity = activity;
        this.keyword = keyword;
        this.userList = userList;
        this.pageInfo = pageInfo;
        this.footer = footer;
        this.listView = listView;
    }

    @Override
    public void onResponse(HttpResponse httpResponse, JSONObject jsonResponse) {
        boolean isSuccess = true;
        // A reply counts as a success only when result is true and the first body element is an
        // array of users.
        if (httpResponse == null || jsonResponse == null || !jsonResponse.optBoolean("result")
                || jsonResponse.optJSONArray("body") == null
                || jsonResponse.optJSONArray("body").optJSONArray(0) == null) {
            isSuccess = false;
        } else {
            JSONArray body = jsonResponse.optJSONArray("body");

            JSONArray jsonArray = body.optJSONArray(0);
            long totalUser = 0;
            // The optional second element is the total count; when it is absent the total stays 0
            // and the first page is treated as the last.
            if (body.length() >= 2) {
                totalUser = body.optLong(1);
            }

            ArrayList<UserInfo> userInfoList = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject1 = jsonArray.optJSONObject(i);
                UserInfo userInfo = UserInfo.fromJson(jsonObject1);
                // Entries that UserInfo.fromJson turns into null are dropped.
                if (userInfo != null) {
                    userInfoList.add(userInfo);
                }
            }

            if (userList.isEmpty()) {
                userList.addAll(userInfoList);

                // Ten users per page: with 25 users, page 1 gives 10 < 25 so the next page becomes
                // 2, and page 3 gives 30 >= 25 so the footer shows no more.
                if (pageInfo.page * 10 >= totalUser) {
                    footer.setVisibility(View.VISIBLE);
                    footer.setText(R.string.no_more);
                    footer.setClickable(false);
                } else {
                    UserIdHolder holder = (UserIdHolder) footer.getTag();
                    holder.page++;

                    footer.setVisibility(View.VISIBLE);
                    footer.setText(R.string.load_more);
                    footer.setClickable(true);
                }
            } else {
                userList.addAll(userInfoList);

                UserIdHolder holder = (UserIdHolder) footer.getTag();
                if (holder.page * 10 >= totalUser) {
                    footer.setVisibility(View.VISIBLE);
                    footer.setText(R.string.no_more);
                    footer.setClickable(false);
                } else {
                    holder.page++;

                    footer.setVisibility(View.VISIBLE);
                    footer.setText(R.string.load_more);
                    footer.setClickable(true);
                }
            }

            // Keep the scroll position while the list is refreshed
            int index = listView.getFirstVisiblePosition();
            View v = listView.getChildAt(0);
            int top = (v == null) ? 0 : v.getTop();

            // Adding the footer makes the list wrap its adapter in a HeaderViewListAdapter, so it
            // is unwrapped to reach SearchResultAdapter.
            SearchResultAdapter searchResultAdapter = (SearchResultAdapter) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter();
            searchResultAdapter.notifyDataSetChanged();
            // Restores the first visible row and its pixel offset saved above, so the new rows
            // don't make the view jump.
            listView.setSelectionFromTop(index, top);
        }

        if (!isSuccess) {
            footer.setVisibility(View.VISIBLE);
            footer.setText(R.string.retry);
            footer.setClickable(true);
        }

        // Cleared on both success and failure, so the footer click works again.
        activity.searching = false;
    }
}
