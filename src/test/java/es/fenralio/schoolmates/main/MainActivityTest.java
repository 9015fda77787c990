/*
 * Exercises MainActivity against the harness server as a freshly signed-in user. setUp resets
 * process statics, signs in and reads the user's uid. launch goes through SplashActivity so the
 * main screen gets the exact Intent the launcher starts. Tests drive clicks and count the RPCs
 * this user sent with sent(), which filters the server's received log by function, uid, post_type
 * and the ending of the args JSON. Every controller passed through open is kept in opened and
 * driven to destroy after the test; settle advances the looper while drawing the window so pager
 * scrolls and animations finish.
 */
package es.fenralio.schoolmates.main;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import org.apache.pig.impl.util.ObjectSerializer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.greenrobot.event.EventBus;
import es.fenralio.R;
import es.fenralio.gcm.MyGcmListenerService;
import es.fenralio.gcm.RegistrationIntentService;
import es.fenralio.schoolmates.FeedMessageCache;
import es.fenralio.schoolmates.Harness;
import es.fenralio.schoolmates.main.notification.NotificationActivity;
import es.fenralio.schoolmates.main.post.NewPostActivity;
import es.fenralio.schoolmates.main.profile.ProfileActivity;
import es.fenralio.schoolmates.main.search.SearchActivity;
import es.fenralio.schoolmates.pm.view.PMHomeActivity;
import es.fenralio.schoolmates.start.SplashActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home screen: tabs, sides, the new-post check, publishing, unread badges and the buttons. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;
    private String token;
    private long uid;
    private final List<ActivityController<?>> opened = new ArrayList<>();

    /**
     * Statics outlive a Robolectric test, unlike an app process: the feed cache opens this test's
     * own database, and screens that earlier tests left open get no more events.
     */
    public static void freshProcess() throws ReflectiveOperationException {
        FeedMessageCache.daoSession = null;
        // EventBus keeps its default bus in a private static field. Nulling it by reflection makes
        // the next getDefault call build a new bus with no subscribers.
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
    }

    @Before
    public void setUp() throws Exception {
        freshProcess();
        Harness.server();
        app = RuntimeEnvironment.getApplication();
        // nanoTime in the address gives each test its own account, so posts and calls left by
        // earlier tests never match this uid.
        token = Harness.signIn(app, "main" + System.nanoTime() + "@school.example");
        // This uid is what sent() compares against the uid of each call the server received.
        uid = Harness.rpc(token, "get_user_info").getAsJsonObject("body").get("uid").getAsLong();
    }

    /** Screens left open would stay subscribed to the EventBus of later tests. */
    @After
    public void tearDown() {
        for (ActivityController<?> c : opened) {
            // Each screen goes through pause, stop and destroy in that order, ending its lifecycle
            // the way Android would.
            c.pause().stop().destroy();
        }
    }

    /** The launcher with a stored token goes to MainActivity; it is started with that Intent. */
    private ActivityController<MainActivity> launch() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Two seconds of main-looper time let any delayed work posted by the splash run before its
        // next started activity is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Building MainActivity from the splash's own Intent keeps its extras as the launcher
        // gives them. open records the controller so tearDown can end it.
        return open(Robolectric.buildActivity(MainActivity.class, next).setup());
    }

    private <T extends ActivityController<?>> T open(T controller) {
        opened.add(controller);
        return controller;
    }

    /** How many times this user sent the RPC (with this post_type and args ending so, when given). */
    private int sent(String function, String postType, String argsEnd) {
        int n = 0;
        for (JsonElement e : Harness.server().received()) {
            JsonObject o = e.getAsJsonObject();
            // Calls without a uid, or with a JSON null uid, are skipped before getAsLong, which
            // cannot read them. kwargs.post_type is only read when postType is given. argsEnd is
            // matched against the args array's JSON text, so ",1]" matches an args array such as
            // [123,1].
            if (o.has("function") && function.equals(o.get("function").getAsString()) && o.has("uid") && !o.get("uid").isJsonNull()
                    && o.get("uid").getAsLong() == uid && (postType == null
                    || postType.equals(o.getAsJsonObject("kwargs").get("post_type").getAsString()))
                    && (argsEnd == null || o.get("args").toString().endsWith(argsEnd))) {
                n++;
            }
        }
        return n;
    }

    /** A second of frames: the pager's scroll and view animations advance as the window is drawn. */
    public static void settle(Activity activity) throws ReflectiveOperationException {
        View decor = activity.getWindow().getDecorView();
        // AttachInfo's mDrawingTime is set to uptimeMillis before each draw, so animations that
        // read it see the clock move. Ten steps of 100 ms make the second.
        Field attachInfo = View.class.getDeclaredField("mAttachInfo");
        attachInfo.setAccessible(true);
        Object info = attachInfo.get(decor);
        Field drawingTime = info.getClass().getDeclaredField("mDrawingTime");
        drawingTime.setAccessible(true);
        // A 1x1 bitmap only gives draw a surface to render into; nothing reads its pixels.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            drawingTime.setLong(info, SystemClock.uptimeMillis());
            decor.draw(canvas);
        }
    }

    private static ListView list(MainActivity main, int page) {
        // The fragments list follows pager order: index 0 is the secret NEW page and index 2 is
        // the social page, as the tests use them.
        return (ListView) main.fragments.get(page).getView().findViewById(R.id.listView);
    }

    /** The message text of a feed list's post row, as the row binds it. */
    private static String rowText(ListView list, int row) {
        // Header rows come first in the adapter, so post row 0 sits at the header count.
        View v = list.getAdapter().getView(list.getHeaderViewsCount() + row, null, list);
        return ((TextView) v.findViewById(R.id.txtMessageContainer)).getText().toString();
    }

    @Test
    public void showsSecretTabsFromServerAndSwitchesSides() throws Exception {
        MainActivity main = launch().get();
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewPagerMain);
        // Three pages: the two secret tabs plus the social page.
        assertTrue(Harness.waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 3, 5000));
        settle(main);
        SmartTabLayout strip = (SmartTabLayout) main.findViewById(R.id.tabSecret);
        assertEquals("NEW", ((TextView) strip.getTabAt(0)).getText().toString());
        assertEquals("HOT", ((TextView) strip.getTabAt(1)).getText().toString());
        // The strip has a tab for each of the three pages, but the third, the social one, is
        // hidden.
        assertEquals(View.GONE, strip.getTabAt(2).getVisibility());
        // The tab titles from the server are stored as a serialized list under KEY_SAVE_TABS,
        // where a later launch without network can find them.
        assertEquals(Arrays.asList("NEW", "HOT"), ObjectSerializer.deserialize(
                PreferenceManager.getDefaultSharedPreferences(app).getString("KEY_SAVE_TABS", "")));
        // The secret NEW page loads the anonymous feed; no ad is served, so the banners stay hidden.
        assertTrue(Harness.waitFor(() -> sent("page_feeds", "anonymous", null) > 0, 5000));
        assertEquals(View.GONE, main.findViewById(R.id.adsTop).getVisibility());

        // Switching to social moves the pager to index 2, hides the strip, deselects the secret
        // button and loads the realname feed.
        main.findViewById(R.id.btnSocial).performClick();
        settle(main);
        assertEquals(2, pager.getCurrentItem());
        assertEquals(View.GONE, strip.getVisibility());
        assertFalse(main.findViewById(R.id.btnSecret).isSelected());
        assertTrue(Harness.waitFor(() -> sent("page_feeds", "realname", null) > 0, 5000));

        main.findViewById(R.id.btnSecret).performClick();
        settle(main);
        assertEquals(0, pager.getCurrentItem());
        assertEquals(View.VISIBLE, strip.getVisibility());
        assertTrue(main.findViewById(R.id.btnSecret).isSelected());
    }

    @Test
    public void newPostCheckShowsIndicatorAndTappingItReloads() {
        String other = Harness.register("poster" + System.nanoTime() + "@school.example");
        // Publishing before launch gives the first load an older post, so the check later has a
        // newer one to find. The uid in the text ties the post to this test.
        Harness.rpc(other, "publish_post", "anonymous", null, "older secret " + uid);
        MainActivity main = launch().get();
        // The first load also stamps the check time of this side; then a minute passes.
        assertTrue(Harness.waitFor(() -> PreferenceManager.getDefaultSharedPreferences(app)
                .getLong("KEY_TIME_FOR_CHECK_NEW_POST_SECRET", 0) > 0, 5000));
        Harness.rpc(other, "publish_post", "anonymous", null, "newer secret " + uid);
        // Zeroing the stamp makes the last check look long past, so the next new-post check runs
        // without waiting.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("KEY_TIME_FOR_CHECK_NEW_POST_SECRET", 0).commit();

        View indicator = main.fragments.get(0).getView().findViewById(R.id.newPostIndicator);
        assertTrue(Harness.waitFor(() -> indicator.getVisibility() == View.VISIBLE, 8000));
        // The check asks for one post after the newest shown, as an offset_feed whose args end
        // with ",1]", and sends that request exactly once.
        assertEquals(1, sent("offset_feed", "anonymous", ",1]"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.newSecret).getVisibility());

        // The count is taken before the click so the wait can see a new page_feeds call beyond it.
        int loads = sent("page_feeds", "anonymous", null);
        indicator.performClick();
        assertTrue(Harness.waitFor(() -> sent("page_feeds", "anonymous", null) > loads
                && rowText(list(main, 0), 0).equals("newer secret " + uid), 5000));
        assertEquals(View.GONE, indicator.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.newSecret).getVisibility());
    }

    @Test
    public void publishingARealNamePostReloadsTheSocialFeed() throws Exception {
        // The earlier post gives the social feed a first row, so the older-posts load has an id to
        // count back from.
        Harness.rpc(token, "publish_post", "realname", "everyone", "an earlier post");
        ActivityController<MainActivity> controller = launch();
        MainActivity main = controller.get();
        assertTrue(Harness.waitFor(() -> main.fragments.size() == 3, 5000));
        main.findViewById(R.id.btnSocial).performClick();
        settle(main);
        // The first page, then the older posts below it.
        assertTrue(Harness.waitFor(() -> sent("page_feeds", "realname", null) == 1
                && sent("offset_feed", "realname", null) > 0, 5000));
        main.findViewById(R.id.btnNewPost).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The default of true means a missing extra would fail here too: the social side must send
        // false explicitly.
        assertFalse(intent.getBooleanExtra("isViewingSecret", true));
        // The main screen is paused and stopped while the new-post screen is in front, then
        // restarted afterwards, as the back stack would do.
        controller.pause().stop();
        NewPostActivity newPost = open(Robolectric.buildActivity(NewPostActivity.class, intent).setup()).get();
        assertTrue(Harness.waitFor(() -> newPost.findViewById(R.id.btnDone).getVisibility() == View.VISIBLE, 5000));
        ((EditText) newPost.findViewById(R.id.txtContent)).setText("hello from the social side");
        newPost.findViewById(R.id.btnDone).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // A second realname page_feeds call shows the main screen reloaded the social feed after
        // publishing, while it was still stopped.
        assertTrue(Harness.waitFor(() -> sent("page_feeds", "realname", null) == 2, 5000));
        controller.restart().resume();
        // A count above headers plus one means at least one post row besides the header and footer
        // rows.
        assertTrue(Harness.waitFor(() -> list(main, 2).getAdapter().getCount() > list(main, 2).getHeaderViewsCount() + 1
                && rowText(list(main, 2), 0).equals("hello from the social side"), 5000));
    }

    @Test
    public void unreadBadgesLightTheirButtons() {
        String other = Harness.register("friend" + System.nanoTime() + "@school.example");
        // The other user's friend request gives this user an unread notification.
        Harness.rpc(other, "add_friend", uid);
        MainActivity main = launch().get();
        ImageButton notification = (ImageButton) main.findViewById(R.id.btnNotification);
        assertTrue(Harness.waitFor(() -> sent("page_notifications", null, null) == 1
                && shadowOf(notification.getDrawable()).getCreatedFromResId() == R.drawable.ic_has_notification, 5000));

        ImageButton inbox = (ImageButton) main.findViewById(R.id.btnInbox);
        // The push registration that the main screen starts gets its token.
        Intent registration;
        // Started services sit in a queue, so the loop discards the ones queued before the
        // registration service.
        while (!(registration = shadowOf(app).getNextStartedService()).getComponent().getClassName()
                .equals(RegistrationIntentService.class.getName())) {
        }
        // Running handleIntent directly performs the registration synchronously on the test
        // thread.
        Robolectric.buildIntentService(RegistrationIntentService.class, registration).create().handleIntent();
        assertEquals(R.drawable.ic_inbox_empty, shadowOf(inbox.getDrawable()).getCreatedFromResId());
        // A private-message push posts the unread inbox event.
        Bundle push = new Bundle();
        push.putString("type", "conversation");
        push.putString("name", "friend");
        // details is itself a JSON string carried inside the push bundle.
        push.putString("details", "{\"subject\":\"room\",\"message\":\"hi\",\"conversation_id\":7}");
        Robolectric.buildService(MyGcmListenerService.class).create().get().onMessageReceived("sender", push);
        // Idling the main looper delivers the posted event to subscribers on the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.ic_inbox_unread, shadowOf(inbox.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void buttonsOpenTheirScreens() {
        MainActivity main = launch().get();
        // The two arrays are parallel: each button pairs with the screen it must start.
        // getNextStartedActivity removes the Intent it returns, so each check sees only its own
        // click.
        int[] buttons = {R.id.btnNotification, R.id.btnInbox, R.id.btnSearch, R.id.btnProfile, R.id.btnNewPost};
        Class<?>[] screens = {NotificationActivity.class, PMHomeActivity.class, SearchActivity.class,
                ProfileActivity.class, NewPostActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
