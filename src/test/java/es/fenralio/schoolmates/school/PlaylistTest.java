/*
 * Drives the follow/unfollow screen's playlist tab in Robolectric against the Harness server,
 * using the school list that setUp loads from assets into the local database. The first test reads
 * the Boys Schools row, opens its detail screen, then follows the whole playlist and unfollows it
 * again. It checks the result through the toast, the ids sent in the last follow_schools call and
 * the number of schools the server reports as followed. The second test recreates the screen and
 * checks that the school search still filters. The helpers find fragments by type, press the
 * dialog's OK button and read recorded calls from the server log.
 */
package es.fenralio.schoolmates.school;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import es.fenralio.R;
import es.fenralio.dao.SchoolDBData;
import es.fenralio.schoolmates.AppUtils;
import es.fenralio.schoolmates.FeedMessageCache;
import es.fenralio.schoolmates.Harness;
import es.fenralio.schoolmates.playlist.PlaylistDetailActivity;
import es.fenralio.schoolmates.playlist.PlaylistListFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The playlists tab of the follow/unfollow screen and a playlist's schools. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Adapter position of the Boys Schools row; the first test checks the name at this position,
     * so a change in playlist order makes that assertion fail.
     */
    private static final int BOYS_SCHOOLS = 5;
    private Application app;
    private String token;

    @Before
    public void setUp() {
        Harness.server();
        app = RuntimeEnvironment.getApplication();
        // The address carries System.nanoTime(), so each setUp signs in under a different address;
        // the token is kept so followedCount can ask the server as this same user.
        token = Harness.signIn(app, "playlist" + System.nanoTime() + "@mail.example");
        // Opens and fills the local school database before any screen is built in a test.
        FeedMessageCache.initDatabase(app);
        FeedMessageCache.importSchoolsFromAssets(app);
    }

    @Test
    public void followAndUnfollowAWholePlaylistAndOpenItsSchools() {
        FollowUnFollowActivity follow = openPlaylists(true);
        ListView list = playlistList(follow);
        // A null convertView makes the adapter inflate a new row, which can be read and clicked
        // without laying out the ListView.
        View row = list.getAdapter().getView(BOYS_SCHOOLS, null, list);
        assertEquals("Boys Schools", ((TextView) row.findViewById(R.id.txtPlayListName)).getText().toString());
        // The school list holds one "[short name] full name" entry per line, so only the start is
        // checked.
        assertTrue(((TextView) row.findViewById(R.id.txtSchoolList)).getText().toString()
                .startsWith("[KTTS] Kwun Tong Technical School\n[PBS] "));

        // The icon starts the detail screen; Robolectric only records the intent, so the test
        // builds that activity itself from the captured intent.
        row.findViewById(R.id.imgIcon).performClick();
        Intent detail = shadowOf(follow).getNextStartedActivity();
        PlaylistDetailActivity schools = Robolectric.buildActivity(PlaylistDetailActivity.class, detail).setup().get();
        assertEquals("Boys Schools", ((TextView) schools.findViewById(R.id.txtTitle)).getText().toString());
        ListView schoolList = (ListView) schools.findViewById(R.id.listView);
        assertEquals(3, schoolList.getAdapter().getCount());
        assertEquals("[SLC] Saint Lumen College", ((TextView) schoolList.getAdapter().getView(2, null, schoolList)
                .findViewById(R.id.txtSchoolName)).getText().toString());

        // Following the playlist asks for confirmation first; confirm() presses the dialog's OK
        // button.
        row.findViewById(R.id.btnAction).performClick();
        confirm();
        // The screen finishes only after the server replies, so this polls for up to 5000 ms
        // instead of checking once.
        assertTrue(Harness.waitFor(follow::isFinishing, 5000));
        assertEquals(app.getString(R.string.playlist_follow_success), ShadowToast.getTextOfLatestToast());
        // Ids are compared in the order they were sent, for example 14, 2 and 10 for the three
        // Boys Schools.
        assertEquals(List.of(14L, 2L, 10L), lastArgs("follow_schools"));
        assertEquals(3, followedCount());

        // The same screen in unfollow mode lists the same playlists, so the Boys Schools row keeps
        // the same position.
        FollowUnFollowActivity unfollow = openPlaylists(false);
        list = playlistList(unfollow);
        list.getAdapter().getView(BOYS_SCHOOLS, null, list).findViewById(R.id.btnAction).performClick();
        confirm();
        assertTrue(Harness.waitFor(unfollow::isFinishing, 5000));
        assertEquals(app.getString(R.string.playlist_unfollow_success), ShadowToast.getTextOfLatestToast());
        assertEquals(0, followedCount());
    }

    @Test
    public void searchStillWorksAfterTheScreenIsRecreated() {
        Intent intent = new Intent(app, FollowUnFollowActivity.class).putExtra("KEY_IS_FOLLOW", true)
                .putExtra("KEY_UID", AppUtils.getUid(app).longValue());
        ActivityController<FollowUnFollowActivity> controller =
                Robolectric.buildActivity(FollowUnFollowActivity.class, intent).setup();
        // Waits until the playlist fragment is attached, so recreate() runs on a screen that has
        // finished its first load.
        assertTrue(Harness.waitFor(() -> playlistFragment(controller.get()) != null, 5000));
        controller.recreate();
        FollowUnFollowActivity follow = controller.get();
        assertTrue(Harness.waitFor(() -> follow.findViewById(R.id.txtSearch).getVisibility() == View.VISIBLE, 5000));
        ((EditText) follow.findViewById(R.id.txtSearch)).setText("Harbour Bay");
        ListAdapter adapter = null;
        // The search results come from the SchoolPickerFragment on the recreated screen; if no
        // such fragment exists, adapter stays null and getCount throws.
        for (Fragment f : follow.getSupportFragmentManager().getFragments()) {
            if (f instanceof SchoolPickerFragment) {
                adapter = ((ListView) f.getView().findViewById(R.id.listView)).getAdapter();
            }
        }
        List<Object> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // School rows become their short name; other rows, such as section markers, are kept
            // as they are.
            names.add(item instanceof SchoolDBData ? ((SchoolDBData) item).getShort_name() : item);
        }
        assertTrue(names.contains("HBU"));
    }

    /** As the profile's school section starts it: FollowUnFollowActivity.start(context, isFollow, uid). */
    private FollowUnFollowActivity openPlaylists(boolean isFollow) {
        Intent intent = new Intent(app, FollowUnFollowActivity.class).putExtra("KEY_IS_FOLLOW", isFollow)
                .putExtra("KEY_UID", AppUtils.getUid(app).longValue());
        FollowUnFollowActivity activity = Robolectric.buildActivity(FollowUnFollowActivity.class, intent)
                .setup().get();
        // Both the fragment and its view must exist, because playlistList dereferences getView().
        assertTrue(Harness.waitFor(() -> playlistFragment(activity) != null
                && playlistFragment(activity).getView() != null, 5000));
        return activity;
    }

    /**
     * Returns the first PlaylistListFragment in the fragment manager, or null while it has not
     * been added yet.
     */
    private static Fragment playlistFragment(FollowUnFollowActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof PlaylistListFragment) {
                return f;
            }
        }
        return null;
    }

    private static ListView playlistList(FollowUnFollowActivity activity) {
        return (ListView) playlistFragment(activity).getView().findViewById(R.id.listView);
    }

    /**
     * Tries the positive button, then the neutral one, and clicks the first whose text equals
     * R.string.ok; it throws an AssertionError if neither matches.
     */
    private static void confirm() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL}) {
            if (dialog.getButton(which) != null
                    && RuntimeEnvironment.getApplication().getString(R.string.ok).equals(dialog.getButton(which).getText().toString())) {
                dialog.getButton(which).performClick();
                return;
            }
        }
        throw new AssertionError("no OK button");
    }

    /**
     * Scans the server log from newest to oldest and returns the first argument of the latest call
     * to that function as a list of longs, or null if the function was never called.
     */
    private static List<Long> lastArgs(String function) {
        List<JsonObject> received = Harness.server().received();
        for (int i = received.size() - 1; i >= 0; i--) {
            if (function.equals(received.get(i).get("function").getAsString())) {
                JsonArray ids = received.get(i).getAsJsonArray("args").get(0).getAsJsonArray();
                ArrayList<Long> out = new ArrayList<>();
                ids.forEach(e -> out.add(e.getAsLong()));
                return out;
            }
        }
        return null;
    }

    /**
     * Asks for page 1 with up to 100 entries and counts the array in body[0], so any count above
     * 100 is capped at 100.
     */
    private int followedCount() {
        return Harness.rpc(token, "page_following_schools", 1, 100).getAsJsonArray("body").get(0)
                .getAsJsonArray().size();
    }
}
