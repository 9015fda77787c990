/*
 * Robolectric tests that drive the signed-in user's own ProfileActivity against the Harness
 * server, then check both the requests each section sends and the rows it shows. setUp starts the
 * server, signs in a new account and reads its uid. Each test seeds server state through
 * Harness.rpc before calling open(), so the screen's first load already sees that state. showTab
 * notes how many RPCs the server has received, selects a tab and waits for the footer to read the
 * no_more text. It then returns the first call to the named function made after that mark. lastRow
 * reads the last data row without the list's header or footer views.
 */
package es.fenralio.schoolmates.main.profile;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import es.fenralio.R;
import es.fenralio.schoolmates.FeedMessageCache;
import es.fenralio.schoolmates.Harness;
import es.fenralio.schoolmates.main.post.Post;
import es.fenralio.schoolmates.playlist.PlaylistListFragment;
import es.fenralio.schoolmates.school.FollowUnFollowActivity;
import es.fenralio.schoolmates.utils.MyTabPageIndicator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The own profile (the home screen's profile button: no extras) and its paged sections. */
@RunWith(RobolectricTestRunner.class)
public class OwnProfileTest {
    private Application app;
    private String token;
    private long uid;
    private ProfileActivity activity;
    private MyTabPageIndicator tabs;
    private ListView list;

    @Before
    public void setUp() {
        Harness.server();
        app = RuntimeEnvironment.getApplication();
        // The e-mail carries System.nanoTime() so each run signs in a new account rather than one
        // left on the server by an earlier test.
        token = Harness.signIn(app, "own" + System.nanoTime() + "@school.example");
        // The uid comes from the get_user_info reply body. The tests expect it as the last page
        // argument of the sections that page a given user.
        uid = Harness.rpc(token, "get_user_info").getAsJsonObject("body").get("uid").getAsLong();
    }

    private void open() {
        // setup() runs the full create/start/resume lifecycle, so the screen's first requests go
        // out here.
        activity = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        tabs = (MyTabPageIndicator) activity.findViewById(R.id.float_navigation_bar).findViewById(R.id.indicator);
        list = (ListView) activity.findViewById(R.id.listView);
        // Tab titles are filled in asynchronously, and the tests index into tabTitles, so this
        // waits up to five seconds for the list to exist.
        assertTrue(Harness.waitFor(() -> tabs.tabTitles != null, 5000));
    }

    /** Shows a tab, waits for its first page and returns the RPC that loaded it. */
    private JsonObject showTab(int tab, String function) {
        // Taking the mark before selecting the tab keeps calls made by open() or by an earlier tab
        // from being matched.
        int from = Harness.server().received().size();
        tabs.selectTab(tab);
        TextView footer = (TextView) activity.findViewById(R.id.txtHeaderFooter);
        // The footer reading no_more is taken as the sign that the tab's first page has arrived
        // and was also its last.
        assertTrue(Harness.waitFor(() -> footer.getText().toString().equals(app.getString(R.string.no_more)), 5000));
        List<JsonObject> all = Harness.server().received();
        // findFirst().get() throws if the function was not called after the mark, which fails the
        // test.
        return all.subList(from, all.size()).stream().filter(o -> function.equals(o.get("function").getAsString()))
                .findFirst().get();
    }

    private Object lastRow() {
        // The ListView's adapter wraps the data adapter. Asking the wrapped one keeps header and
        // footer rows out of the count and out of the returned item.
        HeaderViewListAdapter adapter = (HeaderViewListAdapter) list.getAdapter();
        return adapter.getWrappedAdapter().getItem(adapter.getWrappedAdapter().getCount() - 1);
    }

    @Test
    public void eachSectionPagesItsOwnList() {
        String friend = Harness.register("friend" + System.nanoTime() + "@school.example");
        long friendUid = Harness.rpc(friend, "get_user_info").getAsJsonObject("body").get("uid").getAsLong();
        String blocked = Harness.register("blocked" + System.nanoTime() + "@school.example");
        long blockedUid = Harness.rpc(blocked, "get_user_info").getAsJsonObject("body").get("uid").getAsLong();
        // The friendship and the follows go both ways, so the one friend shows up in the friends,
        // followers and following lists alike.
        Harness.rpc(friend, "add_friend", uid);
        Harness.rpc(token, "add_friend", friendUid);
        Harness.rpc(friend, "follow_user", uid);
        Harness.rpc(token, "follow_user", friendUid);
        Harness.rpc(token, "block_user", blockedUid);
        Harness.rpc(token, "follow_school", 1);
        long post = Harness.rpc(token, "publish_post", "realname", "public", "hello").getAsJsonObject("body").get("id").getAsLong();
        Harness.rpc(token, "reply_post", post, "realname", "thanks");
        open();
        // Tab 3's title is the count, a newline and the label: one friend gives "1\n" followed by
        // the friend string.
        assertEquals("1\n" + app.getString(R.string.friend), tabs.tabTitles.get(3));

        // Post sections ask for page 1 with 10 rows, followed by the uid. The commented-posts and
        // blocked-users calls carry no uid.
        assertEquals("[1,10," + uid + "]", showTab(1, "page_user_posts").get("args").toString());
        assertEquals(post, ((Post) lastRow()).id.longValue());
        assertEquals("[1,10]", showTab(2, "page_commented_posts").get("args").toString());
        assertEquals(post, ((Post) lastRow()).id.longValue());
        String[] lists = {"page_friends", "page_user_followers", "page_following_users"};
        // Tabs 3, 4 and 5 line up with the three functions in order. Each asks for page 1 with 5
        // rows for this uid.
        for (int i = 0; i < lists.length; i++) {
            assertEquals("[1,5," + uid + "]", showTab(3 + i, lists[i]).get("args").toString());
            assertEquals(friendUid, ((UserInfo) lastRow()).uid.longValue());
        }
        assertEquals("[1,5]", showTab(6, "page_blocked_users").get("args").toString());
        assertEquals(blockedUid, ((UserInfo) lastRow()).uid.longValue());
        assertEquals("[1,5," + uid + "]", showTab(7, "page_following_schools").get("args").toString());
        // School 1 is the school followed through follow_school during seeding.
        assertEquals(1L, ((School) lastRow()).id.longValue());
    }

    @Test
    public void schoolTabOpensTheFollowScreenAndTheCountFollows() {
        // The follow screen's playlists are read from the local school database, so it is created
        // and filled from the assets before the screen opens.
        FeedMessageCache.initDatabase(app);
        FeedMessageCache.importSchoolsFromAssets(app);
        open();
        showTab(7, "page_following_schools");
        // Position 2 is counted in the ListView's own adapter, so header rows are included.
        list.getAdapter().getView(2, null, list).findViewById(R.id.btnAddSchool).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The button starts the follow screen in follow mode for this user's uid.
        assertTrue(intent.getBooleanExtra("KEY_IS_FOLLOW", false));
        assertEquals(uid, intent.getLongExtra("KEY_UID", -1));

        FollowUnFollowActivity follow = Robolectric.buildActivity(FollowUnFollowActivity.class, intent).setup().get();
        Fragment[] playlists = new Fragment[1];
        // The one-element array holds the found fragment because the lambda can only capture
        // effectively final locals. The fragment must also have its view before its list can be
        // read.
        assertTrue(Harness.waitFor(() -> {
            for (Fragment f : follow.getSupportFragmentManager().getFragments()) {
                playlists[0] = f instanceof PlaylistListFragment && f.getView() != null ? f : playlists[0];
            }
            return playlists[0] != null;
        }, 5000));
        ListView playlistList = (ListView) playlists[0].getView().findViewById(R.id.listView);
        // The "Boys Schools" playlist: three schools.
        playlistList.getAdapter().getView(5, null, playlistList).findViewById(R.id.btnAction).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the dialog closes the follow screen. The profile is then expected to update
        // without being reopened.
        assertTrue(Harness.waitFor(follow::isFinishing, 5000));
        // The profile's school tab shows the new count and reloads its list.
        assertTrue(Harness.waitFor(() -> ("3\n" + app.getString(R.string.followed_schools)).equals(tabs.tabTitles.get(7))
                && lastRow() instanceof School, 5000));
    }
}
