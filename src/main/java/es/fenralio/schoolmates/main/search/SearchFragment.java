/*
 * Shows one tab of search results, chosen by SearchType, and reacts to each keyword posted on the
 * default EventBus as a LabelHolder. Each keyword resets the result list and page counter and arms
 * the list footer: a click sends a paged RPC, appends the parsed entries to the list and sets the
 * footer to load more, no more or retry. User and friend tabs show that list through a
 * SearchResultAdapter; the school tab instead shows a SchoolSearchAdapter filled from a local
 * database query using the activity's filters. The footer's UserIdHolder tag carries the page
 * number and keyword that clicks and responses share.
 */
package es.fenralio.schoolmates.main.search;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import de.greenrobot.dao.Property;
import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.event.EventBus;

import es.fenralio.R;
import es.fenralio.dao.SchoolDBDataDao;
import es.fenralio.schoolmates.FeedMessageCache;
import es.fenralio.schoolmates.main.SearchFilterActivity;
import es.fenralio.schoolmates.main.profile.School;
import es.fenralio.schoolmates.main.profile.UserInfo;
import es.fenralio.schoolmates.main.UserIdHolder;
import es.fenralio.schoolmates.model2.LabelHolder;
import es.fenralio.schoolmates.network.HttpRequestTask;
import es.fenralio.schoolmates.network.HttpResponse;
import es.fenralio.schoolmates.network.ResponseListener;
import es.fenralio.schoolmates.network.RpcRequest;
import es.fenralio.schoolmates.school.SchoolFilterActivity;
import es.fenralio.schoolmates.school.SchoolSearchAdapter;
import es.fenralio.schoolmates.school.SchoolQueries;
import es.fenralio.schoolmates.utils.MultipleChoiceDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("unchecked")
public final class SearchFragment extends Fragment {
    final String tag = this.getClass().getSimpleName();
    /**
     * Rows requested per page; also used to decide when the last page has been reached.
     */
    private final int pageSize = 10;

    public enum SearchType {
        USER, FRIEND, SCHOOL
    }

    ListView listView;
    TextView footerView;
    SearchType searchType;
    /**
     * Replaced on every new keyword; the SearchResultAdapter is built with this same list, so
     * appending to it is what adds rows.
     */
    ArrayList resultList;
    /**
     * True while a page request is in flight; footer clicks are ignored until the response clears
     * it or a new keyword resets it.
     */
    boolean searching = false;

    /**
     * Stores the type both in the field and in the arguments, because a fragment rebuilt by the
     * framework comes from the empty constructor and only the arguments survive.
     */
    public static SearchFragment newInstance(SearchType type) {
        SearchFragment fragment = new SearchFragment();
        fragment.searchType = type;

        Bundle args = new Bundle();
        args.putString("KEY_SEARCH_TYPE", type.name());
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Kept public and empty so the framework can recreate the fragment; the type comes back in
     * onCreate.
     */
    public SearchFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that onCreate can restore the type before falling back to the arguments.
        outState.putString("type", searchType.name());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state takes priority over the arguments; both hold SearchType names, which valueOf
        // turns back into the constant.
        if (savedInstanceState != null && savedInstanceState.containsKey("type")) {
            searchType = SearchType.valueOf(savedInstanceState.getString("type"));
        } else {
            searchType = SearchType.valueOf(getArguments().getString("KEY_SEARCH_TYPE"));
        }

        // Registered from onCreate to onDestroy, so events can arrive whether or not the fragment
        // is attached, which is why onEvent checks isAdded.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_search, container, false);

        listView = (ListView) rootView.findViewById(R.id.item_list);

        // Inflated against the list without attaching, then added as a footer; once a footer
        // exists the list wraps its adapter in a HeaderViewListAdapter, which the response code
        // unwraps.
        View footer = inflater.inflate(R.layout.layout_header_footer, listView, false);
        footerView = (TextView) footer.findViewById(R.id.txtHeaderFooter);
        footerView.setText(R.string.load_more);
        footerView.setVisibility(View.GONE);
        // Page numbers start at 1; onEvent installs a fresh holder for each keyword.
        footerView.setTag(new UserIdHolder(1L));
        listView.addFooterView(footer);
        new StringBuilder("onCreateView: fragment = ").append(SearchFragment.this);
        return rootView;
    }

