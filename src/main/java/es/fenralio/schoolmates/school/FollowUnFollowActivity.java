/*
 * Shows a two-page screen for following or unfollowing schools on behalf of one user. start puts a
 * follow flag and a user id into the Intent, and onCreate restores them from saved state or the
 * Intent, closing the screen if no id is present. loadFollowing then fetches the ids of followed
 * schools, and only once that request succeeds are the search bar, the school and playlist
 * fragments, the pager and the tabs set up; on failure a retry button runs the load again. Search
 * text and the inherited filter fields go to the school fragment, while playlist outcomes come
 * back through the PlaylistCallback methods.
 */
package es.fenralio.schoolmates.school;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.stream.JsonReader;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import de.greenrobot.event.EventBus;

import es.fenralio.R;
import es.fenralio.navigation.NavigationUtils;
import es.fenralio.schoolmates.AppUtils;
import es.fenralio.schoolmates.main.SearchFilterActivity;
import es.fenralio.schoolmates.main.profile.School;
import es.fenralio.schoolmates.model2.CounterHolder;
import es.fenralio.schoolmates.model2.Vacant;
import es.fenralio.schoolmates.network.ApiResult;
import es.fenralio.schoolmates.network.HttpRequestTask;
import es.fenralio.schoolmates.network.RpcRequest;
import es.fenralio.schoolmates.playlist.PlaylistCallback;
import es.fenralio.schoolmates.playlist.PlaylistListFragment;
import es.fenralio.schoolmates.utils.IdListHolder;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class FollowUnFollowActivity extends SearchFilterActivity implements PlaylistCallback {

    private final String tag = this.getClass().getSimpleName();
    EditText searchText;
    View searchButton;

    View filterButton;
    /**
     * Chooses follow or unfollow mode; it picks the first tab title and the success and failure
     * toasts, and it is passed to both fragments.
     */
    private boolean isFollow;
    /**
     * User whose follows are edited; -1999 is the default read when no id was supplied, and
     * onCreate closes the screen in that case.
     */
    private long uid;
    private View intermediateLayout, overlayView, progressView, retryButton;
    /**
     * Filled on the UI thread only after a successful load, and handed to a newly created
     * SchoolPickerFragment.
     */
    private IdListHolder followingSchools;
    /**
     * Assigned only in the success path of loadFollowing, either to a fragment the fragment
     * manager restored or to a new one.
     */
    private SchoolPickerFragment schoolsFragment;
    private PlaylistListFragment playlistFragment;
    private FollowPagerAdapter pagerAdapter;

    /**
     * Does nothing when context is null; the two extras written here are read back under the same
     * keys in onCreate.
     */
    public static void start(Context context, boolean isFollow, long uid) {
        if (context != null) {
            Intent intent = new Intent(context, FollowUnFollowActivity.class);
            intent.putExtra("KEY_IS_FOLLOW", isFollow);
            intent.putExtra("KEY_UID", uid);
            context.startActivity(intent);
        }
    }

    /**
     * Handles the search, return and filter buttons; any other view id falls through with no
     * effect.
     */
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.btnSearch:
                search();
                break;
            case R.id.btnReturn: {
                finish();
                break;
            }

            case R.id.btnFilter:
                NavigationUtils.openFilter(this);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_follow_un_follow);

        // Saved state is read first, so a recreated activity keeps the values written in
        // onSaveInstanceState rather than rereading the Intent.
        if (savedInstanceState != null) {
            isFollow = savedInstanceState.getBoolean("KEY_IS_FOLLOW", false);
            uid = savedInstanceState.getLong("KEY_UID", -1999);
        } else {
            Intent intent = getIntent();
            isFollow = intent.getBooleanExtra("KEY_IS_FOLLOW", false);
            uid = intent.getLongExtra("KEY_UID", -1999);
        }

        // Without a user id there is nothing to load, so the screen closes before registering on
        // the EventBus or looking up any views.
        if (uid == -1999) {
            finish();
            return;
        }

        // Paired with the unregister in onDestroy; while registered, onEvent(Vacant) can close
        // this screen.
        EventBus.getDefault().register(this);

        searchText = (EditText) findViewById(R.id.txtSearch);

        filterButton = findViewById(R.id.btnFilter);
        searchButton = findViewById(R.id.btnSearch);

        intermediateLayout = findViewById(R.id.layout_intermediate);
        overlayView = findViewById(R.id.imgOverlay);
        progressView = findViewById(R.id.progWait);
        retryButton = findViewById(R.id.btnRetry);

        // Retry reloads only when AppUtils reports a network; otherwise it shows a toast and
        // leaves the retry state on screen.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppUtils.checkNetwork(FollowUnFollowActivity.this)) {
                    loadFollowing();
                } else {
                    AppUtils.showToast(FollowUnFollowActivity.this, R.string.error_no_network);
                }
            }
        });

        // Search controls stay hidden until the followed ids are loaded, because the school
        // fragment they drive is created only then.
        setSearchVisible(false);
        loadFollowing();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("KEY_IS_FOLLOW", isFollow);
        outState.putLong("KEY_UID", uid);
    }

    /**
     * Uses GONE, so hidden controls take no space; the page listener later uses INVISIBLE instead.
     */
    private void setSearchVisible(boolean isVisible) {
        searchText.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        filterButton.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        searchButton.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Any Vacant event on the default bus closes this screen; the event's content is not read.
     */
    public void onEvent(Vacant event) {
        finish();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * A filter change reruns the same search as the button, with the current query text.
     */
    @Override
    public final void applyFilters() {
        search();
    }

    /**
     * Sends the query and the filter fields inherited from SearchFilterActivity to the school
     * picker.
     */
    final void search() {
        String query = searchText.getText().toString();
        schoolsFragment.search(query, level, gender, district, mode, language, religion);
    }

    /**
     * The parameter is the new followed-school count from the playlist request; it goes out as a
     * CounterHolder. The screen closes after the first successful change.
     */
    @Override
    public final void onFollowed(long followedCount) {
        // The count is posted before finish, so other subscribers on the default bus receive it
        // even though this screen closes.
        EventBus.getDefault().post(new CounterHolder(followedCount));
        AppUtils.showToast(this, isFollow ? R.string.playlist_follow_success : R.string.playlist_unfollow_success);
        finish();
    }

    /**
     * Only shows a toast; unlike onFollowed, the screen stays open so the user can try again.
     */
    @Override
    public final void onFailure() {
        AppUtils.showToast(this, isFollow ? R.string.playlist_follow_fail : R.string.playlist_unfollow_fail);
    }

    /**
     * Shows the full loading state, posts the request, parses the ids on the callback thread, and
     * then switches to the UI thread to build the pages or to show the retry state.
     */
    private void loadFollowing() {
        // Load the list of schools that the user is following

        AppUtils.applyVisibilityState(intermediateLayout, overlayView, progressView, retryButton,
                AppUtils.VisibilityState.SHOW_ALL);

        // The RPC name and its two arguments, 1 and Integer.MAX_VALUE, are posted as JSON with
        // authentication through HttpRequestTask.
        RpcRequest request = new RpcRequest("page_following_schools").addToArgs(1).addToArgs(Integer.MAX_VALUE);
        HttpRequestTask.postJsonWithAuth(this, request, new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppUtils.applyVisibilityState(intermediateLayout, overlayView, progressView, retryButton,
                                AppUtils.VisibilityState.SHOW_PARTIAL);
                    }
                });
            }

            @Override
            public void onResponse(Response response) {
                // The parser fills result and ids; success is read from result only if parsing
                // finishes without an exception.
                ApiResult result = new ApiResult();
                final ArrayList<Long> ids = new ArrayList<>();

                boolean success = false;
                // Only an HTTP 200 with a body is parsed; any other code, a null response or a
                // parse exception leaves success false.
                if (response != null && response.code() == 200 && response.body() != null) {
                    try {
                        InputStream inputStream = response.body().byteStream();
                        School.getFollowingSchoolIdsFromStream(new JsonReader(new InputStreamReader(inputStream)),
                                result, ids);
                        success = result.success;
                    } catch (Exception e) {
                        // Do nothing
                    }
                }
                // The body is closed whether or not it was parsed, and errors from close are
                // ignored.
                if (response != null && response.body() != null) {
                    try {
                        response.body().close();
                    } catch (IOException e) {
                        // Do nothing
                    }
                }
                // No UI work is scheduled once the activity is finishing, for example after a
                // Vacant event.
                if (isFinishing()) return;

                if (success) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Built on the UI thread from the ids list this runnable captured.
                            followingSchools = new IdListHolder(ids);

                            AppUtils.applyVisibilityState(intermediateLayout, overlayView, progressView, retryButton,
                                    AppUtils.VisibilityState.HIDE_ALL);

                            // The fragments are then instantiated and attached to the viewpager
                            setSearchVisible(true);
                            // Fragments are created only here, because SchoolPickerFragment needs
                            // the followed ids. Search and filter cannot run before this point.
                            // After recreation the pager adapter reuses the fragments restored by
                            // the fragment manager, so those instances are used when present.
                            Fragment restoredSchools = getSupportFragmentManager().findFragmentByTag(
                                    "android:switcher:" + R.id.viewPager + ":0");
                            Fragment restoredPlaylist = getSupportFragmentManager().findFragmentByTag(
                                    "android:switcher:" + R.id.viewPager + ":1");
                            // A restored fragment keeps its own arguments, so isFollow, uid and
                            // followingSchools are used only when a new instance is created.
                            schoolsFragment = restoredSchools instanceof SchoolPickerFragment
                                    ? (SchoolPickerFragment) restoredSchools
                                    : SchoolPickerFragment.newInstance(
                                    isFollow,
                                    uid,
                                    followingSchools);
                            playlistFragment = restoredPlaylist instanceof PlaylistListFragment
                                    ? (PlaylistListFragment) restoredPlaylist
                                    : PlaylistListFragment.newInstance(
                                    isFollow,
                                    uid);
                            // The keyboard Done action runs search and consumes the event; other
                            // actions return false and keep their default handling.
                            searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                                @Override
                                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                                        search();
                                        return true;
                                    }
                                    return false;
                                }
                            });
                            searchText.addTextChangedListener(new TextWatcher() {
                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                }

                                @Override
                                public void onTextChanged(CharSequence s, int start, int before, int count) {
                                }

                                @Override
                                public void afterTextChanged(Editable s) {
                                    // Every text change reruns the search, so typing filters
                                    // results without pressing the search button.
                                    search();
                                }
                            });

                            // Page 0 is the school picker and page 1 the playlist list; the first
                            // title depends on isFollow.
                            pagerAdapter = new FollowPagerAdapter(getSupportFragmentManager(),
                                    new Fragment[]{schoolsFragment, playlistFragment},
                                    new String[]{isFollow ?
                                            getString(R.string.filter_school_follow) :
                                            getString(R.string.filter_school_following),
                                            getString(R.string.filter_playlist)
                                    });
                            ViewPager pager = (ViewPager) findViewById(R.id.viewPager);
                            // With only two pages, a limit of 2 keeps both alive while the user
                            // switches between them.
                            pager.setOffscreenPageLimit(2);
                            pager.setAdapter(pagerAdapter);
                            NavigationUtils.attachVisibilityListener(pager, filterButton);
                            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                                @Override
                                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                                }

                                @Override
                                public void onPageSelected(int position) {
                                    // Search controls are only shown on the first page
                                    int visibility = position == 0 ? View.VISIBLE : View.INVISIBLE;
                                    // INVISIBLE keeps the controls' space in the header while the
                                    // playlist page is shown.
                                    searchText.setVisibility(visibility);
                                    searchButton.setVisibility(visibility);
                                    filterButton.setVisibility(visibility);
                                }

                                @Override
                                public void onPageScrollStateChanged(int state) {
                                }
                            });
                            // The tabs are attached after the adapter is set, so they can read
                            // both page titles.
                            SmartTabLayout smartTabLayout = (SmartTabLayout) findViewById(R.id.tabs);
                            smartTabLayout.setViewPager(pager);
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AppUtils.applyVisibilityState(intermediateLayout, overlayView, progressView, retryButton,
                                    AppUtils.VisibilityState.SHOW_PARTIAL);
                        }
                    });
                }
            }
        });
    }

    /**
     * Serves a fixed fragment array and a title array that are read by the same position; the
     * count comes from the fragment array.
     */
    final class FollowPagerAdapter extends FragmentPagerAdapter {
        private final Fragment[] fragments;
        private final String[] titles;

        public FollowPagerAdapter(FragmentManager fm, Fragment[] fragments, String[] titles) {
            super(fm);
            this.fragments = fragments;
            this.titles = titles;
        }

        @Override
        public Fragment getItem(int i) {
            // Since the count comes from the same array, the modulo leaves every position from 0
            // to count minus one unchanged.
            return fragments[i % fragments.length];
        }

        @Override
        public int getCount() {
            return fragments.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // toUpperCase with no argument uses the default locale.
            return titles[position % titles.length].toUpperCase();
        }
    }
}
