/*
 * A list fragment shows cached feed posts for one tab, in either a "secret" or a social flavour,
 * and pulls fresher or older posts from background tasks. A local cursor from FeedMessageCache
 * backs a NewsFeedAdapter, which an AdsListAdapter wraps to place ad rows between posts. loadPosts
 * fetches the newest posts and loadMore fetches the next page or the posts below a cursor id. Both
 * paths record the running tasks in shared lists and set the loadingFlag and loadingMore fields.
 * The tasks report back through onFeedLoaded, which sets the header and footer labels. EventBus
 * events, lifecycle callbacks and a custom scroll listener decide when a load starts, and onStop
 * cancels unfinished tasks.
 */
package es.fenralio.schoolmates.main.feed;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.google.firebase.crash.FirebaseCrash;

import de.greenrobot.event.EventBus;
import es.fenralio.R;
import es.fenralio.schoolmates.AppUtils;
import es.fenralio.schoolmates.FeedMessageCache;
import es.fenralio.schoolmates.ads.AdsManager;
import es.fenralio.schoolmates.callbacks.BooleanCallback;
import es.fenralio.schoolmates.main.ScrollCallback;
import es.fenralio.schoolmates.main.gallery.GalleryActivity;
import es.fenralio.schoolmates.main.listener.Checkable;
import es.fenralio.schoolmates.main.listener.ViewPagerHost;
import es.fenralio.schoolmates.main.post.PostTypeUtils;
import es.fenralio.schoolmates.model2.BoxedCount;
import es.fenralio.schoolmates.model2.BoxedValue;
import es.fenralio.schoolmates.model2.FeedStateEvent;
import es.fenralio.schoolmates.model2.FlagHolder;
import es.fenralio.schoolmates.model2.Marker;
import es.fenralio.schoolmates.model2.Nil;
import es.fenralio.schoolmates.model2.ProfileHolder;
import es.fenralio.schoolmates.model2.Sentinel;
import es.fenralio.schoolmates.utils.AdsListAdapter;
import es.fenralio.schoolmates.utils.ToggleCallback;
import es.fenralio.schoolmates.video.VideoManager;
import es.fenralio.schoolmates.views.PostListRecyclerListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the BooleanCallback that toggles the in-list ad header, as the Checkable whose isEnabled
 * follows user visibility, and as the ToggleCallback whose state is the scrolling flag.
 */
public final class PostListFragment extends Fragment       implements   BooleanCallback, Checkable, ToggleCallback {
    /**
     * Every task started by this fragment is appended here; onStop walks both lists and cancels
     * whatever has not finished.
     */
    public final List<FeedGrabTask> feedTasks = new ArrayList<FeedGrabTask>();
    public final List<PublicPostsTask> pageTasks = new ArrayList<PublicPostsTask>();


    TextView headerText;
    TextView footerText;
    ListView listView;
    SwipeRefreshLayout swipeRefresh;
    private View newPostIndicator;
    private View adsBottomView;
    private View adsRootView;
    private NewsFeedAdapter adapter;
    private AdsListAdapter listAdapter;

    /**
     * Cached posts per server page; onResume divides the cached count by it to choose the next
     * page.
     */
    private final int pageSize = 10;
    /**
     * Refreshed as a side effect of every getCursor call and kept across state restore.
     */
    private long postCount;

    private final int batchSize = 10;

    /**
     * Read from the arguments in onCreate; it defaults to true when the argument is missing.
     */
    public boolean secret;

    public String tab;

    /**
     * Becomes true once loadIfNeeded has started the first load; loadMore refuses to run while it
     * is false, and loadLatest sets it back to false.
     */
    public boolean firstDone = false;
    /**
     * Guards loadPosts against starting a second full load; loadLatest sets it directly without
     * checking it.
     */
    boolean loadingFlag = false;
    /**
     * Guards loadMore and the scroll preload against overlapping page loads.
     */
    boolean loadingMore = false;

    /**
     * True until the first onResume has run; loadIfNeeded only starts the first load after it
     * turns false.
     */
    private boolean firstTime = true;
    private boolean delayOnce = false;

    /**
     * Chosen from the tab name. When true, loads go through FeedGrabTask with feed ids; when
     * false, they go through PublicPostsTask with page numbers.
     */
    public boolean newFeedMode = false;


    /**
     * Replaced in onCreateView by a value computed from the activity, so 5 only holds before the
     * view exists.
     */
    private int adSpacing = 5;
    /**
     * Set by the scroll listener on touch scroll and cleared on idle; exposed through isToggled.
     */
    boolean scrolling;

    public ScrollCallback actionBarInteractor;

    /**
     * The page used by the next non-new-mode loadMore; it is recomputed from the cache on first
     * resume and restored from saved state.
     */
    long page = 1;

    /**
     * Feed id cursor for new-mode loadMore. Null means "read it again from the cache", and -1 is
     * used when the cache has no id.
     */
    private Long bottomFeedId = null;
    private boolean userVisible = false;

    /**
     * Only saved and restored here.
     */
    long lastNewFeedId = -1L;
    /**
     * Mirror the last value passed to setFooterState and setHeaderState, so onSaveInstanceState
     * can store them.
     */
    private int footerState = LoadState.HIDDEN;
    private int headerState = LoadState.GONE;
    private ScrollListener scrollListener;
    private ViewPagerHost pagerInteractor;