    public void onEvent(final LabelHolder label) {
        final String keyword = label.keyword;

        // Events that arrive while the fragment is not attached are skipped, since the code below
        // needs getActivity and the views.
        if (isAdded()) {
            new StringBuilder().append(searchType.name()).append(" instant 3 newSearch = ").append(keyword);
            new StringBuilder("newSearch: ").append(searchType.name());
            new StringBuilder("newSearch: fragment = ").append(SearchFragment.this);
            // A new list and a fresh page-1 holder per keyword; the holder's keyword stays null
            // until the first click, so responses from the previous search no longer match.
            resultList = new ArrayList();
            searching = false;
            footerView.setTag(new UserIdHolder(1L));
            footerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The list current at click time receives this page's results
                    final ArrayList results = resultList;

                    // Prevents a second concurrent request while one page is loading.
                    if (searching) {
                        return;
                    }

                    new StringBuilder().append(searchType.name()).append(" instant 4 searchUser = ").append(keyword);
                    new StringBuilder("searchUser: ").append(searchType.name());
                    searching = true;
                    // The holder is read at click time; giving it this keyword lets the response
                    // check that it still belongs to the current search.
                    final UserIdHolder pageHolder = (UserIdHolder) footerView.getTag();
                    pageHolder.keyword = keyword;

                    new StringBuilder("execute search user with keyword ").append(keyword).append(", page ").append(pageHolder.page);
                    // The footer shows loading and stops taking clicks while the request runs; the
                    // response makes it clickable again unless no pages remain.
                    footerView.setClickable(false);
                    footerView.setVisibility(View.VISIBLE);
                    footerView.setText(R.string.loading);
                    final HttpRequestTask task = new HttpRequestTask(getActivity(), false, null);
                    task.listener = new ResponseListener() {
                        @Override
                        public void onResponse(HttpResponse response, JSONObject json) {
                            // Drop responses that belong to an older search
                            if (footerView != null) {
                                final UserIdHolder holder = (UserIdHolder) footerView.getTag();
                                final String expected = keyword;

                                // The match is case-sensitive, so keywords that differ only in
                                // letter case count as different searches.
                                if (!expected.equals(holder.keyword)) {
                                    // A stale response returns before clearing searching; the
                                    // newer search already reset that flag in onEvent.
                                    return;
                                }
                            }

                            // If the fragment was detached in the meantime no view is touched, but
                            // searching is still cleared below.
                            if (isAdded()) {
                                new StringBuilder().append(searchType.name()).append(" instant 5 setOnGetResponseListener = ").append(keyword);
                                boolean success = false;

                                // Success needs result true and a body array whose first element
                                // is the array of entries; anything else falls through to the
                                // retry footer.
                                if (response != null && json != null && json.optBoolean("result") && json.optJSONArray("body") != null
                                        && json.optJSONArray("body").optJSONArray(0) != null) {
                                    final JSONArray array = json.optJSONArray("body");
                                    new StringBuilder("user profile json: ").append(array.toString());

                                    final JSONArray profileArray = array.optJSONArray(0);
                                    // The optional second body element is the total row count;
                                    // without it the count is 0, so the first page is also treated
                                    // as the last.
                                    final long rowCount = (array.length() >= 2) ? array.optLong(1) : 0;
                                    final Gson gson = new Gson();
                                    final ArrayList users = new ArrayList();

                                    switch (searchType) {
                                        case SCHOOL:
                                            // Schools are mapped with Gson, and an entry that
                                            // fails to parse is skipped rather than ending the
                                            // page.
                                            for (int i = 0; i < profileArray.length(); ++i) {
                                                try {
                                                    users.add(gson
                                                            .fromJson(profileArray.optJSONObject(i).toString(), School.class));
                                                } catch (JsonSyntaxException e) {
                                                    // malformed entries are skipped
                                                }
                                            }
                                            break;

                                        default:
                                            // User and friend entries go through
                                            // UserInfo.fromJson, and null results are left out.
                                            for (int i = 0; i < profileArray.length(); ++i) {
                                                UserInfo user = UserInfo.fromJson(profileArray.optJSONObject(i));

                                                if (user != null) {
                                                    users.add(user);
                                                }
                                            }
                                            break;
                                    }

                                    new StringBuilder("number of searched user: ").append(users.size());

                                    if (results.isEmpty()) {
                                        new StringBuilder().append(searchType.name()).append(" instant 7 is empty");
                                        results.addAll(users);

                                        // Last page once the pages fetched cover the total: with
                                        // 25 rows, page 1 (10) and page 2 (20) advance the
                                        // counter, while page 3 (30 >= 25) shows no more.
                                        if ((pageHolder.page * pageSize) >= rowCount) {
                                            footerView.setVisibility(View.VISIBLE);
                                            footerView.setText(R.string.no_more);
                                            footerView.setClickable(false);
                                        } else {
                                            final UserIdHolder holder = (UserIdHolder) footerView.getTag();
                                            // The counter moves only after a successful page, so a
                                            // retry requests the same page again.
                                            ++holder.page;
                                            new StringBuilder("update pageCounter with page ").append(holder.page);
                                            footerView.setVisibility(View.VISIBLE);
                                            footerView.setText(R.string.load_more);
                                            footerView.setClickable(true);
                                        }
                                    } else {
                                        new StringBuilder().append(searchType.name()).append(" instant 7 not empty");
                                        results.addAll(users);

                                        // Same end-of-list rule as above, now applied to a later
                                        // page.
                                        if ((pageHolder.page * pageSize) >= rowCount) {
                                            footerView.setVisibility(View.VISIBLE);
                                            footerView.setText(R.string.no_more);
                                            footerView.setClickable(false);
                                        } else {
                                            final UserIdHolder holder = (UserIdHolder) footerView.getTag();
                                            ++holder.page;
                                            new StringBuilder("update pageCounter with page ").append(holder.page);
                                            footerView.setVisibility(View.VISIBLE);
                                            footerView.setText(R.string.load_more);
                                            footerView.setClickable(true);
                                        }
                                    }

                                    SearchResultAdapter adapter;

                                    // Keep the scroll position while the list refreshes
                                    int firstVisibleItem = listView.getFirstVisiblePosition();
                                    View vi = listView.getChildAt(0);
                                    int pos = (vi == null) ? 0 : vi.getTop();

                                    // Because of the footer, the SearchResultAdapter set in
                                    // onEvent is reached through getWrappedAdapter.
                                    adapter = (SearchResultAdapter) ((HeaderViewListAdapter) listView
                                            .getAdapter()).getWrappedAdapter();
                                    adapter.notifyDataSetChanged();
                                    listView.setSelectionFromTop(firstVisibleItem, pos);

                                    success = true;
                                }

                                // Failed or malformed responses keep the page counter unchanged
                                // and let the user click to retry.
                                if (!success) {
                                    footerView.setVisibility(View.VISIBLE);
                                    footerView.setText(R.string.retry);
                                    footerView.setClickable(true);
                                }
                            }

                            searching = false;
                        }
                    };

                    new StringBuilder("page: ").append(pageHolder.page);
                    String method;

                    // Each tab maps to its own RPC method; an unknown type falls back to user
                    // search.
                    switch (searchType) {
                        case USER:
                            method = "page_search_users";
                            break;

                        case FRIEND:
                            method = "page_search_friends";
                            break;

                        case SCHOOL:
                            method = "page_search_schools";
                            break;

                        default:
                            method = "page_search_users";
                            break;
                    }

                    // Arguments go in the order keyword, page, page size.
                    task.start(new RpcRequest(method).addToArgs(keyword).addToArgs(pageHolder.page).addToArgs(pageSize));
                }
            });

            // The school tab replaces the list's adapter with results from a local query instead
            // of the paged RPC.
            if (searchType == SearchType.SCHOOL) {
                SearchFilterActivity activity = (SearchFilterActivity) getActivity();
                ListView listView = SearchFragment.this.listView;
                SchoolSearchAdapter adapter = new SchoolSearchAdapter(activity);
                listView.setAdapter(adapter);
                // The trimmed keyword decides the query: empty means filters only, otherwise a
                // keyword match combined with the filters.
                final String trimed = keyword.trim();
                QueryBuilder builder = FeedMessageCache.daoSession.getSchoolDBDataDao().queryBuilder();
                Property[] orders = new Property[]{SchoolDBDataDao.Properties.Short_name};
                boolean allSelected = false;
                QueryBuilder filterBuilder;

                if (trimed.isEmpty()) {
                    filterBuilder = SchoolQueries.applyFilters(activity, builder, activity.level, activity.gender, activity.district, activity.mode, activity.language, activity.religion);
                    // True only when every one of the six filters has all of its options selected,
                    // each checked against the length of its own option list; with no keyword,
                    // only then may the recent-used section appear.
                    allSelected = MultipleChoiceDialog.isAllSelectedUpTo(activity.level, SchoolFilterActivity.getFilterOptions(activity, 1).length)
                            && MultipleChoiceDialog.isAllSelectedUpTo(activity.gender, SchoolFilterActivity.getFilterOptions(activity, 5).length)
                            && MultipleChoiceDialog.isAllSelectedUpTo(activity.district, SchoolFilterActivity.getFilterOptions(activity, 3).length)
                            && MultipleChoiceDialog.isAllSelectedUpTo(activity.mode, SchoolFilterActivity.getFilterOptions(activity, 2).length)
                            && MultipleChoiceDialog.isAllSelectedUpTo(activity.language, SchoolFilterActivity.getFilterOptions(activity, 4).length)
                            && MultipleChoiceDialog.isAllSelectedUpTo(activity.religion, SchoolFilterActivity.getFilterOptions(activity, 6).length);
                } else {
                    // The keyword is wrapped in % signs, the SQL LIKE wildcard, forming a
                    // contains-style pattern such as %san%.
                    filterBuilder = SchoolQueries.applySearchFilters(activity, builder, "%" + trimed + "%", activity.level, activity.gender, activity.district, activity.mode, activity.language, activity.religion);
                }

                // Matches are sorted by short name in ascending order.
                List filteredSchools = filterBuilder.orderAsc(orders).build().list();
                new StringBuilder("filteredSchools size = ").append(filteredSchools.size());

                // The item list is rebuilt from scratch: an optional no-selection entry, then the
                // recent-used header with its schools, then a result header followed by the
                // matches or a none marker.
                adapter.items.clear();

                if (adapter.enabled) {
                    adapter.items.add(adapter.getContext().getString(R.string.filter_not_select));
                }

                // Recent schools appear only for a search with no keyword and no narrowing filter,
                // and only when the adapter holds some.
                if (allSelected && adapter.schools != null && !adapter.schools.isEmpty()) {
                    adapter.items.add(adapter.getContext().getString(R.string.filter_recent_used));
                    adapter.items.addAll(adapter.schools);
                }

                if (!filteredSchools.isEmpty()) {
                    adapter.items.add(adapter.getContext().getString(R.string.filter_marker_search_result));
                    adapter.items.addAll(filteredSchools);
                } else {
                    adapter.items.add(adapter.getContext().getString(R.string.filter_marker_search_result_none));
                }

                adapter.notifyDataSetChanged();
            } else {
                // The adapter gets the same list object the footer listener fills, so later pages
                // appear once notifyDataSetChanged runs.
                listView.setAdapter(
                        new SearchResultAdapter(getActivity(), listView, footerView, resultList, searchType));
            }
        }
    }
}
