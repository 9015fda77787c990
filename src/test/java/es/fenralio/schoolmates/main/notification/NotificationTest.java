/*
 * Robolectric tests drive NotificationActivity against the Harness server. Each test first makes
 * notifications or friend requests through RPC calls by a second registered user, then opens the
 * screen and checks both its views and the RPC calls it sent. open() records how many calls the
 * server had received by then, so calls() filters out the setup calls. list() switches the pager
 * to a tab and waits until that tab's ListView has the expected rows plus its footer. The last
 * test holds the first friend-request page in an OkHttp interceptor, so a pull to refresh overlaps
 * the first load.
 */
package es.fenralio.schoolmates.main.notification;

import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.squareup.okhttp.Interceptor;

import de.greenrobot.event.EventBus;

import okio.Buffer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import es.fenralio.R;
import es.fenralio.schoolmates.Harness;
import es.fenralio.schoolmates.main.post.PostPlusCommentActivity;
import es.fenralio.schoolmates.main.profile.ProfileActivity;
import es.fenralio.schoolmates.main.profile.UserInfo;
import es.fenralio.schoolmates.model2.BoxedTotal;
import es.fenralio.schoolmates.network.HttpRequestTask;
import es.fenralio.schoolmates.pm.view.PMChatRoomActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The notification screen (the home screen's notification button: no extras) and its two tabs. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    /** The home screen's unread badge. */
    public static class Badge {
        /**
         * Volatile because a BoxedTotal may be delivered on a thread other than the test thread
         * that polls this field. It stays null until the first event arrives.
         */
        public volatile Long total;

        /**
         * Once a Badge is registered, EventBus calls this subscriber method for each posted
         * BoxedTotal, following the onEvent naming that this EventBus uses.
         */
        public void onEvent(BoxedTotal event) {
            total = event.count;
        }
    }

    private Application app;
    private String me;
    private long myUid;
    private String other;
    /**
     * Index into the server's received-call list at which the screen under test opened. It is set
     * by open() and set again before the pull to refresh.
     */
    private int start;

    @Before
    public void setUp() {
        Harness.server();
        app = RuntimeEnvironment.getApplication();
        // The nanoTime suffix gives each test a new user, so notifications from earlier tests
        // never reach this one.
        me = Harness.signIn(app, "me" + System.nanoTime() + "@school.example");
        myUid = uid(me);
        other = Harness.register("pal" + System.nanoTime() + "@school.example");
    }

    private static long uid(String token) {
        // Called with only a token, the uid read from get_user_info is the one that other users'
        // notifications and requests carry for that user.
        return Harness.rpc(token, "get_user_info").getAsJsonObject("body").get("uid").getAsLong();
    }

    /** The arguments of each call of the function since the screen opened. */
    private String calls(String function) {
        StringBuilder out = new StringBuilder();
        // Joins the args arrays with nothing between them, so two calls [1,10] and [2,10] give
        // "[1,10][2,10]". This is why the paged checks use startsWith.
        List<JsonObject> all = Harness.server().received();
        all.subList(start, all.size()).stream().filter(o -> function.equals(o.get("function").getAsString()))
                .forEach(o -> out.append(o.get("args")));
        return out.toString();
    }

    private JsonArray notifications() {
        // Asks for page 1 with 10 per page. The notification array is the first element of the
        // body array.
        return Harness.rpc(me, "page_notifications", 1, 10).getAsJsonArray("body").get(0).getAsJsonArray();
    }

    private NotificationActivity open() {
        // Taken before the activity is built, so the calls sent while the screen starts up are
        // counted.
        start = Harness.server().received().size();
        return Robolectric.buildActivity(NotificationActivity.class).setup().get();
    }

    /** Shows a tab and waits until its list holds that many rows (plus the footer). */
    private static ListView list(NotificationActivity activity, int tab, int rows) {
        activity.pager.setCurrentItem(tab);
        // A one-element array, because the lambda cannot assign a local variable.
        ListView[] list = new ListView[1];
        assertTrue(Harness.waitFor(() -> {
            View page = activity.getSupportFragmentManager().getFragments().get(tab).getView();
            // Tab 0's fragment holds its list under R.id.item_list and tab 1's under
            // R.id.listView. The page stays null until the fragment has created its view.
            list[0] = page == null ? null : (ListView) page.findViewById(tab == 0 ? R.id.item_list : R.id.listView);
            // The adapter also counts the footer row, so two rows means a count of 3.
            return list[0] != null && list[0].getAdapter().getCount() == rows + 1;
        }, 5000));
        return list[0];
    }

    private static View row(ListView list, int position) {
        // A null convertView makes the adapter build a new row for that position rather than
        // return the on-screen child. Its click listeners still run.
        return list.getAdapter().getView(position, null, list);
    }

    private static Intent started(NotificationActivity activity, Class<?> screen) {
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so successive calls see successive
        // launches.
        assertTrue(Harness.waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null, 5000));
        assertEquals(screen.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    @Test
    public void listIsMarkedViewedResetsTheBadgeAndRefreshes() throws Exception {
        // A follow and a friend request from the other user give two notifications.
        Harness.rpc(other, "follow_user", myUid);
        Harness.rpc(other, "add_friend", myUid);
        Badge badge = new Badge();
        // Registered before the screen opens, so the total posted while the list loads is caught.
        EventBus.getDefault().register(badge);
        try {
            NotificationActivity activity = open();
            ListView list = list(activity, 0, 2);
            assertTrue(Harness.waitFor(() -> badge.total != null, 5000));
            assertEquals(0L, badge.total.longValue());
            assertTrue(calls("page_notifications").startsWith("[1,10]"));
            String newest = notifications().get(0).getAsJsonObject().get("nid").getAsString();
            // Only one update call goes out, carrying the newest notification's nid. The next
            // check shows the older notification is viewed on the server as well.
            assertEquals("[\"" + newest + "\",\"viewed\"]", calls("update_notification_status"));
            assertEquals("viewed", notifications().get(1).getAsJsonObject().get("status").getAsString());
            // The row's message starts with "pal", as the other user's address does.
            assertTrue(((TextView) row(list, 0).findViewById(R.id.txtMessage)).getText().toString().startsWith("pal"));

            // Once the list has ended, a pull to refresh empties it and it reloads from page 1.
            TextView footer = ((NotificationFragment) activity.getSupportFragmentManager().getFragments().get(0)).loadMoreView;
            // The footer reads no_more once the last page has loaded. The refresh is only tested
            // after that point.
            assertTrue(Harness.waitFor(() -> app.getString(R.string.no_more).equals(footer.getText().toString()), 5000));
            // Unfollowing and then following again adds a third notification for the reload to
            // show.
            Harness.rpc(other, "unfollow_user", myUid);
            Harness.rpc(other, "follow_user", myUid);
            // Moved forward, so calls() sees only what the refresh sends.
            start = Harness.server().received().size();
            // The refresh listener is a private field of SwipeRefreshLayout, the list's parent.
            // Calling its onRefresh directly stands in for a pull gesture.
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(list.getParent())).onRefresh();
            // Right after onRefresh, only the footer remains, so the list is emptied before the
            // reload returns.
            assertEquals(1, list.getAdapter().getCount());
            list(activity, 0, 3);
            assertTrue(calls("page_notifications").startsWith("[1,10]"));
        } finally {
            EventBus.getDefault().unregister(badge);
        }
    }

    @Test
    public void tappingARowOpensWhatItIsAbout() {
        // publish_post takes the mode, the visibility and the text, and returns the new post's id
        // in its body.
        long post = Harness.rpc(me, "publish_post", "realname", "public", "mine").getAsJsonObject("body").get("id").getAsLong();
        Harness.rpc(other, "reply_post", post, "realname", "a reply");
        Harness.rpc(other, "follow_user", myUid);
        Harness.rpc(other, "add_friend", myUid);
        long chat = Harness.rpc(other, "create_conversation", new long[]{myUid}, "Club", "hi", false, "anonymous")
                .getAsJsonObject("body").get("id").getAsLong();
        NotificationActivity activity = open();
        // Four rows are expected. In the order tapped below, they are the conversation, the friend
        // request, the follow and the reply.
        ListView list = list(activity, 0, 4);

        row(list, 0).performClick();
        Intent room = started(activity, PMChatRoomActivity.class);
        assertEquals("[" + chat + "]", calls("get_conversation"));
        assertEquals(chat, room.getLongExtra("KEY_CONVERSATION_ID", -1));
        // A secret conversation fetched from the server opens as secret.
        assertTrue(room.getBooleanExtra("KEY_IS_SECRET", false));
        row(list, 2).performClick();
        assertEquals(uid(other), started(activity, ProfileActivity.class).getLongExtra("KEY_USER_ID", -1));
        row(list, 3).performClick();
        assertEquals(post, started(activity, PostPlusCommentActivity.class).getLongExtra("postId", -1));

        row(list, 1).performClick();
        // The condition is never true, so this only lets 100 ms pass, and its result is ignored.
        Harness.waitFor(() -> false, 100);
        // The friend-request row switches the pager to the requests tab instead of starting an
        // activity.
        assertEquals(1, activity.pager.getCurrentItem());
        // Each tap marks its notification checked.
        assertTrue(Harness.waitFor(() -> notifications().toString().split("\"checked\"").length == 5, 5000));
    }

    @Test
    public void friendRequestsAreAcceptedOrRejected() {
        // A third user, so the requests tab has two rows and the two answers can be told apart.
        String third = Harness.register("third" + System.nanoTime() + "@school.example");
        Harness.rpc(other, "add_friend", myUid);
        Harness.rpc(third, "add_friend", myUid);
        NotificationActivity activity = open();
        ListView list = list(activity, 1, 2);
        assertEquals("[1,10]", calls("page_friend_requests"));
        // The test does not fix the order of the two requests, so it finds the row that belongs to
        // the other user.
        int otherRow = ((UserInfo) list.getAdapter().getItem(0)).uid == uid(other) ? 0 : 1;

        View accept = row(list, otherRow);
        accept.findViewById(R.id.btnTick).performClick();
        assertTrue(Harness.waitFor(() -> accept.findViewById(R.id.btnTick).getVisibility() == View.GONE, 5000));
        assertEquals(app.getString(R.string.friend_added), ShadowToast.getTextOfLatestToast());
        assertEquals("[" + uid(other) + "]", calls("add_friend"));
        // Accepting sent add_friend, and the server now reports the two users as friends.
        assertTrue(Harness.rpc(me, "get_user_info", uid(other)).getAsJsonObject("body").get("are_friends").getAsBoolean());
        // The answered row's view, bound again to the other request, offers both buttons; bound
        // again to the answered request, it still offers none.
        View reused = list.getAdapter().getView(1 - otherRow, accept, list);
        assertEquals(View.VISIBLE, reused.findViewById(R.id.btnTick).getVisibility());
        assertEquals(View.VISIBLE, reused.findViewById(R.id.btnCross).getVisibility());
        // The same convertView is bound back, so button visibility comes from each request's state
        // and not from whatever the view showed last.
        reused = list.getAdapter().getView(otherRow, reused, list);
        assertEquals(View.GONE, reused.findViewById(R.id.btnTick).getVisibility());

        View reject = row(list, 1 - otherRow);
        reject.findViewById(R.id.btnCross).performClick();
        assertTrue(Harness.waitFor(() -> reject.findViewById(R.id.btnCross).getVisibility() == View.GONE, 5000));
        assertEquals(app.getString(R.string.friend_reject_message), ShadowToast.getTextOfLatestToast());
        // The rejected request is the third user's, since the other user's request was accepted
        // above.
        assertEquals("[" + uid(third) + "]", calls("reject_friend_request"));

        // Tapping the row outside its buttons opens the requester's profile.
        reject.performClick();
        started(activity, ProfileActivity.class);
    }

    @Test
    public void aPullWhileTheFirstPageLoadsListsEachRequestOnce() throws Exception {
        Harness.rpc(other, "add_friend", myUid);
        // Counted down once the pull has been made. This lets the held first request go on.
        CountDownLatch release = new CountDownLatch(1);
        AtomicInteger held = new AtomicInteger();
        // Writes each request body into a buffer to see which function it calls. Only the first
        // page_friend_requests call waits, for up to 10 seconds, and every call adds to held.
        // Other calls pass straight through.
        Interceptor hold = chain -> {
            Buffer body = new Buffer();
            if (chain.request().body() != null) {
                chain.request().body().writeTo(body);
            }
            if (body.readUtf8().contains("page_friend_requests") && held.getAndIncrement() == 0) {
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // Wrapped because an interceptor may only throw IOException.
                    throw new IOException(e);
                }
            }
            return chain.proceed(chain.request());
        };
        List<Future<?>> tasks = new ArrayList<>();
        // Each AsyncTask is recorded as a Future so the test can wait until all of them are done.
        // It then runs on the real thread pool, so the held load and the refresh run at the same
        // time.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            tasks.add((Future<?>) task);
            AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
        });
        // Added at index 0, so it sees requests before any other interceptor on the shared client.
        HttpRequestTask.client.interceptors().add(0, hold);
        try {
            NotificationActivity activity = open();
            activity.pager.setCurrentItem(1);
            // The first page load is now blocked inside the interceptor.
            assertTrue(Harness.waitFor(() -> held.get() == 1, 5000));
            FriendRequestFragment page = (FriendRequestFragment) activity.getSupportFragmentManager().getFragments().get(1);
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(page.listView.getParent())).onRefresh();
            release.countDown();
            // A held count of 2 means the refresh's request also went out. Done futures mean both
            // background tasks have finished.
            assertTrue(Harness.waitFor(() -> held.get() == 2 && tasks.stream().allMatch(Future::isDone), 5000));
            // Runs the results that the finished tasks posted to the main thread, so the footer
            // and adapter are updated before the checks.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(app.getString(R.string.no_more), page.loadMoreView.getText().toString());
            // One request and the footer.
            assertEquals(2, page.listView.getAdapter().getCount());
        } finally {
            // The client, the executor override and a waiting thread would outlive this test, so
            // they are restored even when an assertion fails.
            release.countDown();
            HttpRequestTask.client.interceptors().remove(hold);
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
    }
}
