/*
 * Robolectric tests that drive the chat room screen against the test server reached through
 * Harness. Each setUp signs in a fresh user and registers a second user, Bob, with System.nanoTime
 * in both emails, so no test meets another test's accounts or conversations. Each test builds its
 * conversations from Bob's side with Harness.rpc and Pm.conversation, then opens the room the way
 * the app would: from an inbox row, from a profile start, or from a notification. It then acts on
 * views and polls with Harness.waitFor until the list rows or the calls the server logged
 * (Pm.sentBy, Pm.last) match. The helpers read me and bobUid, so they rely on setUp having run
 * first.
 */
package es.fenralio.schoolmates.pm;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import es.fenralio.R;
import es.fenralio.schoolmates.AppUtils;
import es.fenralio.schoolmates.Harness;
import es.fenralio.schoolmates.audio.AudioRecorder;
import es.fenralio.schoolmates.audio.RecordButton;
import es.fenralio.schoolmates.main.profile.ProfileActivity;
import es.fenralio.schoolmates.pm.presenter.PMChatRoomPresenter;
import es.fenralio.schoolmates.pm.view.PMChatRoomActivity;
import es.fenralio.schoolmates.pm.view.PMChatRoomDetailActivity;
import es.fenralio.schoolmates.pm.view.PMHomeActivity;
import es.fenralio.schoolmates.utils.ImagePicker;

import static es.fenralio.schoolmates.pm.Pm.column;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The chat room: server and cached messages, sending text, photos and voice, retry, copy, the title. */
@RunWith(RobolectricTestRunner.class)
public class ChatRoomTest {
    /**
     * Used to reach the clipboard and notification services and to grant runtime permissions.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private String bob;
    /**
     * Kept as a one-element array because Pm.conversation takes its members as long[]; me[0] is
     * the uid stored at sign-in.
     */
    private long[] me;
    private long bobUid;

    @Before
    public void setUp() {
        Pm.signIn("pm" + System.nanoTime() + "@chat.example");
        me = new long[]{AppUtils.getUid(app)};
        bob = Harness.register("bob" + System.nanoTime() + "@chat.example");
        // Bob's uid comes from the server via get_user_info on his token, not from local state.
        bobUid = Pm.uid(bob);
    }

    /** Opens the only conversation the way the inbox does: a tap on its row. */
    private PMChatRoomActivity openFromInbox(int messages) {
        // inbox() waits for exactly one subject row, so a caller must have made exactly one
        // conversation before calling.
        PMHomeActivity home = inbox();
        Pm.row(home.findViewById(R.id.listView), 0).performClick();
        // The row click only starts an intent; the room is built from that captured intent.
        return open(shadowOf(home).getNextStartedActivity(), messages);
    }

    private static PMHomeActivity inbox() {
        PMHomeActivity home = Robolectric.buildActivity(PMHomeActivity.class).setup().get();
        assertTrue(Harness.waitFor(() -> column(home.findViewById(R.id.listView), R.id.txtSubject).size() == 1, 5000));
        return home;
    }

    private static PMChatRoomActivity open(Intent intent, int messages) {
        PMChatRoomActivity room = Robolectric.buildActivity(PMChatRoomActivity.class, intent).setup().get();
        // Polls for up to 5000 ms; if the count never reaches the expected value, assertTrue fails
        // the test.
        assertTrue(Harness.waitFor(() -> texts(room).size() == messages, 5000));
        return room;
    }

    private static List<String> texts(Activity room) {
        return column(room.findViewById(R.id.listView), R.id.txtMessage);
    }

    /** The call was sent, and the sync that follows it is over. */
    private boolean synced(Activity room, String call) {
        // sentBy is one JSON line per call from me, in arrival order.
        String sent = Pm.sentBy(me[0]);
        // The call must appear and a later offset_message call must follow it. For example, if the
        // call is at index 100 and the last offset_message is at 250, the sync came after it; if
        // the only offset_message is at 50, it did not. The sync spinner must also be gone.
        return sent.contains(call) && sent.lastIndexOf("offset_message") > sent.indexOf(call)
                && room.findViewById(R.id.progressSync).getVisibility() == View.GONE;
    }

    private static void type(PMChatRoomActivity room, String text) {
        ((EditText) room.findViewById(R.id.txtMessageInput)).setText(text);
        // The input is filled before the click, because Send reads the field when it is tapped.
        room.findViewById(R.id.btnSend).performClick();
    }