    public PostListFragment() {
    }

    /**
     * True when the local cache already holds at least one post for this secret/tab pair; the
     * tasks receive this value and hand it back to onFeedLoaded.
     */
    private boolean hasLocalPosts() {
        return FeedMessageCache.countFeedsByTab(secret, tab) > 0;
    }

    /**
     * Factory that carries the flavour and tab in the arguments Bundle, so a recreated fragment
     * reads the same values in onCreate.
     */
    public static PostListFragment newInstance(boolean secret, String tab) {
        PostListFragment f = new PostListFragment();
        Bundle args = new Bundle();
        args.putBoolean("KEY_IS_SECRET", secret);
        args.putString("KEY_TAB", tab);
        f.setArguments(args);
        return f;
    }

    /**
     * On a fresh start the first-load flags take their initial values. On recreation they come
     * back from the saved Bundle together with the page, the post count and the last new-feed id.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle arguments = getArguments();
        secret = arguments.getBoolean("KEY_IS_SECRET", true);
        tab = arguments.getString("KEY_TAB");


        newFeedMode = FeedTypeUtils.isNewType(tab);

        if (savedInstanceState == null) {
            firstDone = false;
            firstTime = true;
            delayOnce = false;
        } else {
            firstDone = savedInstanceState.getBoolean("STATE_FIRST_DONE", false);
            firstTime = savedInstanceState.getBoolean("STATE_FIRST_TIME", true);
            delayOnce = savedInstanceState.getBoolean("STATE_DELAY_ONCE", false);

            page = savedInstanceState.getLong("STATE_PAGE", page);
            postCount = savedInstanceState.getLong("STATE_POST_COUNT", postCount);

            lastNewFeedId = savedInstanceState.getLong("STATE_LAST_NEW_FEED_ID", lastNewFeedId);
        }

        // In-flight flags are never restored, because a saved fragment cannot have a task still
        // running for it.
        loadingFlag = false;
        loadingMore = false;

        // The onEvent methods below receive events only after this registration; onDestroy and
        // checkVisible unregister.
        EventBus.getDefault().register(this);
    }

    /**
     * The older Activity form and the Context form both pick up the host's optional interfaces.
     * Whichever one the platform calls, the fields are filled only when the host implements that
     * interface.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);


        if (activity != null && activity instanceof ScrollCallback) {
            actionBarInteractor = (ScrollCallback) activity;
        }

        if (activity != null && activity instanceof ViewPagerHost) {
            pagerInteractor = (ViewPagerHost) activity;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context != null && context instanceof Activity) {
            if (context instanceof ScrollCallback) {
                actionBarInteractor = (ScrollCallback) context;
            }

            if (context instanceof ViewPagerHost) {
                pagerInteractor = (ViewPagerHost) context;
            }
        }

    }

    /**
     * Only the action bar callback is cleared here; pagerInteractor keeps its reference.
     */
    @Override
    public void onDetach() {
        actionBarInteractor = null;

        super.onDetach();
    }

    /**
     * New-type tabs and other tabs use different ad unit string resources; the same choice feeds
     * both the bottom banner and the list ads.
     */
    private int getAdUnitRes() {
        return FeedTypeUtils.isNewType(tab) ? R.string.adUnit_tab_new : R.string.adUnit_tab_other;
    }

