/*
 * Handles the server reply for one page of bookmarked posts on the profile screen. onResponse
 * checks the reply and appends posts with status 0 or 1 to the BOOKMARK list inside the adapter's
 * sectionItems. It also rewrites the bookmark tab title from the total count and redraws the list
 * without losing the scroll position. It then sets the shared footer to load more, no more or
 * retry, and records that state for the BOOKMARK section in the footer's FooterInfo tag, which
 * ProfileAdapter.updateFooter reads back later.
 */
package es.fenralio.schoolmates.main.profile;

import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.HeaderViewListAdapter;

import com.google.gson.JsonSyntaxException;

import es.fenralio.R;
import es.fenralio.schoolmates.AppUtils;
import es.fenralio.schoolmates.main.post.Post;
import es.fenralio.schoolmates.main.profile.ProfileAdapter.ProfileSection;
import es.fenralio.schoolmates.network.HttpResponse;
import es.fenralio.schoolmates.network.ResponseListener;

import org.json.JSONArray;
import org.json.JSONObject;

final class BookmarkPageCallback implements ResponseListener {

    final ProfileAdapter adapter;
    /**
     * Number of the page that was requested. It is compared with the total count to decide whether
     * more pages remain.
     */
    final long page;

    BookmarkPageCallback(ProfileAdapter adapter, long page) {
        this.adapter = adapter;
        this.page = page;
    }

    @Override
    public void onResponse(HttpResponse response, JSONObject json) {
        // success stays false unless the reply has result true and a body whose first element is a
        // JSON array. Every other path ends in the RETRY branch at the bottom.
        boolean success = false;
        if (response != null && json != null) {
            success = json.optBoolean("result");
            if (success) {
                final JSONArray body = json.optJSONArray("body");
                if (body == null || body.optJSONArray(0) == null) {
                    success = false;
                } else {
                    // The body is read as [posts, total]. With no second element, total_count
                    // stays 0, so the page check below reports no more for any non-negative page.
                    long total_count = 0;
                    if (body.length() >= 2) {
                        total_count = body.optLong(1);
                    }

                    // opt returns JSONObject.NULL, not null, for a JSON null. That case passes
                    // this check and writes a title built from the 0 that optLong gave above.
                    if (body.opt(1) != null) {
                        final int sectionIndex = adapter.sectionIndex(ProfileSection.BOOKMARK);
                        adapter.tabIndicator.tabTitles.set(sectionIndex,
                                AppUtils.formatCount(Long.valueOf(total_count))
                                        + "\n" + adapter.activity.getString(R.string.bookmark_lm));
                        adapter.tabIndicator.setTitles(adapter.tabIndicator.tabTitles);
                    }

                    final JSONArray posts = body.optJSONArray(0);
                    if (posts.length() > 0) {
                        final com.google.gson.Gson gson = new com.google.gson.Gson();
                        for (int i = 0; i < posts.length(); i++) {
                            final JSONObject rawPost = posts.optJSONObject(i);
                            if (rawPost != null) {
                                // A post that fails to map to Post is skipped alone, and the rest
                                // of the page is still added.
                                try {
                                    Post post = gson.fromJson(rawPost.toString(), Post.class);
                                    // Other statuses are dropped. ProfileAdapter.removePost sets
                                    // status 2 on posts it removes.
                                    if ((post.status == 1 || post.status == 0)) {
                                        adapter.sectionItems.get(adapter.sectionIndex(ProfileSection.BOOKMARK)).add(post);
                                    }
                                } catch (JsonSyntaxException ignored) {
                                }
                            }
                        }

                        final FooterInfo fi = (FooterInfo) adapter.footerView.getTag();

                        // The counter moves only when the page held at least one post, so after an
                        // empty page the same page number is asked for again.
                        fi.pageBookmark += 1;
                    }

                    // The first visible row and its pixel offset are captured before
                    // notifyDataSetChanged and restored after it, so the appended rows do not make
                    // the list jump.
                    final int position = adapter.listView.getFirstVisiblePosition();
                    final View firstVisibleItem = adapter.listView.getChildAt(0);
                    final int top = (firstVisibleItem == null ? 0 : firstVisibleItem.getTop());
                    ((ArrayAdapter) ((HeaderViewListAdapter) adapter.listView.getAdapter())
                            .getWrappedAdapter())
                            .notifyDataSetChanged();
                    adapter.listView.setSelectionFromTop(position, top);

                    // Ten posts per page, the same size the adapter sends. With total 25, page 2
                    // gives 20 < 25, so load more; page 3 gives 30 >= 25, so no more.
                    if (page * 10L >= total_count) {
                        adapter.footerView.setText(adapter.activity.getString(R.string.no_more));
                        adapter.footerView.setClickable(false);

                        final FooterInfo fi = (FooterInfo) adapter.footerView.getTag();
                        fi.pageStates.set(adapter.sectionIndex(ProfileSection.BOOKMARK),
                                FooterInfo.LoadState.NO_MORE);
                    } else {
                        adapter.footerView.setText(adapter.activity.getString(R.string.load_more));
                        adapter.footerView.setClickable(true);

                        final FooterInfo fi = (FooterInfo) adapter.footerView.getTag();
                        fi.pageStates.set(adapter.sectionIndex(ProfileSection.BOOKMARK),
                                FooterInfo.LoadState.LOAD_MORE);
                    }
                }
            }
        }

        // Also reached when result is true but the body is malformed. pageBookmark was not
        // advanced, so tapping the clickable footer asks for the same page again.
        if (!success) {
            adapter.footerView.setClickable(true);
            adapter.footerView.setText(adapter.activity.getString(R.string.retry));
            final FooterInfo fi = (FooterInfo) adapter.footerView.getTag();
            fi.pageStates.set(adapter.sectionIndex(ProfileSection.BOOKMARK),
                    FooterInfo.LoadState.RETRY);
        }
    }
}