    @Test
    public void groupRoomSyncsSendsPagesOlderRowsAndCopies() {
        // Bob's group starts with m0; the loop adds m1 to m12, so 13 messages in all.
        long study = Pm.conversation(bob, me, "Study", "m0");
        for (int i = 1; i < 13; i++) {
            Harness.rpc(bob, "create_message", study, "m" + i);
        }
        // The newest 10 of 13 are m3 to m12, which is why the first row is m3.
        PMChatRoomActivity room = openFromInbox(10); // the newest page of 10
        assertEquals("m3", texts(room).get(0));
        // Adds m13 to m39, 40 messages in all; the refresh must bring the list to 37, the 10 shown
        // plus 27 new ones.
        for (int i = 13; i < 40; i++) {
            Harness.rpc(bob, "create_message", study, "m" + i);
        }
        room.findViewById(R.id.btnRefresh).performClick();
        // Besides the count, the refresh must have sent a call containing the conversation id with
        // 1 and 10, followed by a sync.
        assertTrue(Harness.waitFor(() -> texts(room).size() == 37 && synced(room, "[" + study + ",1,10]"), 5000));
        type(room, "hello"); // refused while a sync runs, hence the waits
        // One more row after sending; the logged call carries the conversation id, the text and an
        // app_message_id kwarg.
        assertTrue(Harness.waitFor(() -> texts(room).size() == 38
                && synced(room, "\"args\":[" + study + ",\"hello\"],\"kwargs\":{\"app_message_id\""), 5000));

        ListView list = room.findViewById(R.id.listView);
        // Row 37 is the last of 38, my "hello"; a long press on its bubble shows the selection
        // bar.
        Pm.row(list, 37).findViewById(R.id.layoutBubble).performLongClick();
        assertEquals(View.VISIBLE, room.findViewById(R.id.layoutSelection).getVisibility());
        room.findViewById(R.id.btnCopy).performClick();
        // Copy puts the selected message's text on the clipboard as the first item of the primary
        // clip.
        assertEquals("hello", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString());

        // In a group room, the title opens the member screen.
        room.findViewById(R.id.txtTitle).performClick();
        Intent members = shadowOf(room).getNextStartedActivity();
        assertEquals(PMChatRoomDetailActivity.class.getName(), members.getComponent().getClassName());

        // reopened, the room shows the newest 20 cached rows, and 25 more once the list reaches the top
        PMChatRoomActivity again = Robolectric.buildActivity(PMChatRoomActivity.class, room.getIntent()).setup().get();
        // A second room on the same intent reads from the cache and shows only the newest 20 of
        // the 38 rows.
        assertTrue(Harness.waitFor(() -> texts(again).size() == 20, 5000));
        ((ListView) again.findViewById(R.id.listView)).setSelection(0);
        // Scrolling to the top loads older cached rows; only 18 remain, so the count ends at 38.
        assertTrue(Harness.waitFor(() -> texts(again).size() == 38, 5000));
    }

    @Test
    public void firstMessageToAFriendCreatesTheConversationAndPushesSync() {
        // A bare activity is the caller, so the intent it starts can be read back from its shadow.
        Activity profile = Robolectric.setupActivity(Activity.class);
        PMChatRoomPresenter.startWithUser(profile, "Bob", bobUid); // a profile's "send message"
        // The room opens with Bob's uid and no conversation id yet.
        PMChatRoomActivity room = Robolectric.buildActivity(PMChatRoomActivity.class,
                shadowOf(profile).getNextStartedActivity()).setup().get();
        type(room, "hi bob");
        assertTrue(Harness.waitFor(() -> texts(room).equals(Arrays.asList("hi bob")), 5000));
        // The first message to a friend goes out as create_conversation, with Bob's uid in a list,
        // a null subject and the text.
        assertTrue(Pm.sentBy(me[0]).contains("\"function\":\"create_conversation\",\"args\":[[" + bobUid + "],null,\"hi bob\"]"));

        // Bob's call with a null subject makes a one-to-one conversation with me.
        long id = Pm.conversation(bob, me, null, "hi you"); // the same one-to-one conversation
        // A push flagged one_to_one makes the open room reload and show Bob's reply after mine.
        Pm.push("{\"conversation_id\":" + id + ",\"one_to_one\":true,\"message\":\"hi you\"}");
        assertTrue(Harness.waitFor(() -> texts(room).equals(Arrays.asList("hi bob", "hi you")), 5000));

        room.findViewById(R.id.txtTitle).performClick();
        Intent bobs = shadowOf(room).getNextStartedActivity();
        // In a one-to-one room, the title opens the other member's profile, with his uid in
        // KEY_USER_ID.
        assertEquals(ProfileActivity.class.getName(), bobs.getComponent().getClassName());
        assertEquals(bobUid, bobs.getLongExtra("KEY_USER_ID", 0));
    }

    @Test
    public void aPushNotificationOpensTheRoomAndTheAdminComesFromTheCache() {
        long club = Pm.conversation(bob, me, "Club", "hi");
        // Opening the inbox caches the group; the admin the room reports later comes from there.
        inbox(); // the group is cached
        Harness.rpc(bob, "create_message", club, "news");
        Pm.push("{\"conversation_id\":" + club + ",\"subject\":\"Club\",\"message\":\"news\"}");
        // The push posts a notification; the first one posted is taken.
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        // The notification's saved content intent opens the room, which then holds "hi" and
        // "news".
        PMChatRoomActivity room = open(shadowOf(shown.contentIntent).getSavedIntent(), 2);
        room.findViewById(R.id.txtTitle).performClick();
        Intent members = shadowOf(room).getNextStartedActivity();
        // Bob made the group, so he is the admin.
        assertEquals(bobUid, members.getLongExtra("KEY_ADMIN_ID", 0));
        // The default is true, so false must come from the intent itself.
        assertFalse(members.getBooleanExtra("KEY_IS_ADMIN", true));
    }

