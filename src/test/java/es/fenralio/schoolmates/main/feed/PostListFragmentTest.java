/*
 * Tests PostListFragment pages inside MainActivity against the harness server, launching
 * MainActivity with a plain Intent and reaching pages through the pager's adapter. Helpers read
 * the fragment's own fields (listView, footerText, headerText and the loading flags), and last()
 * finds the latest matching RPC this user sent. To go offline, OFFLINE is put first among
 * HttpRequestTask's shared client interceptors so requests fail with IOException, and a finally
 * block takes it out again; the client is a static field, so it would otherwise stay in for later
 * tests. Controllers are kept in opened and destroyed after each test.
 */
package es.fenralio.schoolmates.main.feed;

import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.squareup.okhttp.Interceptor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import es.fenralio.R;
import es.fenralio.schoolmates.Harness;
import es.fenralio.schoolmates.main.MainActivity;
import es.fenralio.schoolmates.main.MainActivityTest;
import es.fenralio.schoolmates.network.HttpRequestTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** One feed page inside MainActivity: server pages, older posts, pull to refresh, cache and retry. */
@RunWith(RobolectricTestRunner.class)
public class PostListFragmentTest {
    /**
     * Throwing here makes each request fail as a network error without reaching the server.
     */
    private static final Interceptor OFFLINE = chain -> {
        throw new IOException("no network");
    };
    private Application app;
    private String token;
    private long uid;
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The same static reset as the main screen's tests: a new feed cache session and an empty
        // EventBus.
        MainActivityTest.freshProcess();
        Harness.server();
        app = RuntimeEnvironment.getApplication();
        token = Harness.signIn(app, "feed" + System.nanoTime() + "@school.example");
        uid = Harness.rpc(token, "get_user_info").getAsJsonObject("body").get("uid").getAsLong();
    }

    /** Screens left open would stay subscribed to the EventBus of later tests. */
    @After
    public void tearDown() {
        for (ActivityController<?> c : opened) {
            c.pause().stop().destroy();
        }
    }

    private ActivityController<MainActivity> launch() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class)).setup();
        opened.add(c);
        ViewPager pager = (ViewPager) c.get().findViewById(R.id.viewPagerMain);
        // More than one page means the tabs have been set up, whether from the server or from
        // saved tabs.
        assertTrue(Harness.waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() > 1, 5000));
        return c;
    }

    private static PostListFragment page(MainActivity main, int index) {
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewPagerMain);
        return (PostListFragment) ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(index);
    }

    private static PostListFragment social(MainActivity main) throws ReflectiveOperationException {
        main.findViewById(R.id.btnSocial).performClick();
        MainActivityTest.settle(main);
        // The social page is the pager's last page.
        return page(main, ((ViewPager) main.findViewById(R.id.viewPagerMain)).getAdapter().getCount() - 1);
    }

    private static int rows(PostListFragment f) {
        // Headers and one footer row are subtracted, leaving post rows; for example, 12 posts
        // under one header give 14 - 1 - 1 = 12. The result is -1 while the list view is not yet
        // created.
        return f.listView == null ? -1 : f.listView.getAdapter().getCount() - f.listView.getHeaderViewsCount() - 1;
    }

    private static String rowText(PostListFragment f, int row) {
        View v = f.listView.getAdapter().getView(f.listView.getHeaderViewsCount() + row, null, f.listView);
        return ((TextView) v.findViewById(R.id.txtMessageContainer)).getText().toString();
    }

    /** The last call of this user to the RPC with this post_type, or null. */
    private JsonObject last(String function, String postType) {
        return last(function, postType, o -> true);
    }

    /** The same, among the calls that the filter keeps. */
    private JsonObject last(String function, String postType, Predicate<JsonObject> filter) {
        JsonObject found = null;
        for (JsonElement e : Harness.server().received()) {
            JsonObject o = e.getAsJsonObject();
            // Unlike sent(), postType must be non-null here, and each call checked must carry
            // kwargs.post_type.
            if (o.has("function") && function.equals(o.get("function").getAsString()) && o.has("uid") && !o.get("uid").isJsonNull()
                    && o.get("uid").getAsLong() == uid
                    && postType.equals(o.getAsJsonObject("kwargs").get("post_type").getAsString()) && filter.test(o)) {
                // Later matches overwrite earlier ones, so the last match in received order is
                // returned.
                found = o;
            }
        }
        return found;
    }

    @Test
    public void socialFeedShowsAPageThenOlderPostsUntilNoMore() throws Exception {
        // ids[0] is "post 1", the oldest; ids[11] is "post 12", the newest.
        long[] ids = new long[12];
        for (int i = 0; i < 12; i++) {
            ids[i] = Harness.rpc(token, "publish_post", "realname", "everyone", "post " + (i + 1))
                    .getAsJsonObject("body").get("id").getAsLong();
        }
        String friend = Harness.register("liker" + System.nanoTime() + "@school.example");
        // The like and reply go on the newest post, so its row shows 1 and 1.
        Harness.rpc(friend, "like_post", ids[11]);
        Harness.rpc(friend, "reply_post", ids[11], "realname", "nice");

        PostListFragment f = social(launch().get());
        // A page of ten, then the footer goes on to the older posts, ten before the oldest row shown.
        assertTrue(Harness.waitFor(() -> rows(f) == 12
                && f.footerText.getText().toString().equals(app.getString(R.string.no_more)), 5000));
        // The first page is page 1 of ten, posts 12 down to 3.
        assertEquals("[1,10]", last("page_feeds", "realname").get("args").toString());
        // MainActivity's new-post check ([newest id, 1]) may come at any time: the older page has a negative count.
        assertEquals("[" + ids[0] + ",-10]", last("offset_feed", "realname",
                o -> o.getAsJsonArray("args").get(1).getAsInt() < 0).get("args").toString());
        assertEquals("post 12", rowText(f, 0));
        assertEquals("post 1", rowText(f, 11));
        // The header count is the adapter position of post row 0.
        View first = f.listView.getAdapter().getView(f.listView.getHeaderViewsCount(), null, f.listView);
        assertEquals("1", ((TextView) first.findViewById(R.id.txtLikeCount)).getText().toString());
        assertEquals("1", ((TextView) first.findViewById(R.id.txtCommentCount)).getText().toString());
    }

    @Test
    public void pullingDownReloadsTheFeed() throws Exception {
        Harness.rpc(token, "publish_post", "realname", "everyone", "first");
        PostListFragment f = social(launch().get());
        // A pull while the page's own older-page load is out is cancelled when that load ends: let it settle.
        assertTrue(Harness.waitFor(() -> rows(f) == 1 && f.footerText.getText().toString().equals(app.getString(R.string.no_more))
                && !f.swipeRefresh.isRefreshing() && !f.loadingFlag && !f.loadingMore
                && f.feedTasks.stream().allMatch(task -> task.getStatus() == AsyncTask.Status.FINISHED), 5000));
        // Published only after the feed settled, so only a reload can show it.
        Harness.rpc(token, "publish_post", "realname", "everyone", "second");

        // Pull the list down: the spinner's animation ends in the feed's refresh.
        View swipe = f.swipeRefresh;
        long t = SystemClock.uptimeMillis();
        // Real view animations are a global switch, turned on so the spinner's animation runs and
        // turned off in finally so later tests keep the default.
        ShadowView.setUseRealViewAnimations(true);
        try {
            // The drag goes down at y 10, moves in 40 px steps to 600, and lifts at 700 ms, all
            // timed from t.
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
            for (int y = 40; y <= 600; y += 40) {
                swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
            }
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 100, 600, 0));
            MainActivityTest.settle(f.getActivity());
        } finally {
            ShadowView.setUseRealViewAnimations(false);
        }
        assertTrue(Harness.waitFor(() -> rows(f) == 2 && rowText(f, 0).equals("second"), 5000));
    }

    @Test
    public void offlineShowsSavedTabsAndCachedRowsAndAFailedPageOffersRetry() throws Exception {
        Harness.rpc(token, "publish_post", "realname", "everyone", "kept post");
        // A post by this user, liked by a third account, gives the HOT tab a row to list once
        // retried.
        long hot = Harness.rpc(token, "publish_post", "anonymous", null, "hot " + uid).getAsJsonObject("body").get("id").getAsLong();
        Harness.rpc(Harness.register("fan" + System.nanoTime() + "@school.example"), "like_post", hot);
        ActivityController<MainActivity> online = launch();
        PostListFragment cached = social(online.get());
        assertTrue(Harness.waitFor(() -> rows(cached) == 1, 5000));
        // The online screen is ended here and removed from opened, so tearDown doesn't drive it
        // through destroy a second time.
        online.pause().stop().destroy();
        opened.remove(online);

        // Index 0 places OFFLINE ahead of the client's other interceptors.
        HttpRequestTask.client.interceptors().add(0, OFFLINE);
        try {
            MainActivity main = launch().get();
            // Offline, the three pages come from the saved tabs.
            assertEquals(3, ((ViewPager) main.findViewById(R.id.viewPagerMain)).getAdapter().getCount());
            PostListFragment f = social(main);
            // The row comes from the cache written during the online launch.
            assertTrue(Harness.waitFor(() -> rows(f) == 1 && rowText(f, 0).equals("kept post"), 5000));

            main.findViewById(R.id.btnSecret).performClick();
            ((SmartTabLayout) main.findViewById(R.id.tabSecret)).getTabAt(1).performClick();
            MainActivityTest.settle(main);
            PostListFragment hotPage = page(main, 1);
            assertTrue(Harness.waitFor(() -> hotPage.headerText != null && hotPage.headerText.getVisibility() == View.VISIBLE
                    && hotPage.headerText.getText().toString().equals(app.getString(R.string.retry)), 5000));

            // Removed before the click so the retry reaches the server; removing it again in
            // finally then finds nothing.
            HttpRequestTask.client.interceptors().remove(OFFLINE);
            hotPage.headerText.performClick();
            assertTrue(Harness.waitFor(() -> last("page_public_posts", "anonymous") != null
                    && hotPage.headerText.getVisibility() == View.GONE && rows(hotPage) > 0, 5000));
            // The request asks for the HOT tab, the one clicked.
            assertEquals("HOT", last("page_public_posts", "anonymous").getAsJsonObject("kwargs").get("tab").getAsString());
        } finally {
            HttpRequestTask.client.interceptors().remove(OFFLINE);
        }
    }

    @Test
    public void aFailedReloadOverCachedRowsOffersRetry() throws Exception {
        Harness.rpc(token, "publish_post", "realname", "everyone", "kept post");
        ActivityController<MainActivity> online = launch();
        PostListFragment cached = social(online.get());
        assertTrue(Harness.waitFor(() -> rows(cached) == 1, 5000));
        online.pause().stop().destroy();
        opened.remove(online);

        HttpRequestTask.client.interceptors().add(0, OFFLINE);
        try {
            MainActivity main = launch().get();
            // The secret NEW page fails first and stamps the grab time that the social NEW page
            // shares. Four hours later, the social page reloads from the top instead of going on
            // from the cache.
            PostListFragment secretNew = page(main, 0);
            // This wait ensures the secret page's failed load, and the stamp it writes, come
            // before the stamp is zeroed.
            assertTrue(Harness.waitFor(() -> secretNew.firstDone && !secretNew.loadingFlag, 5000));
            PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("KEY_TIME_FOR_GRAB_NEW_POST_NEW", 0L).commit();
            PostListFragment f = social(main);
            assertTrue(Harness.waitFor(() -> f.firstDone && !f.loadingFlag, 5000));
            // The cached row stays in place while the header offers a retry.
            assertEquals(1, rows(f));
            assertEquals(View.VISIBLE, f.headerText.getVisibility());
            assertEquals(app.getString(R.string.retry), f.headerText.getText().toString());
        } finally {
            HttpRequestTask.client.interceptors().remove(OFFLINE);
        }
    }
}
