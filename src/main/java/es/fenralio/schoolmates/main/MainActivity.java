/*
 * MainActivity shows a ViewPager of PostListFragment pages, one per tab name, where every page but
 * the last is a secret feed and the last is the social feed. Two header buttons jump between those
 * two groups and keep the tab strip and the selected state in step with the pager. Tab names come
 * from the get_all_post_tabs RPC and are stored as a serialized list in default SharedPreferences;
 * when the request fails, the stored list is used instead. onResume starts java.util.Timer work
 * for notification counts, expiry cleanup, a conversation fetch, a 30-minute new-post check and ad
 * polling, and onPause cancels the conversation, new-post and ad timers. EventBus events update
 * the cached post JSON in FeedMessageCache and then refresh every fragment's adapter, while a
 * header bar slides in and out by animating its top margin.
 */
package es.fenralio.schoolmates.main;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.android.gms.ads.MobileAds;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import de.greenrobot.event.EventBus;

import es.fenralio.R;
import es.fenralio.dao.SecretFeed;
import es.fenralio.dao.SocialFeed;
import es.fenralio.gcm.GcmUtils;
import es.fenralio.schoolmates.AppUtils;
import es.fenralio.schoolmates.DateFormats;
import es.fenralio.schoolmates.FeedMessageCache;
import es.fenralio.schoolmates.MyApplication;
import es.fenralio.schoolmates.SchoolmatesApi;
import es.fenralio.schoolmates.ads.AdsManager;
import es.fenralio.schoolmates.model2.BoxedOffset;
import es.fenralio.schoolmates.model2.BoxedTotal;
import es.fenralio.schoolmates.model2.FlagHolder;
import es.fenralio.schoolmates.model2.Nil;
import es.fenralio.schoolmates.model2.PostHolder;
import es.fenralio.schoolmates.model2.PostPosition;
import es.fenralio.schoolmates.model2.Sentinel;
import es.fenralio.schoolmates.model2.Stub;
import es.fenralio.schoolmates.model2.Vacant;
import es.fenralio.schoolmates.main.listener.ProfileListener;
import es.fenralio.schoolmates.main.listener.ViewPagerHost;
import es.fenralio.schoolmates.main.feed.PostListFragment;
import es.fenralio.schoolmates.main.gallery.GalleryActivity;
import es.fenralio.schoolmates.main.notification.NotificationActivity;
import es.fenralio.schoolmates.main.notification.NotificationIdResponseListener;
import es.fenralio.schoolmates.main.post.NewPostActivity;
import es.fenralio.schoolmates.main.post.Post;
import es.fenralio.schoolmates.main.post.PostTypeInfo;
import es.fenralio.schoolmates.main.post.PostTypeUtils;
import es.fenralio.schoolmates.main.profile.ProfileActivity;
import es.fenralio.schoolmates.main.profile.UserInfo;
import es.fenralio.schoolmates.main.search.SearchActivity;
import es.fenralio.schoolmates.network.HttpRequestTask;
import es.fenralio.schoolmates.network.HttpResponse;
import es.fenralio.schoolmates.network.ResponseListener;
import es.fenralio.schoolmates.network.RpcRequest;
import es.fenralio.schoolmates.pm.callback.MessageBatchListener;
import es.fenralio.schoolmates.pm.conversation.Conversation;
import es.fenralio.schoolmates.pm.view.PMHomeActivity;
import es.fenralio.schoolmates.utils.AdsListAdapter;
import es.fenralio.schoolmates.utils.AudioPlayer;
import es.fenralio.schoolmates.utils.IdCallback;
import es.fenralio.schoolmates.utils.ImagePicker;

import org.apache.pig.impl.util.ObjectSerializer;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The main activity that contains all the background data preparation / updating
 */