    /**
     * Builds the list and its fixed header views, wraps the cursor adapter in the ad adapter,
     * wires refresh, retry and load-more clicks, and then restores the header and footer labels
     * when a Bundle is present.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_secret_social, container, false);
        v.setSelected(secret);
        adsBottomView = v.findViewById(R.id.adsBottom);
        adsBottomView.setVisibility(View.GONE);
        // The bottom banner starts hidden and is handed to AdsManager to load into.
        AdsManager.loadBanners(getActivity(), null, adsBottomView, getAdUnitRes());

        newPostIndicator = v.findViewById(R.id.newPostIndicator);

        // Tapping the new-post indicator shows the action bar header and runs a swipe-style full
        // reload.
        newPostIndicator.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (actionBarInteractor != null) {
                    actionBarInteractor.showHeader();
                }
                loadPosts(true);
            }
        });

        swipeRefresh = (SwipeRefreshLayout) v
                .findViewById(R.id.swipe);

        swipeRefresh.setColorSchemeResources(
                R.color.refresh_color_1, R.color.refresh_color_2,
                R.color.refresh_color_3, R.color.refresh_color_4);

        // The refresh spinner starts below the top bar and travels a little further. With a top
        // bar of 100px and a tab bar of 50px, it starts at 100 and ends at 50 + 200 = 250.
        int offsetFar = getResources().getDimensionPixelSize(R.dimen.secret_social_bar_total_height);
        int offsetEnd = getResources().getDimensionPixelSize(R.dimen.tab_bar_height) + (offsetFar + offsetFar);
        swipeRefresh.setProgressViewOffset(false, offsetFar, offsetEnd);

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadPosts(true);
            }
        });

        listView = (ListView) v.findViewById(R.id.listView);

        // Add header and footer

        final View header = inflater.inflate(R.layout.layout_header_only, null);
        // Both labels share one text view id; the header label shows loading/retry for full loads,
        // and the footer label shows load-more states.
        final View footerView = inflater.inflate(R.layout.layout_header_footer, null);
        headerText = (TextView) header.findViewById(R.id.txtHeaderFooter);
        footerText = (TextView) footerView.findViewById(R.id.txtHeaderFooter);

        // Put the labels in their resting states before the views are added, so the footer tag is
        // an Integer before loadMore or the scroll listener read it.
        setHeaderState(LoadState.GONE);
        setFooterState(LoadState.HIDDEN);

        final View fakeBar = inflater.inflate(R.layout.fake_topbar, null);
        // The header order is fake top bar, fake tab bar (secret only), ad header, then the
        // loading header. So list positions 0–1 are always these placeholders, which the position
        // check in loadIfNeeded relies on.
        listView.addHeaderView(fakeBar);

        if (secret) {
            final View fakeTab = inflater.inflate(R.layout.fake_tabbar, null);
            listView.addHeaderView(fakeTab);
        }

        // Add advertisement item in header
        View adsHeader = inflater.inflate(R.layout.item_advertisement_fake, null);
        adsRootView = adsHeader.findViewById(R.id.adsRoot);
        adsRootView.setVisibility(View.GONE);

        listView.addHeaderView(adsHeader);

        listView.addHeaderView(header);
        listView.addFooterView(footerView);

        // pass video controller to adapter
        FragmentActivity activity = getActivity();
        // A video controller is passed only when the host is a GalleryActivity; otherwise the
        // adapter gets null.
        VideoManager videoController = null;
        if (activity != null && activity instanceof GalleryActivity) {
            videoController = ((GalleryActivity) activity).videoController;
        }

        // Without a pager host the adapter gets no view pager or audio player. In both cases
        // getCursor runs here, which also opens the database and sets postCount.
        if (pagerInteractor != null) {
            adapter = new NewsFeedAdapter(getActivity(), pagerInteractor.getViewPager(),
                    swipeRefresh, pagerInteractor.getAudioPlayer(), getCursor(), secret, videoController);
        } else {
            adapter = new NewsFeedAdapter(getActivity(), null,
                    swipeRefresh, null, getCursor(), secret, videoController);
        }

        // Ad spacing is derived from the activity with the argument 120, and the same spacing is
        // reused by updateAds.
        adSpacing = AdsListAdapter.computeAdsPerRow(getActivity(), 120);
        listAdapter = new AdsListAdapter(getActivity(), adapter, listView,
                getAdUnitRes(), adSpacing, secret ? tab : null,
                AdsManager.LIST_AD_ID);

        listView.setAdapter(listAdapter);

        // set recycler listener
        listView.setRecyclerListener(new PostListRecyclerListener(pagerInteractor, this, videoController));

        // The custom listener is wrapped so image loading pauses during flings but not during
        // touch scrolls, while scroll events still reach the preload logic.
        scrollListener = new ScrollListener(actionBarInteractor, this);
        listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, true, scrollListener));

        headerText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                loadPosts(true);
            }
        });

        footerText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                loadMore();
            }
        });

        // Labels are saved shifted down by one and mapped back through resolveState. A missing key
        // defaults to the shifted resting state, so header GONE (saved 5) and footer HIDDEN (saved
        // 0) come back unchanged.
        if (savedInstanceState != null) {
            // reset visibility for retained views
            final boolean hasNew = savedInstanceState.getBoolean("STATE_NEW_POST_INDICATOR", false);
            setNewPostIndicator(hasNew);

            // With no saved key, the default GONE - 1 resolves back to GONE.
            final int savedHeaderState = savedInstanceState.getInt("STATE_UPPER_STATE", LoadState.GONE - 1);
            final int headerState = resolveState(savedHeaderState);
            setHeaderState(headerState);

            final int savedFooterState = savedInstanceState.getInt("STATE_LOWER_STATE", LoadState.HIDDEN - 1);
            int footerState = resolveState(savedFooterState);

            // A hidden header and hidden footer would leave no way to continue, so the footer is
            // promoted to LOAD_MORE.
            if (headerState == LoadState.GONE && footerState == LoadState.HIDDEN) {
                footerState = LoadState.LOAD_MORE;
            }
            setFooterState(footerState);
        }

        return v;
    }

    /**
     * Label states numbered 1 to 6. Saved state stores each value minus one, and resolveState adds
     * the one back.
     */
    final static class LoadState {

        public static final int HIDDEN = 0 + 1;
        public static final int LOADING = 1 + 1;
        public static final int LOAD_MORE = 2 + 1;
        public static final int NO_MORE = 3 + 1;
        public static final int RETRY = 4 + 1;
        public static final int GONE = 5 + 1;
        private final static int[] ALL_STATES = {
                HIDDEN, LOADING, LOAD_MORE, NO_MORE, RETRY, GONE};

        /**
         * Hands out a copy, so callers cannot reorder or overwrite the shared table.
         */
        public static int[] getAllStates() {
            return ALL_STATES.clone();
        }

        protected LoadState() {
        }
    }

    /**
     * Finds the state whose value minus one equals the saved number. Any unknown number falls back
     * to RETRY; for example, saved 4 gives RETRY (5) and saved 99 also gives RETRY.
     */
    private static int resolveState(final int saved) {
        int result = LoadState.RETRY;
        for (int state : LoadState.getAllStates()) {
            if (state - 1 == saved) {
                result = state;
                break;
            }
        }
        return result;
    }

