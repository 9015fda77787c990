/*
 * Robolectric tests for another user's profile, opened with KEY_USER_ID, and for the actions on
 * that user: friend requests, follow and unfollow, chat, report, unfriend and block. setUp signs
 * in one user, registers another and stores how many calls the shared server had received by then.
 * count() only looks at calls after that index. Dialogs are confirmed through ok() and the profile
 * menu is driven through menuItem().
 */
package es.fenralio.schoolmates.main.profile;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import es.fenralio.R;
import es.fenralio.schoolmates.Harness;
import es.fenralio.schoolmates.pm.view.PMChatRoomActivity;
import es.fenralio.schoolmates.utils.MyTabPageIndicator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Another user's profile (a name or avatar tapped: KEY_USER_ID) and the actions on that user. */
@RunWith(RobolectricTestRunner.class)
public class OtherProfileTest {
    private Application app;
    private String me;
    private String other;
    private long otherUid;
    /**
     * Size of the server's log at the end of setUp; count() starts from here.
     */
    private int start;

    @Before
    public void setUp() {
        Harness.server();
        app = RuntimeEnvironment.getApplication();
        me = Harness.signIn(app, "me" + System.nanoTime() + "@school.example");
        other = Harness.register("other" + System.nanoTime() + "@school.example");
        otherUid = uid(other);
        // Taken after uid(other), so that lookup is not counted.
        start = Harness.server().received().size();
    }

    private static long uid(String token) {
        return Harness.rpc(token, "get_user_info").getAsJsonObject("body").get("uid").getAsLong();
    }

    /**
     * Counts this function's calls since start; calls from other tests' users on the shared server
     * would be counted too.
     */
    private int count(String function) {
        List<JsonObject> all = Harness.server().received();
        return (int) all.subList(start, all.size()).stream().filter(o -> function.equals(o.get("function").getAsString())).count();
    }

    private boolean toast(int text) {
        // Unlike a "showed at some point" check, this needs the text to be the newest toast.
        return Harness.waitFor(() -> app.getString(text).equals(ShadowToast.getTextOfLatestToast()), 5000);
    }

    private ProfileActivity open() {
        Intent intent = new Intent(app, ProfileActivity.class).putExtra("KEY_USER_ID", otherUid);
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        // A non-empty user name shows the profile has loaded.
        assertTrue(Harness.waitFor(() -> ((TextView) activity.findViewById(R.id.txtUserName)).getText().length() > 0, 5000));
        return activity;
    }