public class MainActivity extends GalleryActivity
        implements ViewPagerHost, ScrollCallback, MessageBatchListener {

    private final String logTag = getClass().getSimpleName();

    /**
     * Stays hidden until the first tab response arrives, and is then shown whether that request
     * succeeded or not.
     */
    private View containerPager;
    /**
     * Header bar whose top margin is animated between 0 (fully shown) and minus its own height
     * (fully hidden); its selected state also follows the secret or social mode.
     */
    private View barLayout;
    private View menuBarLayout;

    private TextView secretTitle; // title on the secret tab button
    private ImageView secretImage; // icon on the secret tab button
    private TextView socialTitle; // title on the social tab button
    private ImageView socialImage; // icon on the social tab button

    private View newSecretView; // indicator for new secret posts
    private View newSocialView; // indicator for new social posts

    ViewPager mainPager; // main page of this activity
    List<PostListFragment> fragments = new ArrayList<>(); // inner fragment belongs to viewPager
    private ArrayList<String> tabNames = new ArrayList<>(); // names of the inner fragments in the viewPager
    ArrayList<String> savedTabs = new ArrayList<>(); // tab names fetched from the server or loaded from preferences
    View secretButton; // button for the secret tabs; selected while the secret tabs are shown
    View socialButton; // button for the social tab; selected while the secret tabs are shown
    /**
     * Bound to mainPager. It slides sideways with swipes toward the last (social) page and is made
     * visible again whenever a drag starts.
     */
    private SmartTabLayout secretTabLayout;
    /**
     * Gets the shared page listener but is never bound to a pager in this class, and switchTab
     * sets it GONE in both modes.
     */
    private SmartTabLayout realNameTabLayout;
    /**
     * Stays null until the first updateFragment call; until then the button handlers and the
     * scroll listener do nothing.
     */
    TabPagerAdapter tabAdapter;
    boolean isSwitching = false; // disable switching when it's already switching, in other words, wait until switching to complete
    private boolean isScrolling = false; // true while the main pager is not idle
    Animation barAnimation; // animator for showing, hiding the top bar
    /**
     * Index of the last secret page shown, restored when the secret button is pressed. It is only
     * updated for positions before the final social page, so it never points at the social feed.
     */
    int lastPosition = 0;
    /**
     * Shared listener for page events, attached through both tab layouts; secretTabLayout passes
     * on mainPager's events once it is bound to the pager.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            // The selected index is passed explicitly, so the ad refresh targets the new page
            // instead of reading the pager's current item later.
            scheduleAdsRefresh(position);
            // stop media playback
            try {
                // stop and reset are wrapped separately, so an IllegalStateException from stop
                // does not skip the reset.
                audioPlayer.stop();
            } catch (IllegalStateException e) {
            }
            try {
                audioPlayer.reset();
            } catch (IllegalStateException e) {
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset,
                                   final int positionOffsetPixels) {
            // Moves the secret tab strip in step with swipes so it leaves together with the last
            // secret page. With screen width W: while on the last page, leftMargin = W*(1+offset),
            // at least W, so the strip is off screen. On the page before it, leftMargin =
            // -W*offset; with W 1080 and offset 0.25 that gives -270, moving left with the page.
            // On every other page the margin is 0.
            if (tabAdapter != null) {
                if (tabAdapter.getCount() > 0 && position == tabAdapter.getCount() - 1) {
                    int[] screenSize = AppUtils.getScreenSize(MainActivity.this);
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) secretTabLayout
                            .getLayoutParams();
                    layoutParams.leftMargin = (int) ((screenSize[0]) * (1 + positionOffset));
                    // Mirroring the left margin as a negative right margin keeps the strip's width
                    // unchanged while it shifts.
                    layoutParams.rightMargin = -layoutParams.leftMargin;
                    secretTabLayout.setLayoutParams(layoutParams);
                } else if (tabAdapter.getCount() >= 2 && position == tabAdapter.getCount() - 2) {
                    int[] screenSize = AppUtils.getScreenSize(MainActivity.this);
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) secretTabLayout
                            .getLayoutParams();
                    layoutParams.leftMargin = (int) ((screenSize[0]) * (-positionOffset));
                    layoutParams.rightMargin = -layoutParams.leftMargin;
                    secretTabLayout.setLayoutParams(layoutParams);
                } else {
                    int[] screenSize = AppUtils.getScreenSize(MainActivity.this);
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) secretTabLayout
                            .getLayoutParams();
                    layoutParams.leftMargin = (int) ((screenSize[0]) * (0));
                    layoutParams.rightMargin = -layoutParams.leftMargin;
                    secretTabLayout.setLayoutParams(layoutParams);
                }
                // Any real movement makes the strip visible, so it can slide back in when the user
                // leaves the social page.
                if (positionOffsetPixels != 0) {
                    if (secretTabLayout.getVisibility() != View.VISIBLE) {
                        secretTabLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        public void onPageScrollStateChanged(int state) {
            // isPagerScrolling reports this flag to the fragments.
            isScrolling = state != ViewPager.SCROLL_STATE_IDLE;
            // Any drag or settle brings the header back and hides the scroll-to-top button, so
            // each page starts with the bar shown.
            if (state == ViewPager.SCROLL_STATE_DRAGGING || state == ViewPager.SCROLL_STATE_SETTLING) {
                showBar();
                hideScrollTopButton();
            }
            // once idle, sync the tab bar with the current page
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                if (tabAdapter != null) {
                    // Every index below the last counts as secret. switchTab posts a Nil event
                    // through updateTabState each time the pager comes to rest.
                    switchTab(mainPager.getCurrentItem() < tabAdapter.getCount() - 1);
                    if (mainPager.getCurrentItem() < tabAdapter.getCount() - 1)
                        lastPosition = mainPager.getCurrentItem();
                }
                // Releases the lock that the header button handlers set; isSwitching is cleared
                // only here, once the pager reports idle.
                secretButton.setClickable(true);
                socialButton.setClickable(true);
                isSwitching = false;
            }
        }

    };
    /**
     * Set after the first tab response, whatever its outcome. onResume re-fetches tabs only after
     * that, and only when the last successful fetch is over an hour old.
     */
    boolean tabsFetched = false;
    /**
     * The current ad-refresh poll. Each scheduleAdsRefresh replaces it, and runnables compare
     * against it by identity to drop work queued by older polls.
     */
    private Timer tabPollTimer;
    /**
     * Set when a post update arrives while audio is preparing or playing; refresh() later runs the
     * deferred adapter refresh and clears it.
     */
    private boolean pendingRefresh = false;

    private ImageButton inboxButton;
    private Timer newPostTimer; // for checking any new posts
    boolean isHiding = false; // there's no point to hiding the bar if it's already hiding
    boolean isShowing = false; // there's no point to showing the bar if it's already showing
    private boolean conversationFetchPending = false;
    private View scrollTopButton;
    private boolean isFirstResume = true; // on the first resume the new post check waits at least 3 seconds
    /**
     * The last feed id checked for each post type, keyed by the secret flag.
     */
    Map<Boolean, Long> lastCheckedFeedIds = new HashMap<>();

    /**
     * Timer tasks run on background threads, so view work from them is posted through this
     * main-looper handler.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * onPause does not cancel this timer, so a scheduled cleanup still runs about a minute after a
     * resume even if the activity has paused.
     */
    private Timer expireCheckTimer;
    private Timer conversationFetchTimer;

    /**
     * Both branches hide the scroll-to-top button and post Nil through updateTabState. Secret mode
     * shows the secret tab strip; social mode hides both strips.
     */
    void switchTab(boolean isOnSecretTab) {
        if (isOnSecretTab) {
            hideScrollTopButton();
            updateTabState(true, true);
            secretTabLayout.setVisibility(View.VISIBLE);
            realNameTabLayout.setVisibility(View.GONE);
        } else {
            hideScrollTopButton();
            updateTabState(false, true);
            secretTabLayout.setVisibility(View.GONE);
            realNameTabLayout.setVisibility(View.GONE);
        }
    }

    /**
     * secretButton.isSelected() is the state the click handlers and onClick read to decide which
     * mode is active. Passing false for notifyHandler, as onCreate does, applies the state without
     * posting a Nil event.
     */
    private void updateTabState(boolean isOnSecretTab, boolean notifyHandler) {
        secretTitle.setSelected(isOnSecretTab);
        socialTitle.setSelected(isOnSecretTab);
        secretImage.setSelected(isOnSecretTab);
        socialImage.setSelected(isOnSecretTab);
        secretButton.setSelected(isOnSecretTab);
        socialButton.setSelected(isOnSecretTab);
        barLayout.setSelected(isOnSecretTab);
        menuBarLayout.setSelected(isOnSecretTab);
        secretTabLayout.setVisibility(isOnSecretTab ? View.VISIBLE : View.GONE);
        if (notifyHandler) {
            EventBus.getDefault().post(new Nil());
        }
    }

    /**
     * Top banner. It is hidden in onCreate, loaded 50 ms later, paused in onPause and refreshed
     * for the current page by scheduleAdsRefresh.
     */
    private View topAdView;

    /**
     * Wires the views and button handlers and sets the initial secret mode without posting an
     * event. It rebuilds the fragments only when a saved state exists, then requests the tab list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tag);

        // Register to EventBus
        EventBus.getDefault().register(this);

        // Opens the feed cache before the event handlers and timers started from this activity
        // read or write it.
        FeedMessageCache.initDatabase(this);

        // Any exception from ad initialization is swallowed, so the screen still opens without
        // ads.
        try {
            MobileAds.initialize(getApplicationContext(), getString(R.string.ad_app_id));
        } catch (Exception e) {
        }

        new StringBuilder("FB hash: ").append(FacebookSdk.getApplicationSignature(this));

        topAdView = findViewById(R.id.adsTop);
        topAdView.setVisibility(View.GONE);
        // Posted through the main handler, so the banner load runs 50 ms later, after onCreate has
        // returned.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AdsManager.loadBanners(MainActivity.this, topAdView, null, R.string.adUnit_post_top);
            }
        }, 50);

        // These fields are not declared in this class; the assignments fill the superclass's
        // gallery views from this layout.
        controlsOverlay = (FrameLayout) findViewById(R.id.layoutDetail);
        viewPager = (ViewPager) findViewById(R.id.viewPagerGallery);
        titleText = (TextView) findViewById(R.id.txtGalleryPageGuide);
        containerPager = findViewById(R.id.containerPager);
        scrollTopButton = findViewById(R.id.btnScrollTop);
        inboxButton = (ImageButton) findViewById(R.id.btnInbox);
        inboxButton.setVisibility(View.VISIBLE);
        newSecretView = findViewById(R.id.newSecret); // indicator for new secret posts
        newSocialView = findViewById(R.id.newSocial); // indicator for new social posts
        secretTabLayout = (SmartTabLayout) findViewById(
                R.id.tabSecret);
        realNameTabLayout = (SmartTabLayout) findViewById(R.id.tabRealName);
        // The last page is the social feed, so its tab is inflated but left with no text and set
        // to GONE. Only secret pages get a visible title.
        secretTabLayout.setCustomTabView(new SmartTabLayout.TabProvider() {
            @Override
            public View createTabView(ViewGroup container, int position,
                                                      PagerAdapter adapter) {
                TextView textView = (TextView) LayoutInflater.from(MainActivity.this)
                        .inflate(R.layout.smart_tab, container, false);
                if (position == adapter.getCount() - 1) {
                    textView.setText("");
                    textView.setVisibility(View.GONE);
                } else {
                    textView.setText(adapter.getPageTitle(position));
                    textView.setVisibility(View.VISIBLE);
                }
                return textView;
            }
        });
        mainPager = (ViewPager) findViewById(R.id.viewPagerMain);
        // Both strips share one listener, so the bar, tab and ad logic in it runs for every page
        // change.
        secretTabLayout.setOnPageChangeListener(pageChangeListener);
        realNameTabLayout.setOnPageChangeListener(pageChangeListener);
        secretTabLayout.setViewPager(mainPager);
        barLayout = findViewById(R.id.layoutBar);
        menuBarLayout = findViewById(R.id.layoutMenuBar);
        secretTitle = (TextView) findViewById(R.id.txtSecret);
        secretImage = (ImageView) findViewById(R.id.imgSecret);
        socialTitle = (TextView) findViewById(R.id.txtSocial);
        socialImage = (ImageView) findViewById(R.id.imgSocial);

        // listener for switching to the secret tab
        secretButton = findViewById(R.id.btnSecret);
        // Does nothing before tabs exist, while a switch is in progress, or when secret mode is
        // already selected. Otherwise it locks both buttons until the pager reports idle, returns
        // to lastPosition when there are at least two pages, switches the tab UI at once and
        // refreshes the ad.
        secretButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (tabAdapter != null) {
                    if (isSwitching || secretButton == null)
                        return;
                    if (secretButton.isSelected())
                        return;

                    isSwitching = true;
                    secretButton.setClickable(false);
                    socialButton.setClickable(false);
                    if (tabAdapter.getCount() >= 2) {
                        mainPager
                                .setCurrentItem(lastPosition);
                    }
                    switchTab(true);
                    scheduleAdsRefresh(null);
                }
            }
        });

        // listener for switching to the real named tab
        socialButton = findViewById(R.id.btnSocial);
        // Mirror of the secret handler: it proceeds only while secret mode is selected and jumps
        // to the last page, which is the social feed.
        socialButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (tabAdapter != null) {
                    if (isSwitching || secretButton == null)
                        return;
                    if (!secretButton.isSelected())
                        return;

                    isSwitching = true;
                    secretButton.setClickable(false);
                    socialButton.setClickable(false);
                    if (tabAdapter.getCount() > 0) {
                        mainPager
                                .setCurrentItem(tabAdapter.getCount() - 1);
                    }
                    switchTab(false);
                    scheduleAdsRefresh(null);
                }
            }
        });
        // Starts in secret mode without posting Nil, before any adapter exists.
        updateTabState(true, false);
        // On recreation savedTabs is still empty here. The forced rebuild therefore installs an
        // empty adapter, whose constructor removes the PostListFragments restored by the fragment
        // manager; loadTabs then fills the pager.
        if (savedInstanceState != null) {
            updateFragment(true);
        }
        loadTabs();

        // Schools are refreshed only for a logged-in user, and only when AppUtils reports that the
        // refresh is due.
        if (AppUtils.isLoggedIn(this, false) && AppUtils.shouldRefreshSchools(this)) {
            FeedMessageCache.refreshSchools(this, false);
        }
        // The second argument is true until the KEY_TOASTED_GCM flag has been stored as true.
        GcmUtils.checkPlayServices(this,
                !PreferenceManager.getDefaultSharedPreferences(this).getBoolean("KEY_TOASTED_GCM", false));
    }

    /**
     * Loads the post tabs from the server
     */
    private void loadTabs() {
        HttpRequestTask httpRequestTask = new HttpRequestTask(this, false, null);
        httpRequestTask.listener = new ResponseListener() {
            @Override
            public void onResponse(HttpResponse response, JSONObject root) {
                // Marked even on failure, which allows the hourly re-fetch in onResume to start.
                tabsFetched = true;
                boolean loadSuccess = false;
                JSONArray body = null;
                // A null response, a missing root or a result other than true all count as
                // failure.
                if (response != null) {
                    loadSuccess = root != null && root.optBoolean("result");
                }
                if (loadSuccess) {
                    body = root.optJSONArray("body");
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                    SharedPreferences.Editor editor = prefs.edit();
                    // Only successful fetches record the time. With nothing recorded, the default
                    // 0 makes every later logged-in resume re-fetch once tabsFetched is set.
                    editor.putLong("KEY_TIME_FOR_UPDATE_TAB", System.currentTimeMillis());
                    editor.commit();
                }
                if (body != null && loadSuccess) {
                    ArrayList<String> latestTabs = new ArrayList<>();
                    for (int i = 0; i < body.length(); i++) {
                        latestTabs.add(body.optString(i));
                    }
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                    SharedPreferences.Editor editor = sp.edit();
                    try {
                        // The list is stored exactly as received, before the NEW entries are
                        // rearranged below.
                        editor.putString(
                                "KEY_SAVE_TABS", ObjectSerializer.serialize(latestTabs));
                    } catch (IOException e) {
                        AppUtils.reportError();
                    }
                    editor.commit();
                    while(latestTabs.remove("NEW"));
                    latestTabs.add(0, "NEW");
                    latestTabs.add("NEW");
                    savedTabs = latestTabs;
                    updateFragment(false);
                } else if (savedTabs.isEmpty()) {
                    // An empty stored list still yields [NEW, NEW], which gives one secret page
                    // and the social page.
                    savedTabs = loadSavedTabs();
                    while(savedTabs.remove("NEW"));
                    savedTabs.add(0, "NEW");
                    savedTabs.add("NEW");
                    updateFragment(false);
                }

                // The pager container becomes visible after the first response, whatever its
                // outcome.
                if (containerPager != null) {
                    containerPager.setVisibility(View.VISIBLE);
                }
            }
        };
        httpRequestTask.start(new RpcRequest("get_all_post_tabs"));
    }

    /**
     * Rebuilds the fragments and adapter only when forced, or when the shown names differ from
     * savedTabs in length or, compared by index and ignoring case, in content. It then syncs the
     * tab UI with the current page. For tabNames [NEW, a, NEW] and savedTabs [NEW, A, NEW] no
     * rebuild happens.
     */
    void updateFragment(boolean forceRefresh) {
        boolean needRefresh = tabNames.size() != savedTabs.size();
        if (!needRefresh) {
            for (int i = tabNames.size() - 1; i >= 0; i--) {
                if (!tabNames.get(i).equalsIgnoreCase(savedTabs.get(i))) {
                    needRefresh = true;
                    break;
                }
            }
        }
        if (forceRefresh || needRefresh) {
            fragments = new ArrayList<>();
            tabNames = new ArrayList<>();
            for (int i = 0, len = savedTabs.size(); i < len; i++) {
                String tabName = savedTabs.get(i);
                // Every tab but the last is secret, so the final entry always becomes the social
                // feed.
                boolean isSubTopicSecret = i != len - 1;
                fragments.add(PostListFragment.newInstance(isSubTopicSecret, tabName));
                tabNames.add(tabName);
            }
            // Fresh lists are built above, so the lists held by the previous adapter are not
            // changed in place.
            tabAdapter = new TabPagerAdapter(
                    getSupportFragmentManager(), fragments, tabNames);
            mainPager.setAdapter(tabAdapter);
            // Re-binds the strip so it builds its tabs from the new adapter's titles.
            secretTabLayout.setViewPager(mainPager);
            // Keeps one page on each side of the current one alive.
            mainPager.setOffscreenPageLimit(1);
        }

        if (tabAdapter != null) {
            if (mainPager != null) {
                // Same sync as in the idle branch of the page listener: a page index below the
                // last means secret mode, and only such pages update lastPosition.
                switchTab(mainPager.getCurrentItem() < tabAdapter.getCount() - 1);
                if (mainPager.getCurrentItem() < tabAdapter.getCount() - 1)
                    lastPosition = mainPager.getCurrentItem();
                hideScrollTopButton();
            }
        }
    }

    /**
     * Reads the serialized tab list from KEY_SAVE_TABS, falling back to KEY_TABS_SECRET. It
     * returns an empty list when neither key exists or when serializing or deserializing throws
     * IOException. The getString default is an empty serialized list, but it only matters once
     * contains has already confirmed the key.
     */
    ArrayList<String> loadSavedTabs() {
        ArrayList<String> savedTabs;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            if (pref.contains("KEY_SAVE_TABS")) {
                savedTabs = (ArrayList<String>) ObjectSerializer.deserialize(pref
                        .getString("KEY_SAVE_TABS", ObjectSerializer.serialize(new ArrayList())));
            } else if (pref.contains("KEY_TABS_SECRET")) {
                savedTabs = (ArrayList<String>) ObjectSerializer.deserialize(pref.getString(
                        "KEY_TABS_SECRET", ObjectSerializer.serialize(new ArrayList())));
            } else {
                savedTabs = new ArrayList<>();
            }
        } catch (IOException e) {
            savedTabs = new ArrayList<>();
            AppUtils.reportError();
        }
        return savedTabs;
    }

    /**
     * Writes the new counts into every cached copy of the post, then redraws all fragments.
     */
    private void updatePost(Post needUpdatePost) {
        updatePostInStorage(needUpdatePost);
        refreshFragments();
    }

    /**
     * Copies comment_count, like_count and is_like from the given post into each cached secret and
     * social feed row with the same post id, re-serializing the JSON of each row. Rows whose JSON
     * fails to parse, or parses to null, are skipped and saved back unchanged.
     */
    private void updatePostInStorage(Post needUpdatePost) {
        Gson gson = new Gson();
        FeedMessageCache.initDatabase(this);
        List<SecretFeed> secretPosts = FeedMessageCache
                .getSecretFeedsByPostId(needUpdatePost.id.longValue());
        new StringBuilder("secretPosts size = ").append(secretPosts.size());
        for (SecretFeed feed : secretPosts) {
            String jsonString = feed.getFeedJsonString();
            Post tempPost = null;
            try {
                tempPost = gson.fromJson(jsonString, Post.class);
            } catch (JsonSyntaxException e) {
            }
            if (tempPost == null) {
                continue;
            }
            tempPost.comment_count = needUpdatePost.comment_count;
            tempPost.like_count = needUpdatePost.like_count;
            tempPost.is_like = needUpdatePost.is_like;
            feed.setFeedJsonString(gson.toJson(tempPost));
        }
        // The whole list is saved back, including the rows that were skipped.
        FeedMessageCache.saveSecretFeeds(secretPosts);
        List<SocialFeed> socialPosts = FeedMessageCache
                .getSocialFeedsByPostId(needUpdatePost.id.longValue());
        new StringBuilder("socialPosts size = ").append(socialPosts.size());
        for (SocialFeed feed : socialPosts) {
            String jsonString = feed.getFeedJsonString();
            Post tempPost = null;
            try {
                tempPost = gson.fromJson(jsonString, Post.class);
            } catch (JsonSyntaxException e) {
            }
            if (tempPost == null) {
                continue;
            }
            tempPost.comment_count = needUpdatePost.comment_count;
            tempPost.like_count = needUpdatePost.like_count;
            tempPost.is_like = needUpdatePost.is_like;
            feed.setFeedJsonString(gson.toJson(tempPost));
        }
        FeedMessageCache.saveSocialFeeds(socialPosts);
    }

    /**
     * Refresh the fragment of the view pager
     */
    private void refreshFragments() {
        int fragLen;
        if (fragments != null && (fragLen = fragments.size()) > 0) {
            for (int i = 0; i < fragLen; i++) {
                PostListFragment fragment = fragments.get(i);
                // Each fragment rebuilds its list from its adapter; null entries in the list are
                // skipped.
                if (fragment != null) {
                    fragment.refreshAdapter();
                }
            }
        }
    }

    /**
     * Adapter over a fixed list of fragments created in advance; getItem returns the same instance
     * for a position instead of creating a new one.
     */
    final class TabPagerAdapter extends FragmentStatePagerAdapter {
        private List<PostListFragment> fragments;

        private List<String> titles;

        public TabPagerAdapter(FragmentManager fm,
                                   List<PostListFragment> fragments,
                                   List<String> titles) {
            super(fm);
            // Before the new adapter takes over, it removes in one transaction any
            // PostListFragments still held by the fragment manager from an earlier adapter or a
            // restored state. An IllegalStateException from commit, for example after the state
            // has been saved, is ignored.
            List<Fragment> existingFragments = fm.getFragments();
            if (existingFragments != null) {
                try {
                    FragmentTransaction ft = fm.beginTransaction();
                    for (Fragment frag : existingFragments) {
                        if (frag != null) {
                            if (frag instanceof PostListFragment)
                                ft.remove(frag);
                        }
                    }
                    ft.commit();
                } catch (IllegalStateException e) {
                }
            }
            this.fragments = fragments;
            this.titles = titles;
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        @Override
        public int getItemPosition(Object object) {
            // Fragments no longer in this adapter's list get POSITION_NONE; listed ones keep the
            // position from super.
            if (!fragments.contains(object)) {
                return POSITION_NONE;
            } else {
                return super.getItemPosition(object);
            }
        }

        /**
         * Returning null stops FragmentStatePagerAdapter from saving page states, so nothing is
         * restored into the freshly built fragments.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }

    }

    /**
     * super.onClick runs first for every view; the switch then handles this screen's buttons, and
     * unknown ids do nothing here.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btnNewPost: {
                Intent intent = new Intent(this, NewPostActivity.class);
                // The isViewingSecret extra is true exactly when the secret tab strip is visible.
                intent.putExtra("isViewingSecret", secretTabLayout.getVisibility() == View.VISIBLE);
                startActivity(intent);
                break;
            }
            case R.id.btnScrollTop: {
                showBar();
                hideScrollTopButton();
                // FlagHolder carries true in secret mode, and also when the secret button is
                // missing.
                EventBus.getDefault().post(new FlagHolder(secretButton == null || secretButton.isSelected()));
                break;
            }
            case R.id.btnNotification: {
                Intent intent = new Intent(this, NotificationActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.btnSearch: {
                Intent intent = new Intent(this, SearchActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.btnProfile: {
                startActivity(new Intent(this, ProfileActivity.class));
                break;
            }
            case R.id.btnReturn: {
                handleBackPress();
                break;
            }
            case R.id.btnInbox: {
                // With a stored uid the inbox opens at once; otherwise the user info is fetched
                // first and the uid is saved before the inbox opens.
                if (AppUtils.getUid(this) != null) {
                    startActivity(new Intent(this, PMHomeActivity.class));
                } else {
                    // no stored user id, fetch the user info first
                    SchoolmatesApi.fetchUserInfo(this, new ProfileListener() {
                        @Override
                        public void onProfileLoaded(UserInfo userInfo) {
                            // update stored ID for future usages
                            AppUtils.saveUid(MainActivity.this, userInfo.uid.longValue());
                            // open the inbox
                            startActivity(new Intent(MainActivity.this, PMHomeActivity.class));
                        }

                        @Override
                        public void onFail() {
                            AppUtils.showToast(MainActivity.this,
                                    getString(R.string.warn_cannot_get_user_info));
                        }
                    });
                }
                break;
            }
        }
    }

    /**
     * When the superclass does not consume the back press, the task moves to the background
     * instead of finishing this activity.
     */
    @Override
    public void onBackPressed() {
        if (!handleBackPress()) {
            moveTaskToBack(true);
        }
    }

    /**
     * Sets up the work for this visible period: a notification count request at most every 30
     * minutes, school and tab refreshes, a cleanup once 24 hours have passed, a conversation fetch
     * after 3 s, the inbox icon, the new-post timer and an ad refresh.
     */
    @Override
    public void onResume() {
        super.onResume();
        MyApplication.applyTimeZoneShift(); // apply timezone
        DateFormats.applyTimeZones();

        // prefs is null for a logged-out user, which skips the notification, school and tab
        // refreshes below.
        final SharedPreferences prefs = AppUtils.isLoggedIn(this, false) ? PreferenceManager.getDefaultSharedPreferences(this) : null;
        if (prefs != null) {
            // 1800000 ms is 30 minutes since the last recorded notification check; with no record,
            // the default 0 always passes.
            if ((System.currentTimeMillis() - prefs.getLong("KEY_TIME_FOR_UPDATE_NOTIFICATION", 0))
                    > 1800000L) {
                final IdCallback countCallback = new IdCallback() {
                    @Override
                    public void onIdSelected(Long count) {
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                        SharedPreferences.Editor editor = prefs.edit();
                        // The time is recorded inside the callback, not when the request is sent.
                        editor.putLong("KEY_TIME_FOR_UPDATE_NOTIFICATION", System.currentTimeMillis());
                        editor.commit();
                        updateNotificationIcon(count);
                    }
                };
                HttpRequestTask httpRequestTask = new HttpRequestTask(this, false, null);
                httpRequestTask.listener = new NotificationIdResponseListener(countCallback);
                httpRequestTask.start(
                        new RpcRequest("page_notifications")
                                .addToArgs(1)
                                .addToArgs(1));
            }
            if (AppUtils.shouldRefreshSchools(this)) {
                FeedMessageCache.refreshSchools(this, false);
            }

            SharedPreferences tabSP = PreferenceManager.getDefaultSharedPreferences(this);
            // Tabs are fetched again once an hour (3600000 ms) has passed since the last
            // successful fetch, and only after the first fetch has answered.
            if (tabsFetched && (System.currentTimeMillis() - tabSP.getLong("KEY_TIME_FOR_UPDATE_TAB", 0))
                    > 3600000L) {
                loadTabs();
            }
        }

        boolean isHitCheckExpireInterval = false;
        if (this != null) {
            final SharedPreferences prefs2 = PreferenceManager.getDefaultSharedPreferences(this);
            // check if hit the check time interval (24 hours)
            isHitCheckExpireInterval = (System.currentTimeMillis() - prefs2.getLong(
                    "KEY_CHECK_EXPIRE_INFORMATION", 0)) > 86400000L;
        }
        // The cleanup runs once, 60 s later, on the timer thread. The check time is written before
        // the cache is cleaned.
        if (isHitCheckExpireInterval) {
            expireCheckTimer = new Timer();
            expireCheckTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Context context = getApplicationContext();
                    if (context != null) {
                        // update the last checking time
                        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putLong("KEY_CHECK_EXPIRE_INFORMATION", System.currentTimeMillis());
                        editor.commit();
                    }
                    // remove expired feed messages
                    FeedMessageCache.cleanExpiredCache();
                }
            }, 60000L);
        }

        long conversationFetchDelay = 3000L;
        // conversationFetchPending is true while a fetch runs, until onConversationsFetched or
        // onConversationsFetchFailed. No conversation fetch is scheduled during that time.
        if (!conversationFetchPending) {
            // Cancelling the earlier timer means quick pause and resume cycles still schedule only
            // one pending fetch.
            if (conversationFetchTimer != null) {
                conversationFetchTimer.cancel();
            }
            conversationFetchTimer = new Timer();
            conversationFetchTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    conversationFetchPending = true;
                    SchoolmatesApi.fetchUserConversations(MainActivity.this, MainActivity.this);
                }
            }, conversationFetchDelay);
        }

        // Update inbox icon
        if (inboxButton != null) {
            if (FeedMessageCache.hasUnreadMessageGroups(AppUtils.getUid(this))) {
                inboxButton.setImageResource(R.drawable.ic_inbox_unread);
            } else {
                inboxButton.setImageResource(R.drawable.ic_inbox_empty);
            }
        }

        final SharedPreferences newPostPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        // elapsed is the time since the last new-post check, and delay is what remains of the
        // 30-minute period, never below 0. With elapsed at 20 minutes the delay is 10 minutes.
        long elapsed = System.currentTimeMillis() - newPostPrefs.getLong("KEY_TIME_FOR_CHECK_NEW_POST", 0);

        long delay = elapsed < 1800000L ?
                (1800000L - elapsed) : 0;

        // On the first resume any delay under 3 s becomes 3 s, so after a long gap the first check
        // runs 3 s later. On later resumes it runs at once.
        long firstDelay = isFirstResume && delay < 3000L ?
                3000L : delay;


        // A new timer is created on every resume, and onPause cancels it.
        newPostTimer = new Timer();
        TimerTask refreshTask = new TimerTask() {
            @Override
            public void run() {
                // The task skips its work once the activity is finishing, although the timer keeps
                // firing until it is cancelled.
                if (isFinishing()) {
                    return;
                }
                // Checks the secret type first and then social, each with its own request and
                // listener.
                boolean[] secretStates = new boolean[]{true, false};
                for (int i = 0, iLen = secretStates.length; i < iLen; i++) {
                    // check for new posts of each post type
                    final boolean isSecret = secretStates[i];
                    // The newest cached feed id for this type; when nothing is cached, no request
                    // is sent for it.
                    final Long lastId = FeedMessageCache.findLastFeedId(isSecret);
                    HttpRequestTask httpRequestTask = new HttpRequestTask(
                            MainActivity.this, false, null);
                    httpRequestTask.listener = new ResponseListener() {
                        @Override
                        public void onResponse(HttpResponse response,
                                               JSONObject root) {
                            if (!isFinishing()) {
                                // A reply counts only when it has a root with result true; the
                                // indicator further needs a non-empty body and a cached last id.
                                boolean valid = response != null
                                        && root != null;
                                if (valid) {
                                    valid = root
                                            .optBoolean("result");
                                }
                                if (valid) {
                                    JSONArray postArray = root
                                            .optJSONArray("body");
                                    if (postArray != null
                                            && lastId != null
                                            && postArray.length() > 0) {
                                        // lastCheckedFeedIds holds the last feed id checked for each
                                        // post type, keyed by the secret flag. An indicator is
                                        // only raised when the cached last id has changed since
                                        // the previous check.
                                        Long lastCheckId = lastCheckedFeedIds
                                                .get(isSecret);
                                        if (lastCheckId == null
                                                || !lastCheckId
                                                .equals(lastId)) {
                                            // remember the last
                                            // checked feed id
                                            lastCheckedFeedIds.put(
                                                    isSecret,
                                                    lastId);
                                            // The indicator also needs more than a minute (60000
                                            // ms) since the check time stored under
                                            // KEY_TIME_FOR_CHECK_NEW_POST_SECRET or _SOCIAL; with
                                            // no stored value the default 0 always passes.
                                            long last = System
                                                    .currentTimeMillis()
                                                    - PreferenceManager.getDefaultSharedPreferences(MainActivity.this)
                                                    .getLong("KEY_TIME_FOR_CHECK_NEW_POST_"
                                                                                 + (isSecret ? "SECRET" : "SOCIAL"), 0);

                                            if (last > 60000L) {
                                                // show the new post
                                                // indicators
                                                runOnUiThread(
                                                        new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                if (fragments != null) {
                                                                    // update each fragment with a new message reminder
                                                                    for (PostListFragment frag :
                                                                            fragments) {
                                                                        if (frag != null && frag.secret == isSecret) {
                                                                            if (frag.newFeedMode &&
                                                                                    frag.secret == isSecret)
                                                                                frag.setNewPostIndicator(true);
                                                                        }
                                                                    }
                                                                }
                                                                if (isSecret) {
                                                                    setNewSecretPostsVisible(true);
                                                                } else {
                                                                    setNewSocialPostsVisible(true);
                                                                }
                                                            }
                                                        });
                                            }
                                        }
                                    }
                                    // update the last
                                    // checking time
                                    SharedPreferences.Editor editor = newPostPrefs.edit();
                                    // Recorded on every valid reply, even without new posts, and
                                    // shared by both types, so the next resume waits out the rest
                                    // of the 30 minutes.
                                    editor.putLong("KEY_TIME_FOR_CHECK_NEW_POST", System.currentTimeMillis());
                                    editor.commit();
                                }
                            }
                        }
                    };
                    // The listener is built even when lastId is null, but the request only starts
                    // with an id, sent as the first argument followed by 1.
                    if (lastId != null) {
                        httpRequestTask
                                .start(new RpcRequest(
                                        "offset_feed",
                                        new PostTypeInfo(
                                                PostTypeUtils
                                                        .postTypeName(isSecret)))
                                        .addToArgs(lastId)
                                        .addToArgs(1));
                    }
                }
            }
        };
        // First run after firstDelay, then every 30 minutes at a fixed rate until onPause cancels
        // the timer.
        newPostTimer.scheduleAtFixedRate(refreshTask, firstDelay,
                1800000L);
        isFirstResume = false;
        // Each resume refreshes the banner for the page currently shown.
        scheduleAdsRefresh(null);
    }

    /**
     * Cancels the conversation, new-post and ad-poll timers and pauses the banner before calling
     * super; the expiry timer keeps running.
     */
    @Override
    public void onPause() {
        if (conversationFetchTimer != null) {
            conversationFetchTimer.cancel();
            conversationFetchTimer = null;
        }
        if (newPostTimer != null) {
            newPostTimer.cancel();
        }
        AdsListAdapter.pauseAds(topAdView);
        if (tabPollTimer != null) {
            tabPollTimer.cancel();
            tabPollTimer = null;
        }
        hideScrollTopButton();
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Unregister from EventBus
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Updates the cached copies of a changed post
     *
     * @param event the post and its source
     */
    public void onEvent(PostPosition event) {
        Post post = event.post;
        if (post != null) {
            // while media is preparing or playing, the list refresh is deferred
            if (event.source == 1 && (audioPlayer.preparing || audioPlayer.isPlaying())) {
                // Only storage is updated and the like state cached here; the lists are redrawn
                // once refresh() is called, which clears pendingRefresh.
                updatePostInStorage(post);
                PostTypeUtils.cacheLikeState(post);
                pendingRefresh = true;
            } else {
                updatePost(post);
            }
        }
    }

    /**
     * Restarts this activity
     *
     * @param e the {@link Stub} event to capture
     */
    public void onEventMainThread(Stub e) {
        // Reuses the launching intent, so the new instance gets the same action and extras.
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }

    public void onEvent(Vacant event) {
        finish();
    }

    /**
     * Copies the edited text, images, media, tags and both times from the event's post into every
     * cached copy with the same id. The secret or social table is chosen by
     * PostTypeUtils.isAnonymous, and all fragments are refreshed afterwards. Unlike the
     * PostPosition handler, this one runs on the posting thread and never defers during playback.
     */
    public void onEvent(PostHolder event) {
        Post post = event.post;
        Gson gson = new Gson();

        FeedMessageCache.initDatabase(this);
        if (PostTypeUtils.isAnonymous(post.post_type)) {
            List<SecretFeed> feeds = FeedMessageCache.getSecretFeedsByPostId(post.id.longValue());
            for (SecretFeed feed : feeds) {
                // A row with malformed JSON keeps its old content and is still saved back as it
                // was.
                try {
                    Post postHolder = gson.fromJson(feed.getFeedJsonString(), Post.class);
                    postHolder.text = post.text;
                    postHolder.img_list = post.img_list;
                    postHolder.media_list = post.media_list;
                    postHolder.tag_list = post.tag_list;
                    postHolder.update_time = post.update_time;
                    postHolder.create_time = post.create_time;

                    feed.setFeedJsonString(gson.toJson(postHolder));
                } catch (JsonSyntaxException e) {
                }
            }
            FeedMessageCache.saveSecretFeeds(feeds);
        } else {
            List<SocialFeed> feeds = FeedMessageCache.getSocialFeedsByPostId(post.id.longValue());
            for (SocialFeed feed : feeds) {
                try {
                    Post postHolder = gson.fromJson(feed.getFeedJsonString(), Post.class);
                    postHolder.text = post.text;
                    postHolder.img_list = post.img_list;
                    postHolder.media_list = post.media_list;
                    postHolder.tag_list = post.tag_list;
                    postHolder.update_time = post.update_time;
                    postHolder.create_time = post.create_time;

                    feed.setFeedJsonString(gson.toJson(postHolder));
                } catch (JsonSyntaxException e) {
                }
            }
            FeedMessageCache.saveSocialFeeds(feeds);
        }
        refreshFragments();
    }

    public void onEventMainThread(BoxedTotal event) {
        // The boxed count is converted to a Long and passed to the same icon update used after the
        // notification request in onResume.
        updateNotificationIcon(Long.valueOf(event.count.longValue()));
    }

    /**
     * A null count leaves the icon unchanged. A count of 0 shows the empty icon, and any other
     * value, negative ones included, shows the badge icon.
     */
    private void updateNotificationIcon(Long value) {
        if (value != null) {
            if (value == 0) {
                ((ImageButton) findViewById(R.id.btnNotification)).setImageResource(R.drawable.ic_no_notification);
            } else {
                ((ImageButton) findViewById(R.id.btnNotification)).setImageResource(R.drawable.ic_has_notification);
            }
        }
    }

    /**
     * Hides only when not already hiding and not already at minus the bar height; animateBar then
     * snaps the target to fully hidden.
     */
    @Override
    public void hideHeader() {
        // hide bar
        if (barLayout != null && !isHiding && ((RelativeLayout.LayoutParams) barLayout
                .getLayoutParams()).topMargin != -getHeaderHeight()) {
            isHiding = true;
            animateBar(-getHeaderHeight());
        }
    }

    @Override
    public void showHeader() {
        showBar();
    }

    /**
     * Shows only when not already showing and not already at margin 0, so repeated calls while the
     * animation runs do not restart it.
     */
    public void showBar() {
        // show bar
        if (barLayout != null && !isShowing && ((RelativeLayout.LayoutParams) barLayout
                .getLayoutParams()).topMargin != 0) {
            isShowing = true;
            animateBar(0);
        }
    }

    /**
     * Returns 0 before layout or when the bar is missing; then both hide and show target margin 0,
     * so nothing moves.
     */
    @Override
    public int getHeaderHeight() {
        return barLayout != null ? barLayout.getHeight() : 0;
    }

    /**
     * Animate header showing by adjusting it's top margin
     *
     * @param topMargin requested margin, snapped to fully hidden or fully shown
     */
    private void animateBar(final int topMargin) {
        // A running animation is cancelled so the new one starts from the current margin.
        // Cancelling notifies the listener below, which clears both isHiding and isShowing.
        if (barAnimation != null && !barAnimation.hasEnded()) {
            barAnimation.cancel();
        }
        if (barLayout != null) {
            final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) barLayout
                    .getLayoutParams();
            // Snaps to one of two ends. With height 120 the threshold is -60, so a request of -120
            // gives -120 and any value from -60 upward gives 0.
            final int finalMargin = topMargin < -getHeaderHeight() / 2 ? -getHeaderHeight() : 0;
            final int initMargin = lp.topMargin;
            final int diffMargin = finalMargin - initMargin;
            barLayout.setLayoutParams(lp);
            barAnimation = new Animation() {
                @Override
                protected void applyTransformation(float percent,
                                                   Transformation transformation) {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) barLayout
                            .getLayoutParams();
                    // percent runs from 0 to 1, so the margin moves linearly from initMargin to
                    // finalMargin; going from 0 to -120, it is -60 at 0.5.
                    layoutParams.topMargin = initMargin + (int) (diffMargin * percent);
                    new StringBuilder("animateMargin - layoutParams.topMargin = ")
                            .append(layoutParams.topMargin);
                    barLayout.setLayoutParams(layoutParams);
                }

            };
            barAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Both flags are cleared when the animation ends or is cancelled, so the next
                    // hide or show can start.
                    isHiding = false;
                    isShowing = false;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            // The slide lasts 200 ms.
            barAnimation.setDuration(200);
            barLayout.startAnimation(barAnimation);
        }
    }

    @Override
    public boolean isNewPostIndicatorShown(boolean secret) {
        // reports whether the new post indicator of the given type is shown
        if (secret) {
            if (newSecretView != null) {
                return newSecretView.getVisibility() == View.VISIBLE;
            }
        } else if (newSocialView != null) {
            return newSocialView.getVisibility() == View.VISIBLE;
        }
        return false;
    }

    @Override
    public void setNewSecretPostsVisible(boolean visible) {
        if (newSecretView != null) {
            newSecretView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void setNewSocialPostsVisible(boolean visible) {
        if (newSocialView != null) {
            newSocialView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public AudioPlayer getAudioPlayer() {
        return audioPlayer;
    }

    @Override
    public ViewPager getViewPager() {
        return mainPager;
    }

    /**
     * Runs the refresh deferred by onEvent(PostPosition), at most once per deferral; with nothing
     * pending it does nothing.
     */
    @Override
    public void refresh() {
        if (pendingRefresh) {
            refreshFragments();
            pendingRefresh = false;
        }
    }

    @Override
    public void onConversationsFetched(ArrayList<Conversation> selectedConversations) {
        // store the received conversations for the current user
        Long userId = AppUtils.getUid(MainActivity.this);
        // Nothing is saved for a null or empty selection or when no user id is stored. The popup
        // fetch resumes either way.
        if (selectedConversations != null && userId != null && !selectedConversations.isEmpty()) {
            FeedMessageCache.saveMessageGroups(selectedConversations, userId.longValue());
        }
        // Cleared whether or not anything was saved, so the next onResume can schedule a fetch
        // again.
        conversationFetchPending = false;
    }

    @Override
    public void onConversationsFetchFailed() {
        conversationFetchPending = false;
    }

    @Override
    public void showScrollTopButton() {
        if (scrollTopButton != null) {
            scrollTopButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideScrollTopButton() {
        if (scrollTopButton != null) {
            if (scrollTopButton.getVisibility() != View.GONE) {
                scrollTopButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean isPagerScrolling() {
        return isScrolling;
    }

    /**
     * Any BoxedOffset event marks the inbox as unread; the empty icon returns only when onResume
     * finds no unread groups.
     */
    public void onEventMainThread(BoxedOffset event) {
        if (inboxButton != null) {
            inboxButton.setImageResource(R.drawable.ic_inbox_unread);
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results are handled. For request code 6001, the data is passed with the
        // inherited topView and bottomView to ImagePicker.
        if(resultCode == RESULT_OK){
            switch (requestCode) {
                case 6001:
                    ImagePicker.addCommentImageWithCounter(this, requestCode, data, topView, bottomView, null);
                    break;
            }
        }
    }

    /**
     * Re-runs the ad refresh for the pager's current page.
     */
    public void onEvent(Sentinel sentinel) {
        scheduleAdsRefresh(null);
    }

    /**
     * Polls every 750 ms, starting after 200 ms, until the chosen page's fragment has a tab and
     * its ads are shown, or until the activity is finishing. A null position means the pager's
     * current item, and starting a new poll cancels the previous one.
     */
    private void scheduleAdsRefresh(final Integer position) {
        if (tabPollTimer != null) {
            tabPollTimer.cancel();
        }
        final Timer pollTimer = new Timer();
        // The field is set before scheduling, so runnables from this poll can tell whether it is
        // still the current one.
        tabPollTimer = pollTimer;
        pollTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Timer threads must not touch views, so each tick posts the work to the main
                // looper.
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A runnable queued by an earlier poll does nothing once a newer poll has replaced it.
                            if (tabPollTimer != pollTimer) {
                                return;
                            }
                            boolean succ = false;
                            if (isFinishing()) {
                                succ = true;
                            } else {
                                // An index beyond the fragment list, such as a stale position
                                // after a rebuild with fewer tabs, leaves succ false and the poll
                                // keeps retrying.
                                int curItem = position != null ? position.intValue() : mainPager.getCurrentItem();
                                if (fragments != null && curItem < fragments.size()) {
                                    PostListFragment fragment = fragments.get(curItem);
                                    if (fragment != null && fragment.tab != null) {
                                        // Update the ad
                                        new StringBuilder("resumeAdsJob: ").append(fragment.tab);
                                        // Secret fragments pass their tab name and the secret ad
                                        // unit; social fragments pass null and the social unit.
                                        AdsListAdapter.showAds(MainActivity.this, topAdView,
                                                fragment.secret ? fragment.tab : null,
                                                fragment.secret ? AdsManager.adUnitSecret : AdsManager.adUnitSocial,
                                                fragment);
                                        succ = true;
                                    }
                                }
                            }
                            // The identity check above guarantees tabPollTimer is this poll's
                            // timer, so only this poll is stopped.
                            if (succ && tabPollTimer != null) {
                                tabPollTimer.cancel();
                            }
                        }
                    });
                }
            }
        }, 200, 750L);
    }

}
