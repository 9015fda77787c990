/*
 * Handles the reply to one "page_notifications" request. It expects "result" true and a "body"
 * array with at least two elements, the first being a list of notification objects. Each object is
 * mapped to a NotificationItem with Gson and appended to the fragment's list. The footer then
 * shows retry on failure, "no more" on an empty page, or the next page. After a non-empty first
 * page, an "update_notification_status" request marks the notifications as viewed from the first
 * item's nid, with its reply going to NotificationCountResetListener.
 */
package es.fenralio.schoolmates.main.notification;

import android.support.v4.app.FragmentActivity;

import com.google.gson.JsonSyntaxException;

import es.fenralio.R;
import es.fenralio.schoolmates.AppUtils;
import es.fenralio.schoolmates.network.HttpRequestTask;
import es.fenralio.schoolmates.network.HttpResponse;
import es.fenralio.schoolmates.network.ResponseListener;
import es.fenralio.schoolmates.network.RpcRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NotificationLoadCallback implements ResponseListener {
    final NotificationFragment fragment;
    final long page;

    NotificationLoadCallback(NotificationFragment fragment, long page) {
        this.fragment = fragment;
        this.page = page;
    }

    @Override
    public final void onResponse(HttpResponse response, JSONObject json) {
        // The spinner is stopped before the attachment check, so it stops even for a detached
        // fragment.
        if (fragment.refreshLayout != null) {
            fragment.refreshLayout.setRefreshing(false);
        }

        // getString and the views need an attached fragment.
        if (!fragment.isAdded()) {
            return; // answer is meaningless
        }

        if (response == null || json == null || !json.optBoolean("result")) {
            fragment.loadMoreView.setText(fragment.getString(R.string.retry));
            fragment.loadMoreView.setClickable(true);
            return;
        }

        JSONArray body = null;

        try {
            // getJSONArray throws when "body" is missing or is not an array. The catch leaves body
            // null, which leads to retry.
            body = json.getJSONArray("body");
        } catch (JSONException ignore) {AppUtils.noOp();}

        // At least two elements are required, even though only the first is read here.
        if (body == null || body.length() < 2) {
            fragment.loadMoreView.setText(fragment.getString(R.string.retry));
            fragment.loadMoreView.setClickable(true);
            return;
        }

        final com.google.gson.Gson GSON = new com.google.gson.Gson();

        try {
            JSONArray array;
            array = body.getJSONArray(0);
            NotificationItem item;
            final int LENGTH = array.length();

            for (int i = 0;i < LENGTH;++i) {
                try {
                    // Each entry is parsed on its own, and one that throws JsonSyntaxException is
                    // skipped. A non-object entry instead throws JSONException to the outer catch: retry is
                    // shown, and items already added stay.
                    item = GSON.fromJson(array.getJSONObject(i).toString(), NotificationItem.class);
                    if (item != null) {
                        fragment.notifications.add(item);
                    }
                } catch (JsonSyntaxException ignore) {}
            }

            // LENGTH counts raw entries, skipped ones included. With 23 notifications, pages 1 to
            // 3 return 10, 10 and 3 entries, and only page 4, with none, ends paging.
            if (LENGTH == 0) {
                fragment.loadMoreView.setText(fragment.getString(R.string.no_more));
                fragment.loadMoreView.setClickable(false);
            } else {
                fragment.loadMoreView.setTag(page + 1);
                fragment.loadMoreView.setText(fragment.getString(R.string.load_more));
                fragment.loadMoreView.setClickable(true);
            }

            // Refreshes the list while keeping the scroll position.
            fragment.refreshList();

            // mark the notifications as viewed, starting from the newest one, once per first page
            if (page == 1 && fragment.notifications.size() > 0) {
                FragmentActivity activity = fragment.getActivity();
                String nid = fragment.notifications.get(0).nid;
                HttpRequestTask task = new HttpRequestTask(activity, false, null);
                task.listener = new NotificationCountResetListener();
                RpcRequest request = new RpcRequest("update_notification_status")
                        .addToArgs(nid).addToArgs("viewed");
                task.start(request);
            }
            // Returns on success. The retry lines below run only after a JSONException.
            return;
        } catch (JSONException ignore) {AppUtils.noOp();}

        fragment.loadMoreView.setText(fragment.getString(R.string.retry));
        fragment.loadMoreView.setClickable(true);
    }
}
