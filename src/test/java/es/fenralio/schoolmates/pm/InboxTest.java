/*
 * Robolectric tests for the inbox screen and the options dialog a long-pressed row opens. setUp
 * signs in a fresh user and registers Bob under a name kept in bobName, so a one-to-one row, which
 * shows the other member's name, can be found by it. Each test creates conversations on the
 * server, opens the inbox, then acts on rows and dialogs and polls both the list and the calls the
 * server logged. The helpers options and unread use the home and list fields, so openInbox, or a
 * test setting them itself, must run before them.
 */
package es.fenralio.schoolmates.pm;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import es.fenralio.R;
import es.fenralio.schoolmates.AppUtils;
import es.fenralio.schoolmates.FileUtils;
import es.fenralio.schoolmates.Harness;
import es.fenralio.schoolmates.main.MainActivity;
import es.fenralio.schoolmates.pm.view.PMChatRoomDetailActivity;
import es.fenralio.schoolmates.pm.view.PMHomeActivity;
import es.fenralio.schoolmates.utils.CropActivity;

import static es.fenralio.schoolmates.pm.Pm.column;
import static es.fenralio.schoolmates.pm.Pm.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The inbox (unread first, the refresh stages, search, pull to refresh, pushes) and a long-pressed
 * row's options (members, quit, rename, group avatar; a one-to-one row offers quit only).
 */