    /** Presses OK in the newest dialog. */
    private static void ok() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL}) {
            if (RuntimeEnvironment.getApplication().getString(R.string.ok).equals(dialog.getButton(which).getText().toString())) {
                dialog.getButton(which).performClick();
                Harness.waitFor(() -> false, 50);
            }
        }
    }

    private static void menuItem(ProfileActivity activity, int index) {
        activity.findViewById(R.id.btnProfileMenu).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, index, index);
        Harness.waitFor(() -> false, 50);
    }

    @Test
    public void addFriendWaitsAndFollowThenUnfollowAfterConfirm() {
        ProfileActivity activity = open();
        activity.findViewById(R.id.btnAddProfileFriend).performClick();
        assertTrue(toast(R.string.friend_requesting));
        // The other user's first page of friend requests holds exactly the one request just sent.
        assertEquals(1, Harness.rpc(other, "page_friend_requests", 1, 10).getAsJsonArray("body").get(0).getAsJsonArray().size());
        // A pending request is no friendship: another tap only says it waits (no unfriend confirm).
        ShadowToast.reset();
        // Kept to prove that the second tap opens no new dialog.
        Dialog before = ShadowDialog.getLatestDialog();
        activity.findViewById(R.id.btnAddProfileFriend).performClick();
        assertEquals(app.getString(R.string.friend_requesting), ShadowToast.getTextOfLatestToast());
        assertSame(before, ShadowDialog.getLatestDialog());

        activity.findViewById(R.id.btnFollowProfileUser).performClick();
        // The extra get_user_info calls show the profile reloaded after the follow.
        assertTrue(Harness.waitFor(() -> count("follow_user") == 1 && count("get_user_info") >= 3, 5000));
        activity.findViewById(R.id.btnFollowProfileUser).performClick();
        // Unfollowing needs the OK confirmation; following did not.
        ok();
        assertTrue(Harness.waitFor(() -> count("unfollow_user") == 1, 5000));
        // The other user has no followers left.
        assertEquals(0, Harness.rpc(other, "get_user_info").getAsJsonObject("body").get("user_follower_count").getAsInt());
    }

    @Test
    public void friendMenuOpensChatReportsAndBlocks() {
        // Both users add each other, so they are friends and the profile shows the friend menu.
        Harness.rpc(other, "add_friend", uid(me));
        Harness.rpc(me, "add_friend", otherUid);
        ProfileActivity activity = open();

        // On a friend's profile, item 0 opens a private chat with that user.
        menuItem(activity, 0);
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(PMChatRoomActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(otherUid, chat.getLongExtra("KEY_TARGET_ID", -1));

        // Item 1 is the report dialog; type index 1 and reason index 4 are chosen before OK sends
        // it.
        menuItem(activity, 1);
        AlertDialog report = (AlertDialog) ShadowDialog.getLatestDialog();
        ((Spinner) report.findViewById(R.id.spinnerType)).setSelection(1);
        ((Spinner) report.findViewById(R.id.spinnerReason)).setSelection(4);
        ok();
        assertTrue(toast(R.string.report_sent));

        // Snapshot taken so a later reload can be told apart from the earlier loads.
        int loads = count("get_user_info");
        // On a friend the friend button asks to unfriend; OK confirms it.
        activity.findViewById(R.id.btnAddProfileFriend).performClick();
        ok();
        // The profile reloads as a stranger's (menu: report, block).
        assertTrue(Harness.waitFor(() -> count("remove_friend") == 1 && count("get_user_info") > loads, 5000));
        // A 300 ms pause so the reloaded stranger's menu is in place before it is opened.
        Harness.waitFor(() -> false, 300);
        // On a stranger's profile, item 1 is Block rather than Report.
        menuItem(activity, 1);
        ok();
        assertTrue(toast(R.string.block_user_success));
        // The first page of blocked users now holds exactly the one user.
        assertEquals(1, Harness.rpc(me, "page_blocked_users", 1, 5).getAsJsonArray("body").get(0).getAsJsonArray().size());
    }

    @Test
    public void refusedListPageOffersARetry() {
        ProfileActivity activity = open();
        // The block happens after the profile has loaded, so only the next list request is
        // refused.
        Harness.rpc(other, "block_user", uid(me));
        TextView footer = (TextView) activity.findViewById(R.id.txtHeaderFooter);
        ((MyTabPageIndicator) activity.findViewById(R.id.float_navigation_bar).findViewById(R.id.indicator)).selectTab(2);
        // A refused page leaves the footer reading "retry".
        assertTrue(Harness.waitFor(() -> app.getString(R.string.retry).equals(footer.getText().toString()), 5000));
        Harness.rpc(other, "unblock_user", uid(me));
        // Tapping the footer retries; after the unblock the page loads and the footer reads "no
        // more".
        footer.performClick();
        assertTrue(Harness.waitFor(() -> app.getString(R.string.no_more).equals(footer.getText().toString()), 5000));
    }

    @Test
    public void blockedViewerGetsTheNoRightMessageInsteadOfARetry() {
        // Blocked before opening, so the very first load is refused.
        Harness.rpc(other, "block_user", uid(me));
        Intent intent = new Intent(app, ProfileActivity.class).putExtra("KEY_USER_ID", otherUid);
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        assertTrue(toast(R.string.no_right_to_view));
        // This refusal gives a message instead of a retry button.
        assertEquals(View.GONE, activity.findViewById(R.id.btnRetry).getVisibility());
    }
}