    /** The retry view of my message "ping" (sent within Bob's second, it may sort above his). */
    private static View retry(Activity room) {
        // Looked up by text on each call, since "ping" and "yo" may be in either order.
        return Pm.row(room.findViewById(R.id.listView), texts(room).indexOf("ping")).findViewById(R.id.btnRetry);
    }

    @Test
    public void aFailedMessageShowsRetryAndATapResendsIt() {
        Pm.conversation(bob, me, null, "yo");
        PMChatRoomActivity room = openFromInbox(1);
        // With Bob blocking me, my next create_message is refused.
        Harness.rpc(bob, "block_user", me[0]);
        type(room, "ping");
        assertTrue(Harness.waitFor(() -> Pm.last(me[0], "create_message") != null, 5000));
        // The server logs the refused send with status 406.
        assertEquals(406, Pm.last(me[0], "create_message").get("status").getAsInt());
        // The refresh makes the room show the failed row's retry button.
        room.findViewById(R.id.btnRefresh).performClick();
        assertTrue(Harness.waitFor(() -> retry(room).getVisibility() == View.VISIBLE, 5000));

        Harness.rpc(bob, "unblock_user", me[0]);
        retry(room).performClick();
        // After the unblock, the retry resends; both rows show, in order, and the retry button
        // hides.
        assertTrue(Harness.waitFor(() -> texts(room).equals(Arrays.asList("yo", "ping"))
                && retry(room).getVisibility() == View.GONE, 5000));
        assertEquals(200, Pm.last(me[0], "create_message").get("status").getAsInt());
    }

    /** Taps an item of the open attach menu (a support PopupMenu, the newest window). */
    private static void pickMenuItem(int position) {
        // mViews lists the root view of each window; the last one is the newest window, the attach
        // popup.
        List<View> windows = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        View v = windows.get(windows.size() - 1);
        // Descends through each first child until the popup's ListView.
        while (!(v instanceof ListView)) {
            v = ((ViewGroup) v).getChildAt(0);
        }
        ((ListView) v).performItemClick(null, position, position);
    }

    @Test
    public void sendsAPhotoAndAVoiceNote() throws Exception {
        long club = Pm.conversation(bob, me, "Club", "m0");
        // Granted up front so the camera, recorder and file writes proceed without a permission
        // prompt.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PMChatRoomActivity room = openFromInbox(1);
        room.findViewById(R.id.btnMenu).performClick();
        pickMenuItem(0); // camera
        ShadowActivity.IntentForResult camera = shadowOf(room).getNextStartedActivityForResult();
        // Writes a 64x64 JPEG where ImagePicker expects the camera's output, before the result
        // arrives.
        try (FileOutputStream out = new FileOutputStream(ImagePicker.IMAGE_FILE_LOCATION)) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result has null data; the room reads the picture from the file written above.
        shadowOf(room).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertTrue(Harness.waitFor(() -> Pm.sentBy(me[0]).contains("\"upload\":\"/image_upload\""), 5000));
        // waitFor with a predicate that is never true just waits out its 200 ms.
        Harness.waitFor(() -> false, 200);
        View send = room.findViewById(R.id.btnSend);
        RecordButton record = room.findViewById(R.id.btnRecord);
        assertEquals(View.VISIBLE, send.getVisibility()); // a photo alone can be sent
        // An empty text with a pending photo still sends.
        type(room, "");
        // The logged args for a send with empty text.
        String empty = "\"args\":[" + club + ",\"\"]";
        assertTrue(Harness.waitFor(() -> Pm.sentBy(me[0]).contains(empty), 5000));
        assertEquals(1, Pm.last(me[0], "create_message").getAsJsonObject("kwargs").getAsJsonArray("images").size());
        // Once the photo is sent, the empty composer shows Record in place of Send.
        assertEquals(View.VISIBLE, record.getVisibility()); // the composer is empty again
        assertEquals(View.GONE, send.getVisibility());


        // hold Record for a second, then let go
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Holds the button for 1100 ms, just over a second.
        Harness.waitFor(() -> false, 1100);
        // Fills the recorder's output file with 2048 zero bytes, read through the button's
        // audioRecord field.
        try (FileOutputStream out = new FileOutputStream(
                ReflectionHelpers.<AudioRecorder>getField(record, "audioRecord").getOutputPath())) {
            out.write(new byte[2048]); // what the microphone recorded
        }
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        // A second empty-args call makes the first and last index differ, so the voice note was
        // sent.
        assertTrue(Harness.waitFor(() -> Pm.sentBy(me[0]).indexOf(empty) != Pm.sentBy(me[0]).lastIndexOf(empty), 5000));
        assertEquals(1, Pm.last(me[0], "create_message").getAsJsonObject("kwargs").getAsJsonArray("medias").size());
        assertTrue(Pm.sentBy(me[0]).contains("\"function\":\"post_upload_media\""));
    }
}