@RunWith(RobolectricTestRunner.class)
public class InboxTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private String mine;
    private String bob;
    /**
     * Kept as a field because a one-to-one row's subject is Bob's name.
     */
    private final String bobName = "bob" + System.nanoTime();
    /**
     * A one-element array for Pm.conversation's member list; me[0] is my uid.
     */
    private long[] me;
    private PMHomeActivity home;
    private ListView list;

    @Before
    public void setUp() {
        mine = Pm.signIn("pm" + System.nanoTime() + "@inbox.example");
        me = new long[]{AppUtils.getUid(app)};
        bob = Harness.register(bobName + "@inbox.example");
    }

    private void openInbox(int rows) {
        home = Robolectric.buildActivity(PMHomeActivity.class).setup().get();
        list = home.findViewById(R.id.listView);
        // This wait allows 10000 ms, since the inbox may need several pages.
        assertTrue(Harness.waitFor(() -> column(list, R.id.txtSubject).size() == rows, 10000));
    }

    /** Long-presses the row and returns its options dialog. */
    private AlertDialog options(String subject) {
        // Finds the row by its shown subject; a long press opens that row's options dialog.
        row(list, column(list, R.id.txtSubject).indexOf(subject)).performLongClick();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void pick(AlertDialog dialog, int item) {
        // Clicks the item by position, then waits 50 ms for the item's action to run.
        dialog.getListView().performItemClick(null, item, item);
        Harness.waitFor(() -> false, 50);
    }

    /**
     * Writes a small fixed byte sequence, standing for the image file a camera or crop step
     * leaves.
     */
    private static void jpeg(File f) throws IOException {
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        }
    }

    private int unread(String subject) {
        // Returns the unread badge's visibility: VISIBLE when unread, INVISIBLE when read.
        return row(list, column(list, R.id.txtSubject).indexOf(subject)).findViewById(R.id.txtUnread).getVisibility();
    }

    @Test
    public void listsUnreadFirstSearchesRefreshesAndFollowsPushes() {
        Pm.conversation(bob, me, "Maths", "hi");
        long trip = Pm.conversation(bob, me, "Trip", "hi");
        Harness.rpc(mine, "page_messages", trip, 1, 10); // Trip is read, Maths is not
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Opens the inbox the way the home screen's button does, through the intent it starts.
        main.get().findViewById(R.id.btnInbox).performClick(); // the home screen's inbox button
        main.pause().stop(); // as the inbox comes up (this stops the home screen's timers)
        home = Robolectric.buildActivity(PMHomeActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
        list = home.findViewById(R.id.listView);
        assertTrue(Harness.waitFor(() -> column(list, R.id.txtSubject).size() == 2, 5000));
        // The unread Maths sorts above the read Trip.
        assertEquals(Arrays.asList("Maths", "Trip"), column(list, R.id.txtSubject));
        assertEquals(View.VISIBLE, unread("Maths"));
        assertEquals(View.INVISIBLE, unread("Trip"));

        home.findViewById(R.id.btnSearch).performClick();
        ((EditText) home.findViewById(R.id.txtSearch)).setText("tri");
        assertEquals(Arrays.asList("Trip"), column(list, R.id.txtSubject));
        // Leaving the search restores both rows.
        home.findViewById(R.id.btnReturn).performClick();
        assertEquals(2, column(list, R.id.txtSubject).size());

        // Art is made after the inbox loaded, so only a refresh can show it.
        Pm.conversation(bob, me, "Art", "hi");
        SwipeRefreshLayout swipe = home.findViewById(R.id.swipe);
        // The listener is read from the layout's private mListener field and called, as a pull
        // would call it.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        assertTrue(Harness.waitFor(() -> column(list, R.id.txtSubject).contains("Art") && !swipe.isRefreshing(), 5000));
        String sent = Pm.sentBy(me[0]);
        // The refresh sent an unread-only fetch and a fetch excluding ids, the refresh stages.
        assertTrue(sent.contains("\"kwargs\":{\"unread\":true}") && sent.contains("\"kwargs\":{\"exclude_ids\":["));

        // Bob writes in Trip: the push marks it unread and the inbox reloads
        Harness.rpc(bob, "create_message", trip, "news");
        Pm.push("{\"conversation_id\":" + trip + ",\"subject\":\"Trip\",\"message\":\"news\"}");
        assertTrue(Harness.waitFor(() -> unread("Trip") == View.VISIBLE, 5000));
    }

    @Test
    public void fetchesEveryPageOfFifty() {
        // 51 conversations are one more than a page of 50, so a second page is needed.
        for (int i = 0; i < 51; i++) {
            Pm.conversation(bob, me, "G" + i, "hi");
        }
        openInbox(51);
        // The second page is asked for as page 2 of size 50.
        assertTrue(Pm.sentBy(me[0]).contains("\"function\":\"page_user_conversations\",\"args\":[2,50]"));
    }

    @Test
    public void renameClosesTheDialogAndQuitTakes1031AsDone() {
        long club = Pm.conversation(mine, new long[]{Pm.uid(bob)}, "Club", "hi");
        long band = Pm.conversation(bob, me, "Band", "hi");
        Pm.conversation(bob, me, null, "hi"); // one-to-one: the row shows the other member's name
        openInbox(3);
        // A one-to-one row offers a single option, quit.
        assertEquals(1, options(bobName).getListView().getCount());

        AlertDialog clubOptions = options("Club");
        // An admin's group offers 4 options; item 2 is rename.
        assertEquals(4, clubOptions.getListView().getCount());
        pick(clubOptions, 2);
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.txtSubject)).setText("Chess club");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The rename dialog closes and the row shows the new name.
        assertTrue(Harness.waitFor(() -> !rename.isShowing() && column(list, R.id.txtSubject).contains("Chess club"), 5000));
        assertTrue(Pm.sentBy(me[0]).contains("\"function\":\"rename_conversation\",\"args\":[" + club + ",\"Chess club\"]"));

        Harness.rpc(bob, "remove_conversation_members", band, me); // quitting now gets 1031
        AlertDialog bandOptions = options("Band");
        assertEquals(2, bandOptions.getListView().getCount());
        pick(bandOptions, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Even though the server answered the quit with status 406, the row is removed.
        assertTrue(Harness.waitFor(() -> !column(list, R.id.txtSubject).contains("Band"), 5000));
        assertEquals(406, Pm.last(me[0], "quit_conversation").get("status").getAsInt());

        // Item 0 opens the member screen for that conversation.
        pick(options("Chess club"), 0);
        Intent members = shadowOf(home).getNextStartedActivity();
        assertEquals(PMChatRoomDetailActivity.class.getName(), members.getComponent().getClassName());
        assertEquals(club, members.getLongExtra("KEY_CONVERSATION_ID", 0));
    }

    @Test
    public void groupAvatarFromTheCameraIsCroppedAndUploaded() throws IOException {
        long club = Pm.conversation(mine, new long[]{Pm.uid(bob)}, "Club", "hi");
        openInbox(1);
        // Item 3 is the group avatar; item 0 of the next dialog is the camera.
        pick(options("Club"), 3);
        pick((AlertDialog) ShadowDialog.getLatestDialog(), 0);
        ShadowActivity.IntentForResult camera = shadowOf(home).getNextStartedActivityForResult();
        // The camera's output file, temp_avatar in the temp image dir, must exist before the
        // result.
        jpeg(new File(FileUtils.getTempImageDir(app), "temp_avatar"));
        shadowOf(home).receiveResult(camera.intent, Activity.RESULT_OK, null);

        // After the camera, the app starts the crop screen with an output_path.
        ShadowActivity.IntentForResult crop = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(CropActivity.class.getName(), crop.intent.getComponent().getClassName());
        String output = crop.intent.getStringExtra("output_path");
        jpeg(new File(output));
        // The crop result reports success and points to the file written above.
        shadowOf(home).receiveResult(crop.intent, Activity.RESULT_OK, new Intent()
                .putExtra("success", true).putExtra("output_path", output));
        // The app reads the avatar back after uploading it.
        assertTrue(Harness.waitFor(() -> Pm.last(me[0], "get_conversation_avatar") != null, 5000));
        // The upload went to /avatar_upload with my uid and the conversation id as a string.
        assertTrue(Pm.sentBy(me[0]).contains("\"upload\":\"/avatar_upload\",\"uid\":" + me[0] + ",\"conversation_id\":\"" + club + "\""));
        // The server now holds an avatar for Club.
        assertFalse(Harness.rpc(mine, "get_conversation_avatar", club).get("body").isJsonNull());
    }
}
