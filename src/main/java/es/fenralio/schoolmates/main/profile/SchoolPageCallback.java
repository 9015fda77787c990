/*
 * Handles the server reply for one page of schools the shown user follows. onResponse advances
 * pageSchool once the reply is well formed and appends every School it can parse to the SCHOOL
 * list in the adapter's sectionItems. It then sets the footer to no more or load more and records
 * that state for SCHOOL. On every good reply it also rewrites profile.following_school_count and
 * the followed-schools tab title, then calls adapter.refresh. Failed or malformed replies set the
 * footer and state to retry.
 */
package es.fenralio.schoolmates.main.profile;

import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.HeaderViewListAdapter;

import com.google.gson.JsonSyntaxException;

import es.fenralio.R;
import es.fenralio.schoolmates.AppUtils;
import es.fenralio.schoolmates.main.profile.ProfileAdapter.ProfileSection;
import es.fenralio.schoolmates.network.HttpResponse;
import es.fenralio.schoolmates.network.ResponseListener;

import org.json.JSONArray;
import org.json.JSONObject;

final class SchoolPageCallback implements ResponseListener {

    final ProfileAdapter adapter;
    /**
     * Number of the requested page, checked against the total count below.
     */
    final long page;

    SchoolPageCallback(ProfileAdapter adapter, long page) {
        this.adapter = adapter;
        this.page = page;
    }

    @Override
    public void onResponse(HttpResponse response, JSONObject json) {
        boolean success = false;
        if (response != null && json != null) {
            success = json.optBoolean("result");
            if (success) {
                final JSONArray body = json.optJSONArray("body");
                if (body == null || body.optJSONArray(0) == null) {
                    success = false;
                } else {
                    // The body is read as [schools, total]. Without a total, 0 is kept, and the
                    // check below reports no more.
                    long total_count = 0;
                    if (body.length() >= 2) {
                        total_count = body.optLong(1);
                    }

                    final JSONArray schools = body.optJSONArray(0);
                    final FooterInfo fi = (FooterInfo) adapter.footerView.getTag();
                    // Unlike the post and user-list callbacks, the counter advances before
                    // parsing, even for an empty page, so that page is not asked for again.
                    fi.pageSchool += 1;

                    if (schools.length() > 0) {
                        final com.google.gson.Gson gson = new com.google.gson.Gson();
                        for (int i = 0; i < schools.length(); i++) {
                            final JSONObject rawSchool = schools.optJSONObject(i);
                            if (rawSchool != null) {
                                // There is no status filter here. Each school that maps is
                                // appended, and one that fails is skipped.
                                try {
                                    School schoolInfo =
                                            gson.fromJson(rawSchool.toString(), School.class);
                                    new StringBuilder("schoolInfo: ").append(schoolInfo.chinese_name);

                                    adapter.sectionItems.get(adapter.sectionIndex(ProfileSection.SCHOOL)).add(schoolInfo);
                                } catch (JsonSyntaxException ignored) {
                                }
                            }
                        }

                        // opt yields JSONObject.NULL for a JSON null, which passes this check;
                        // optLong then stores 0 in following_school_count.
                        if (body.opt(1) != null) {
                            final int sectionIndex = adapter.sectionIndex(ProfileSection.SCHOOL);
                            adapter.profile.following_school_count = body.optLong(1);
                            adapter.tabIndicator.tabTitles.set(sectionIndex,
                                    AppUtils.formatCount(adapter.profile.following_school_count) +
                                            "\n" + adapter.activity.getString(R.string.followed_schools));
                            adapter.tabIndicator.setTitles(adapter.tabIndicator.tabTitles);
                        }

                        // This redraw only runs when schools arrived. The refresh at the end
                        // redraws again in every good case.
                        final int position = adapter.listView.getFirstVisiblePosition();
                        final View firstVisibleItem = adapter.listView.getChildAt(0);
                        final int top = (firstVisibleItem == null ? 0 : firstVisibleItem.getTop());
                        ((ArrayAdapter) ((HeaderViewListAdapter) adapter.listView.getAdapter())
                                .getWrappedAdapter())
                                .notifyDataSetChanged();
                        adapter.listView.setSelectionFromTop(position, top);
                    }

                    // Five schools per page. With total 12, page 2 gives 10 < 12, so load more;
                    // page 3 gives 15 >= 12, so no more.
                    if (page * 5L >= total_count) {
                        adapter.footerView.setText(adapter.activity.getString(R.string.no_more));
                        adapter.footerView.setClickable(false);

                        final FooterInfo fi1 = (FooterInfo) adapter.footerView.getTag();
                        fi1.pageStates.set(adapter.sectionIndex(ProfileSection.SCHOOL),
                                FooterInfo.LoadState.NO_MORE);
                    } else {
                        adapter.footerView.setText(adapter.activity.getString(R.string.load_more));
                        adapter.footerView.setClickable(true);

                        final FooterInfo fi1 = (FooterInfo) adapter.footerView.getTag();
                        fi1.pageStates.set(adapter.sectionIndex(ProfileSection.SCHOOL),
                                FooterInfo.LoadState.LOAD_MORE);
                    }

                    // Runs on every successful response. A missing count keeps following_school_count.
                    final Long count = body.isNull(1) ? adapter.profile.following_school_count : Long.valueOf(body.optLong(1));
                    // isNull is true for a JSON null as well. After a JSON null on a non-empty
                    // page, the block above has already stored 0, so 0 is what is kept.
                    adapter.profile.following_school_count = count;
                    int index1 = adapter.sectionIndex(ProfileSection.SCHOOL);
                    adapter.tabIndicator.tabTitles.set(index1,
                            AppUtils.formatCount(adapter.profile.following_school_count) + "\n" +
                                    adapter.activity.getString(R.string.followed_schools));
                    adapter.tabIndicator.setTitles(adapter.tabIndicator.tabTitles);
                    // Redraws with the scroll position kept, so the list and tab update even when
                    // the page was empty.
                    adapter.refresh();
                }
            }
        }

        // pageSchool is untouched on this path, so the retry asks for the same page.
        if (!success) {
            adapter.footerView.setClickable(true);
            adapter.footerView.setText(adapter.activity.getString(R.string.retry));

            final FooterInfo fi = (FooterInfo) adapter.footerView.getTag();
            fi.pageStates.set(adapter.sectionIndex(ProfileSection.SCHOOL),
                    FooterInfo.LoadState.RETRY);
        }
    }
}