    /**
     * Opens the cache, queries all posts for this secret/tab pair, and records the row count in
     * postCount before returning the cursor to the adapter.
     */
    private Cursor getCursor() {
        new StringBuilder("getCursor - tab2 = ").append(getArguments().getString("KEY_TAB"));
        // A null tab becomes the empty string, so the query and later preference keys never see
        // null.
        if (tab == null) {
            tab = "";
        }

        FeedMessageCache.initDatabase(getActivity());
        final Cursor cursorFeedsByTab = FeedMessageCache
                .queryFeedsByTab(secret, tab);
        // Logs the count to crash reporting, so a crash report carries how many posts the tab
        // held.
        postCount = cursorFeedsByTab.getCount();
        FirebaseCrash.log(tab + " postCount: " + postCount);

        return cursorFeedsByTab;
    }

    /**
     * Used on resume and pause so the pull-to-refresh gesture is re-enabled whenever the fragment
     * returns or leaves.
     */
    private void enableSwipeRefresh() {
        if (swipeRefresh != null) {
            swipeRefresh.setEnabled(true);
        }
    }

    /**
     * Re-reads the host interfaces, which onStop cleared, and then runs either the first-resume
     * path or the regular refresh path before updating ads.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (isAdded() && getActivity() != null) {
            if (getActivity() instanceof ScrollCallback) {
                actionBarInteractor = (ScrollCallback) getActivity();
            }
            if (getActivity() instanceof ViewPagerHost) {
                pagerInteractor = (ViewPagerHost) getActivity();
            }
        }


        new StringBuilder("_onResume added = ").append(isAdded());
        new StringBuilder("_onResume isVisible = ").append(isVisible());

        enableSwipeRefresh();

        FeedMessageCache.initDatabase(getActivity());


        // First resume: in page mode the next page follows the cached posts; only a visible secret
        // tab loads at once, and the footer label is forced visible.
        if (firstTime) {
            firstTime = false;

            if (!newFeedMode) {
                // With 25 cached posts, 25 / 10 = 2 (integer division), so the next page is 3.
                page = (FeedMessageCache.countFeedsByTab(secret,
                        tab) / pageSize) + 1;
            }

            if (userVisible) {
                if (secret) {
                    loadIfNeeded();
                }
            }
            footerText.setVisibility(View.VISIBLE);
        } else {
            // Later resumes: visible tabs may load, and every resume rebuilds the cursor so edits
            // made elsewhere appear.
            if (userVisible) {
                loadIfNeeded();
            }
            refreshAdapter();
        }

        // new post indicator
        if (newFeedMode && newPostIndicator != null) {
            // A visible indicator pushes the "has new" flag to the host; otherwise the host's own
            // flag can turn the indicator on.
            if (newPostIndicator.getVisibility() == View.VISIBLE) {
                setHasNew(true);
            } else if (actionBarInteractor != null && actionBarInteractor.isNewPostIndicatorShown(secret)) {
                setNewPostIndicator(true);
            }
        }

        // Rebinds the list and bottom ads on every resume.
        updateAds();
    }

    /**
     * Full reload from the top. It returns at once while detached or while another full load runs;
     * otherwise it marks loading, shows the header spinner and starts the task for this mode.
     */
    private void loadPosts(boolean isSwipeUp) {
        if (!isAdded() || loadingFlag) return;

        loadingFlag = true;

        // The swipe spinner is shown only after the first load, so the initial load shows only the
        // header label.
        if (firstDone) {
            swipeRefresh.setRefreshing(true);
        }

        final boolean hasLocalPosts = hasLocalPosts();

        // With no cached posts the footer is also removed, so the list shows only the loading
        // header.
        if (hasLocalPosts) {
            setHeaderState(LoadState.LOADING);
        } else {
            setHeaderState(LoadState.LOADING);
            setFooterState(LoadState.GONE);
        }

        // New mode clears the host's "has new" flag first, then starts a grab from feed id -1.
        if (newFeedMode) {
            final long fid = -1L;

            setHasNew(false);
            final FeedGrabTask newJobTask = new FeedGrabTask(this,
                    true, isSwipeUp, hasLocalPosts, fid, 10);
            feedTasks.add(newJobTask);
            newJobTask.executeTask();
        } else {
            // Page mode always restarts at page 1 for a full reload.
            final PublicPostsTask task = new PublicPostsTask(this, tab,
                    1L, true, isSwipeUp, hasLocalPosts);
            pageTasks.add(task);
            task.executeTask();
        }
    }


