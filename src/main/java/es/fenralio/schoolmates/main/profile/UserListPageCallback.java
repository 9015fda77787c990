/*
 * Handles one page of users for the FRIEND, FOLLOWER, FOLLOWING or BLOCKED section given at
 * construction. onResponse maps the first body element to a list of UserInfo, drops entries
 * without a uid and appends the rest to that section's list in sectionItems. It then sets the
 * shared footer and records its state for the section. When a count is present, it copies it into
 * the matching count field of profile and the tab title, then redraws the list with its scroll
 * position kept. Whatever the outcome, it clears adapter.loadingMore, which the adapter set before
 * sending.
 */
package es.fenralio.schoolmates.main.profile;

import android.view.View;
import android.widget.HeaderViewListAdapter;

import com.google.gson.JsonSyntaxException;

import es.fenralio.R;
import es.fenralio.schoolmates.AppUtils;
import es.fenralio.schoolmates.main.profile.ProfileAdapter.ProfileSection;
import es.fenralio.schoolmates.network.HttpResponse;
import es.fenralio.schoolmates.network.ResponseListener;

import java.lang.reflect.Type;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class UserListPageCallback implements ResponseListener {

    final ProfileAdapter adapter;
    /**
     * Decides which list, page counter, profile count and tab this reply updates. The adapter
     * passes the section shown when the request was sent.
     */
    final ProfileSection section;
    /**
     * Number of the requested page, used in the end check.
     */
    final long page;

    UserListPageCallback(ProfileAdapter adapter, ProfileSection section, long page) {
        this.adapter = adapter;
        this.section = section;
        this.page = page;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onResponse(HttpResponse response, JSONObject json) {
        boolean success = false;
        if (response != null && json != null) {
            success = json.optBoolean("result");
            if (success) {
                final JSONArray body = json.optJSONArray("body");
                if (body == null || body.optJSONArray(0) == null) {
                    success = false;
                } else {
                    final JSONArray users = body.optJSONArray(0);
                    // The TypeToken carries the generic List<UserInfo> type that Gson needs to
                    // build typed elements; List.class alone would lose it.
                    Type listType = new com.google.gson.reflect.TypeToken<List<UserInfo>>() {
                    }.getType();
                    com.google.gson.Gson gson = new com.google.gson.Gson();
                    List<UserInfo> more = null;
                    try {
                        // The whole page is mapped in one call, so one malformed entry leaves more
                        // null and discards the page. The unchecked cast is what the annotation
                        // above covers.
                        more = (List<UserInfo>) gson.fromJson(users.toString(), listType);
                    } catch (JsonSyntaxException ignored) {
                    }

                    new StringBuilder("type: ").append(section.name());
                    if (more != null) {
                        new StringBuilder("more size: ").append(more.size());
                        // Walks backwards so that removing index j does not shift entries still to
                        // be checked.
                        for (int j = more.size() - 1; j >= 0; j--) {
                            if (more.get(j).uid == null) {
                                more.remove(j);
                            }
                        }
                    } else {
                    }

                    long total_count = 0;
                    if (body.length() >= 2) {
                        total_count = body.optLong(1);
                    }

                    // A page that failed to map is treated as the end of the list, not as a retry.
                    // The page counter does not advance.
                    if (more == null) {
                        adapter.footerView.setVisibility(View.VISIBLE);
                        adapter.footerView.setText(R.string.no_more);
                        adapter.footerView.setClickable(false);

                        final FooterInfo fi = (FooterInfo) adapter.footerView.getTag();
                        fi.pageStates.set(adapter.sectionIndex(section),
                                FooterInfo.LoadState.NO_MORE);
                    } else {
                        List<Object> list = adapter.sectionItems.get(adapter.sectionIndex(section));
                        // Users are appended before the end check, so the last page's users are
                        // shown too.
                        list.addAll(more);
                        // Page size 5. With total 12, page 2 gives 10 < 12, so the counter moves
                        // to 2 and the next request asks for page 3. Page 3 gives 15 >= 12, so no
                        // more, and the counter stays.
                        if (page * 5L >= total_count) {
                            adapter.footerView.setVisibility(View.VISIBLE);
                            adapter.footerView.setText(R.string.no_more);
                            adapter.footerView.setClickable(false);

                            final FooterInfo fi = (FooterInfo) adapter.footerView.getTag();
                            fi.pageStates.set(adapter.sectionIndex(section),
                                    FooterInfo.LoadState.NO_MORE);
                        } else {
                            // The section's counter advances only in this branch.
                            final FooterInfo fi = (FooterInfo) adapter.footerView.getTag();
                            if (section == ProfileSection.FOLLOWER) {
                                fi.pageFollower += 1;
                            } else if (section == ProfileSection.FOLLOWING) {
                                fi.pageFollowing += 1;
                            } else if (section == ProfileSection.FRIEND) {
                                fi.pageFriend += 1;
                            } else if (section == ProfileSection.BLOCKED) {
                                fi.pageBlocked += 1;
                            }
                            adapter.footerView.setVisibility(View.VISIBLE);
                            adapter.footerView.setText(R.string.load_more);
                            adapter.footerView.setClickable(true);
                            ((FooterInfo) adapter.footerView.getTag()).pageStates.set(
                                    adapter.sectionIndex(section), FooterInfo.LoadState.LOAD_MORE);
                        }
                    }

                    // opt passes a JSON null as JSONObject.NULL, and optLong then gives 0 for the
                    // count.
                    if (body.opt(1) != null) {
                        final int sectionIndex = adapter.sectionIndex(section);
                        final Long count = body.optLong(1);
                        // Only the four user-list sections have cases. Any other section leaves
                        // tabTitles as they were before setTitles runs.
                        switch (section) {
                            case FRIEND:
                                adapter.profile.friend_count = count;
                                adapter.tabIndicator.tabTitles.set(sectionIndex,
                                        AppUtils.formatCount(adapter.profile.friend_count) + "\n" +
                                                adapter.activity.getString(R.string.friend));
                                break;
                            case FOLLOWER:
                                adapter.profile.user_follower_count = count;
                                adapter.tabIndicator.tabTitles.set(sectionIndex,
                                        AppUtils.formatCount(adapter.profile.user_follower_count) + "\n" +
                                                adapter.activity.getString(R.string.follower));
                                break;
                            case FOLLOWING:
                                adapter.profile.following_user_count = count;
                                adapter.tabIndicator.tabTitles.set(sectionIndex,
                                        AppUtils.formatCount(adapter.profile.following_user_count) + "\n" +
                                                adapter.activity.getString(R.string.following_user));
                                break;
                            case BLOCKED:
                                adapter.profile.blocked_user_count = count;
                                adapter.tabIndicator.tabTitles.set(sectionIndex,
                                        AppUtils.formatCount(adapter.profile.blocked_user_count) + "\n" +
                                                adapter.activity.getString(R.string.profile_block_user));
                                break;
                        }
                        adapter.tabIndicator.setTitles(adapter.tabIndicator.tabTitles);
                    }

                    // Position and offset are kept across notifyDataSetChanged so the appended
                    // rows do not move the view.
                    final int position = adapter.listView.getFirstVisiblePosition();
                    final View firstVisibleItem = adapter.listView.getChildAt(0);
                    final int top = (firstVisibleItem == null ? 0 : firstVisibleItem.getTop());
                    ((ProfileAdapter) ((HeaderViewListAdapter) adapter.listView.getAdapter())
                            .getWrappedAdapter())
                            .notifyDataSetChanged();
                    adapter.listView.setSelectionFromTop(position, top);
                }
            }
        }

        // The page counter is unchanged here, so tapping retry resends the same page.
        if (!success) {
            adapter.footerView.setVisibility(View.VISIBLE);
            adapter.footerView.setText(R.string.retry);
            adapter.footerView.setClickable(true);

            final FooterInfo fi = (FooterInfo) adapter.footerView.getTag();
            fi.pageStates.set(adapter.sectionIndex(section), FooterInfo.LoadState.RETRY);
        }

        // Runs on success and failure alike. Without it, footer and scroll loads for all four
        // user-list sections would stay blocked.
        adapter.loadingMore = false;
    }
}