    /**
     * Loads the next chunk below what is shown. While a full load is running, it reschedules
     * itself one second later instead of running at the same time.
     */
    private void loadMore() {
        // Skips when detached, before the first load, when the footer tag is 3 (NO_MORE), or when
        // the footer is hidden; reading the tag as an Integer relies on setFooterState having run.
        if (!isAdded() || !firstDone || ((Integer) footerText.getTag()) == 3 || footerText.getVisibility() != View.VISIBLE) {
            return;
        }

        // The one-second retry is scheduled only when no page load is active, which limits how
        // many retries pile up.
        if (loadingFlag) {
            // retry after 1 sec
            if (!loadingMore) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                loadMore();
                            }
                        }, 1000);
                    }
                });
            }
            return;
        }
        // Second guard: one page load at a time, then the footer switches to its loading label.
        if (loadingMore) return;
        loadingMore = true;
        setFooterState(LoadState.LOADING);
        if (newFeedMode) {
            // On the first load-more this starts from the cached id from findFirstFeedId, or -1
            // when the cache gives none. onFeedLoaded then moves it to the last fetched feed id, or
            // resets it to null after a first grab.
            if (bottomFeedId == null) {
                final Long id = FeedMessageCache.findFirstFeedId(secret);
                bottomFeedId = id != null ? id : -1L;
            }


            // The grab starts at the bottom cursor id and passes -10 where a full reload passes
            // 10.
            final FeedGrabTask feedTask = new FeedGrabTask(this, false,
                    false, hasLocalPosts(), bottomFeedId, -10);
            feedTasks.add(feedTask);
            feedTask.executeTask();
        } else {
            // Page mode requests the current page number; the task gets the fragment and the page
            // from its caller.
            final PublicPostsTask postTask = new PublicPostsTask(this, tab,
                    page, false, false, hasLocalPosts());
            pageTasks.add(postTask);
            postTask.executeTask();
        }
    }

    /**
     * Ads in the list rows and in the bottom banner are paused while the fragment is not in front.
     */
    @Override
    public void onPause() {
        AdsListAdapter.pauseAdsInList(listView);
        AdsListAdapter.pauseAds(adsBottomView);
        enableSwipeRefresh();
        super.onPause();
    }

    /**
     * Walks both task lists from the end and cancels every task that has neither finished nor been
     * cancelled already; the action bar callback is also dropped until onResume restores it.
     */
    @Override
    public void onStop() {
        super.onStop();
        for (int i = feedTasks.size() - 1; i >= 0; i--) {
            final FeedGrabTask task = feedTasks.get(i);
            if (task != null && task.getStatus() != AsyncTask.Status.FINISHED && !task.isCancelled()) {
                cancelTask(task);
            }
        }

        for (int i = pageTasks.size() - 1; i >= 0; i--) {
            final PublicPostsTask task = pageTasks.get(i);
            if (task != null && task.getStatus() != AsyncTask.Status.FINISHED && !task.isCancelled()) {
                cancelTask(task);
            }
        }
        actionBarInteractor = null;
    }

    /**
     * Cancels the AsyncTask and then its network request when one exists. Any exception is
     * swallowed, so the loop in onStop still reaches the remaining tasks.
     */
    private void cancelTask(FeedGrabTask task) {
        try {
            task.cancel(true);
            if (task.requestTask != null) {
                task.requestTask.cancelRequest();
            }
        } catch (Exception e) {
        }
    }

    private void cancelTask(PublicPostsTask task) {
        try {
            task.cancel(true);
            if (task.requestTask != null) {
                task.requestTask.cancelRequest();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Becoming visible to the user records the flag and may start the first load or a stale-data
     * reload.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        userVisible = isVisibleToUser;
        if (isVisibleToUser) {
            loadIfNeeded();
        }
    }

    /**
     * Drives the first load and later automatic reloads. The first load needs onResume to have run
     * and no load to have started yet; later reloads need the header to read "retry" or the grab
     * time to have expired.
     */
    private void loadIfNeeded() {
        if (!firstTime && !firstDone) {
            // firstDone is set before calling loadMore, because loadMore returns early while it is
            // false. A fresh cache continues with loadMore, and an expired one reloads from the
            // top.
            firstDone = true;
            if (!isGrabTimeExpired()) {
                loadMore();
            } else {
                loadPosts(false);
            }
        } else {
            // Reload condition: attached and first load done, and either the header label reads
            // the retry string (compared ignoring case) or four hours have passed.
            if (isAdded() && firstDone && (headerText != null && headerText.getText().toString().equalsIgnoreCase(getString(R.string.retry))
                    || isGrabTimeExpired())) {
                if (AppUtils.isNetworkConnected(getActivity(), false)) {
                    // Reloads only when connected and when the list is still near the top;
                    // positions 0 and 1 are the fake bar headers added in onCreateView.
                    if (listView != null && !(listView.getFirstVisiblePosition() > 1)) {
                        loadPosts(false);
                    }
                }
            }
        }
    }

    /**
     * Compares now with the last grab time stored per tab. A tab with no stored time reads 0, so
     * it counts as expired; a detached fragment always reports false.
     */
    private boolean isGrabTimeExpired() {
        if (isAdded()) {
            final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());

            final long now = System.currentTimeMillis();
            final long lastGrab = sp.getLong("KEY_TIME_FOR_GRAB_NEW_POST_" + tab, 0L);

            // check if it is time for grab posts
            final long timeToGrabNewPosts = 4 * 60 * 60 * 1000; // every 4 hours
            // Four hours are 14,400,000 ms. A grab 3 hours ago gives 10,800,000, which is not
            // greater, so the result is false.
            if (now - lastGrab > timeToGrabNewPosts) {
                return true;
            }
        }
        return false;
    }


    /**
     * Stores the current time under the per-tab key read by isGrabTimeExpired, using a synchronous
     * commit.
     */
    public void markGrabTime() {
        if (isAdded()) {
            final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
            final SharedPreferences.Editor edit = sp.edit();
            edit.putLong("KEY_TIME_FOR_GRAB_NEW_POST_" + tab, System.currentTimeMillis());
            edit.commit();
        }
    }


    /**
     * Unregisters from the bus and releases the adapter's cursor through AppUtils.
     */
    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);

        AppUtils.clearCursorAdapter(adapter);

        super.onDestroy();
    }


    /**
     * Reacts only to real-name publishing on a visible, non-secret, new-mode tab by starting a
     * full reload.
     */
    public void onEvent(FeedStateEvent event) {
        if (!checkVisible()) return;

        new StringBuilder("EventT onEvent: ").append(event.getClass().getSimpleName()).append(" this = ").append(this);

        if (event.publishType == FeedStateEvent.PublishType.REALNAME) {
            if (!secret) {
                if (newFeedMode) {
                    delayOnce = true;
                    loadPosts(false);
                }
            }
        }

    }


    /**
     * A BoxedValue refreshes social tabs and a BoxedCount refreshes secret tabs; both require the
     * fragment to be visible.
     */
    public void onEvent(BoxedValue boxed) {
        if (checkVisible()) {
            if (!secret) {
                refreshAdapter();
            }
        }

    }

    public void onEvent(BoxedCount boxed) {
        if (checkVisible()) {
            if (secret) {
                refreshAdapter();
            }
        }
    }


    /**
     * If the new-post indicator is showing, it is hidden and the list scrolls to the top.
     * pendingScrollTop makes the scroll listener keep scrolling until item 0 is first.
     */
    public void scrollToTopAndHide() {
        if (newPostIndicator != null && newPostIndicator.getVisibility() == View.VISIBLE) {
            setNewPostIndicator(false);
            if (scrollListener != null) {
                scrollListener.pendingScrollTop = true;
            }
            listView.smoothScrollToPosition(0);

        }
        if (newFeedMode) {
            setHasNew(false);
            if (isAdded()) {
                final FragmentActivity activity = getActivity();
                final boolean isSecret = secret;
                if (activity != null) {
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
                    final SharedPreferences.Editor editor = sp.edit();
                    // New mode also records the check time under a key that ends in SECRET or
                    // SOCIAL, so the two flavours keep separate times.
                    editor.putLong("KEY_TIME_FOR_CHECK_NEW_POST_" + (isSecret ? "SECRET" : "SOCIAL"), System.currentTimeMillis());
                    editor.commit();
                }
            }
        }
    }


    /**
     * Profile and marker events each trigger loadLatest on a visible fragment.
     */
    public void onEvent(ProfileHolder profileHolder) {
        profileHolder.getClass().getSimpleName();
        if (checkVisible()) {
            loadLatest();
        }

    }


    public void onEvent(Marker marker) {
        marker.getClass().getSimpleName();
        if (checkVisible()) {
            loadLatest();
        }
    }

    /**
     * Forced full reload: it clears firstDone, marks loading, shows the header spinner, hides the
     * footer, and starts a page-1 or id -1 fetch whatever load is already running. Load-more stays
     * blocked until firstDone is set again.
     */
    private void loadLatest() {
        firstDone = false;
        loadingFlag = true;
        setHeaderState(LoadState.LOADING);
        setFooterState(LoadState.HIDDEN);
        if (newFeedMode) {
            final long fid = -1L;


            final FeedGrabTask freshFeedTask = new FeedGrabTask(this, true, false, hasLocalPosts(), fid,
                    10, true);
            feedTasks.add(freshFeedTask);
            freshFeedTask.executeTask();
        } else {
            final long pageFirst = 1L;

            final PublicPostsTask postTask = new PublicPostsTask(this,
                    tab, pageFirst, true, false, hasLocalPosts());
            pageTasks.add(postTask);
            postTask.executeTask();
        }
    }

    /**
     * Swaps in a fresh cursor from getCursor, which also updates postCount, and clears the shared
     * like cache so rows redraw with current like data.
     */
    public void refreshAdapter() {
        if (adapter != null) {
            adapter.changeCursor(getCursor());
        }
        PostTypeUtils.clearLikeCache();
    }

    /**
     * Checkable: enabled only while visible to the user.
     */
    @Override
    public boolean isEnabled() {
        return userVisible;
    }

    @Override
    public boolean isToggled() {
        return scrolling;
    }

    @Override
    public void onToggle(boolean toggled) {
        scrolling = toggled;
    }

    /**
     * Sets the footer label's text, visibility and an Integer tag. loadMore reads the tag (3 means
     * no more) and so does the scroll listener (2 means retry).
     */
    private void setFooterState(final int state) {
        if (footerText != null) {
            switch (state) {
                // Tags by state are HIDDEN 0, LOADING 1, RETRY 2, NO_MORE 3, LOAD_MORE 4. Text
                // comes from resources only while attached.
                case LoadState.HIDDEN:
                    footerText.setText("");
                    footerText.setTag(0);
                    footerText.setVisibility(View.GONE);
                    break;
                case LoadState.LOADING:
                    if (isAdded())
                        footerText.setText(getString(R.string.loading));
                    footerText.setTag(1);
                    footerText.setVisibility(View.VISIBLE);
                    break;
                case LoadState.LOAD_MORE:
                    if (isAdded())
                        footerText.setText(getString(R.string.load_more));
                    footerText.setTag(4);
                    footerText.setVisibility(View.VISIBLE);
                    break;
                case LoadState.NO_MORE:
                    if (isAdded())
                        footerText.setText(getString(R.string.no_more));
                    footerText.setTag(3);
                    footerText.setVisibility(View.VISIBLE);
                    break;
                case LoadState.RETRY:
                    if (isAdded())
                        footerText.setText(getString(R.string.retry));
                    footerText.setTag(2);
                    footerText.setVisibility(View.VISIBLE);
                    break;
                // GONE hides the label but leaves the previous text and tag in place.
                case LoadState.GONE:
                    footerText.setVisibility(View.GONE);
                    break;
            }
        }
        this.footerState = state;
    }

    /**
     * Only LOADING, RETRY and GONE change the header; any other value only updates headerState.
     */
    private void setHeaderState(int state) {
        if (headerText != null) {
            switch (state) {
                case LoadState.LOADING:
                    if (isAdded())
                        headerText.setText(getString(R.string.loading));
                    headerText.setVisibility(View.VISIBLE);
                    break;
                case LoadState.RETRY:
                    if (isAdded())
                        headerText.setText(getString(R.string.retry));
                    headerText.setVisibility(View.VISIBLE);
                    break;
                case LoadState.GONE:
                    headerText.setVisibility(View.GONE);
                    break;
            }
        }

        this.headerState = state;
    }


    /**
     * On success the header hides and the footer offers more. On a full-load failure the header
     * shows retry. On a partial failure the footer shows retry.
     */
    public void onFeedLoaded(final boolean isGrabNew, boolean isSwipeUp,
                             boolean hasLocalPosts, boolean noMore, boolean success, Long lastFeedId, boolean hasSamePost, boolean pendingMore) {

        // The bottom cursor for new mode changes only on success. A full grab clears it or moves
        // it, and a page load moves it unless the end was reached.
        if (success && newFeedMode) {
            if (isGrabNew) {
                if (pendingMore) {
                    // Reset to null so the next loadMore reads the oldest id from the cache again.
                    // A fetch that met an already cached post leaves the bottom cursor untouched.
                    bottomFeedId = null;
                } else if (!hasSamePost) {
                    bottomFeedId = lastFeedId;
                }

            } else {
                if (!noMore) {
                    bottomFeedId = lastFeedId;
                }
            }
        }

        // Full loads end the same way with or without a swipe and with or without cache: success
        // hides the header and offers more. Failure shows retry, and without cached posts it also
        // removes the footer.
        if (isGrabNew) {
            if (!isSwipeUp) {
                if (hasLocalPosts) {
                    if (success) {
                        setHeaderState(LoadState.GONE);
                        setFooterState(LoadState.LOAD_MORE);
                    } else {
                        setHeaderState(LoadState.RETRY);
                    }

                } else {
                    if (success) {
                        setHeaderState(LoadState.GONE);
                        setFooterState(LoadState.LOAD_MORE);
                    } else {
                        setHeaderState(LoadState.RETRY);
                        setFooterState(LoadState.GONE);
                    }
                }
            } else { // isSwipeUp == true
                if (hasLocalPosts) {
                    if (success) {
                        setHeaderState(LoadState.GONE);
                        setFooterState(LoadState.LOAD_MORE);
                    } else {
                        setHeaderState(LoadState.RETRY);
                    }

                } else {
                    if (success) {
                        setHeaderState(LoadState.GONE);
                        setFooterState(LoadState.LOAD_MORE);
                    } else {
                        setHeaderState(LoadState.RETRY);
                        setFooterState(LoadState.GONE);
                    }
                }
            }
        } else { // Partial update
            // Page loads touch only the footer: no more, load more, or retry.
            if (success) {
                if (noMore) {
                    setFooterState(LoadState.NO_MORE);
                } else {
                    setFooterState(LoadState.LOAD_MORE);
                }
            } else {
                setFooterState(LoadState.RETRY);
            }
        }

        // Ad preloading follows every finished load while attached.
        if (isAdded()) {
            AdsManager.preloadAds(getActivity());
        }
    }

    /**
     * A Sentinel event rebinds the ads.
     */
    public void onEvent(Sentinel sentinel) {
        updateAds();
    }

    /**
     * List ads and the bottom banner are rebound; the tab name is passed only for secret tabs and
     * null otherwise.
     */
    private void updateAds() {
        if (isAdded()) {
            AdsListAdapter.bindAdsToList(getActivity(), listView, secret ? tab : null, AdsManager.LIST_AD_ID, adSpacing);
            AdsListAdapter.bindAds(getActivity(), adsBottomView, secret ? tab : null, AdsManager.BOTTOM_AD_ID);
        }
    }

    /**
     * A Nil event retries the first load when the tab is visible and has not loaded yet.
     */
    public void onEvent(Nil event) {
        if (userVisible && !firstDone) {
            loadIfNeeded();
        }
    }

    /**
     * Posts to the UI thread because task callbacks may call it; the host gets either the secret
     * or the social "new posts" flag.
     */
    private void setHasNew(final boolean hasNew) {
        if (isAdded()) {
            final FragmentActivity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (actionBarInteractor != null) {
                            if (secret) {
                                actionBarInteractor.setNewSecretPostsVisible(hasNew);
                            } else {
                                actionBarInteractor.setNewSocialPostsVisible(hasNew);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Jumps to the top only in the fragment whose flavour matches the event, and only when it is
     * visible and the list has rows.
     */
    public void onEvent(FlagHolder flagHolder) {

        if (isAdded() && secret == flagHolder.secret) {
            if (userVisible && (listView != null && listView.getCount() > 0)) {
                listView.setSelection(0);
            }
        }
    }

    /**
     * A label caught in LOADING is saved as RETRY, because onStop cancels the running task and the
     * restored view needs a way to try again. Every other label is saved as its value minus one.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("STATE_FIRST_DONE", firstDone);
        outState.putBoolean("STATE_FIRST_TIME", firstTime);
        outState.putBoolean("STATE_DELAY_ONCE", delayOnce);
        outState.putBoolean("STATE_NEW_POST_INDICATOR", (newPostIndicator != null && newPostIndicator.getVisibility() == View.VISIBLE));
        // For example, header LOADING (2) saves RETRY - 1 = 4, which resolveState turns back into
        // RETRY.
        outState.putInt("STATE_UPPER_STATE", headerState == LoadState.LOADING ? (LoadState.RETRY - 1) : headerState - 1);
        outState.putInt("STATE_LOWER_STATE", footerState == LoadState.LOADING ? (LoadState.RETRY - 1) : footerState - 1);
        outState.putLong("STATE_PAGE", page);
        outState.putLong("STATE_POST_COUNT", postCount);

        outState.putLong("STATE_LAST_NEW_FEED_ID", lastNewFeedId);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    /**
     * When the fragment is not visible it unregisters from the bus and reports false. Registration
     * happens only in onCreate, so no more events reach this instance after that.
     */
    private boolean checkVisible() {
        if (!isVisible()) {
            EventBus.getDefault().unregister(this);
            return false;
        }
        return true;
    }

    /**
     * Only toggles visibility; the host's "has new" flag is handled separately by setHasNew.
     */
    public final void setNewPostIndicator(final boolean visible) {
        if (newPostIndicator != null) {
            newPostIndicator.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * BooleanCallback result that shows or hides the ad header inside the list, changing
     * visibility only when it differs.
     */
    @Override
    public void onResult(boolean visible) {
        if (adsRootView != null) {
            if (visible) {
                if (adsRootView.getVisibility() != View.VISIBLE) {
                    adsRootView.setVisibility(View.VISIBLE);
                }
            } else {
                if (adsRootView.getVisibility() != View.GONE) {
                    adsRootView.setVisibility(View.GONE);
                }
            }
        }
    }


    /**
     * Adds two things to the base listener: preloading near the end of the list and a pending
     * scroll to the top. It also manages the scroll-top button and the fragment's scrolling flag.
     */
    public final class ScrollListener extends es.fenralio.schoolmates.main.ScrollListener {
        boolean pendingScrollTop = false;

        /**
         * Replaced on each idle state; cancelling the old one drops its pending hide callback.
         */
        private Timer idleTimer = new Timer();

        private Handler handler = new Handler();

        /**
         * How many rows from the end a load-more is triggered.
         */
        private final int preloadOffset = 10;

        public ScrollListener(ScrollCallback actionBarInteractor, Checkable checkable) {
            super(actionBarInteractor, checkable);
        }

        /**
         * The base class runs first, then a page load is triggered near the end unless one is
         * running or the footer shows retry.
         */
        @Override
        public void onScroll(AbsListView view,
                             int firstVisibleItem, int visibleItemCount,
                             int totalItemCount) {
            super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            if (!loadingMore) {
                // Counts include headers, ad rows and the footer. With 30 items, 8 visible and the
                // first at 12: 30 - 8 = 22 and 12 + 10 = 22, so loadMore runs.
                if (totalItemCount - visibleItemCount <= firstVisibleItem + preloadOffset) {
                    // Tag 2 is RETRY, so a failed page waits for a tap instead of being retried on
                    // every scroll.
                    if (((Integer) footerText.getTag()) != 2) {
                        loadMore();
                    }
                }
            }
            //scroll to top
            if (pendingScrollTop) {
                // Each scroll callback re-issues the smooth scroll until item 0 is first, then
                // clears the request.
                if (firstVisibleItem != 0) {
                    view.smoothScrollToPosition(0);
                } else {
                    pendingScrollTop = false;
                }
            }
        }

        @Override
        public void onScrollStateChanged(final AbsListView view, int scrollState) {
            super.onScrollStateChanged(view, scrollState);

            // Every state change cancels the pending idle callback, so only a pause of two seconds
            // reaches hideScrollTopButton.
            if (idleTimer != null) {
                idleTimer.cancel();
            }

            // Idle clears the scrolling flag and arms the two-second hide; any movement shows the
            // scroll-top button.
            switch (scrollState) {
                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                    scrolling = false;
                    idleTimer = new Timer();
                    // The timer runs on its own thread, so the hide goes through the Handler made
                    // on the UI thread, and it is skipped when the tab is no longer visible.
                    idleTimer.schedule(new TimerTask() {
                        public void run() {
                            handler.post(new Runnable() {
                                public void run() {
                                    if (actionBarInteractor != null && userVisible) {
                                        actionBarInteractor.hideScrollTopButton();
                                    }
                                }
                            });
                        }
                    }, 2000);

                    break;
                // Touch scroll sets scrolling and then falls through, so it also shows the
                // scroll-top button as a fling does.
                case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                    scrolling = true;
                case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                    if (actionBarInteractor != null) {
                        actionBarInteractor.showScrollTopButton();
                    }
                    break;

                default:
                    break;
            }

        }
    }
}
