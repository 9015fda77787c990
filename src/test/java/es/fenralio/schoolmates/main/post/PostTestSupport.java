/*
 * Static helpers shared by the post tests, built on the Harness server's log of received calls and
 * on Robolectric shadows. mark() stores how far that log had grown, and last and args search only
 * the entries after it, so each test must call mark() in its setup before the calls it checks.
 * open builds the post screen and waits until it has loaded. row and text render adapter rows on
 * demand. mention, pick, press and report drive whichever popup or dialog was shown last.
 */
package es.fenralio.schoolmates.main.post;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import es.fenralio.R;
import es.fenralio.schoolmates.Harness;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the post and comment tests share. */
public final class PostTestSupport {
    /**
     * An index into the server's log; it is static, so each test has to set it again through
     * mark().
     */
    private static int mark;

    private PostTestSupport() {
    }

    public static void mark() {
        mark = Harness.server().received().size();
    }

    /**
     * Scans every entry after the mark and keeps the last match, so the newest call wins; it
     * returns null when none has come yet.
     */
    public static JsonObject last(String function) {
        JsonObject found = null;
        List<JsonObject> all = Harness.server().received();
        for (JsonObject o : all.subList(mark, all.size())) {
            // Entries with no "function" key are skipped, not treated as a mismatch.
            if (o.has("function") && function.equals(o.get("function").getAsString())) {
                found = o;
            }
        }
        return found;
    }

    /** The args of the RPC's last call since mark(), once it has come. */
    public static String args(String function) {
        // Waits up to 5 seconds for the call; on timeout the assertion message is the function
        // name.
        assertTrue(function, Harness.waitFor(() -> last(function) != null, 5000));
        // Returns the args array as JSON text, e.g. "[42]", so tests compare the exact text.
        return last(function).get("args").toString();
    }

    public static long id(JsonObject reply) {
        return reply.getAsJsonObject("body").get("id").getAsLong();
    }

    public static long uid(String token) {
        return Harness.rpc(token, "get_user_info").getAsJsonObject("body").get("uid").getAsLong();
    }

    /**
     * Each user sends add_friend to the other, so the friendship exists from both sides.
     */
    public static void befriend(String a, String b) {
        Harness.rpc(a, "add_friend", uid(b));
        Harness.rpc(b, "add_friend", uid(a));
    }

    /** The post screen, once the post and its first comments are shown. */
    public static PostPlusCommentActivity open(Intent intent) {
        // setup() takes the activity through create, start and resume.
        PostPlusCommentActivity a = Robolectric.buildActivity(PostPlusCommentActivity.class, intent).setup().get();
        // Loaded means the post has arrived and the footer no longer reads "loading", so the first
        // page of comments is shown too.
        assertTrue(Harness.waitFor(() -> a.post != null && !loading(a), 5000));
        return a;
    }

    /** The post screen with the extras a feed card passes. */
    public static PostPlusCommentActivity open(long postId) {
        return open(new Intent(RuntimeEnvironment.getApplication(), PostPlusCommentActivity.class)
                .putExtra("postId", postId).putExtra("isAdsPost", false).putExtra("disableComment", false));
    }

    public static TextView footer(Activity a) {
        return (TextView) a.findViewById(R.id.txtHeaderFooter);
    }

    public static boolean loading(Activity a) {
        // The footer shows the loading string only while a page is being fetched.
        return footer(a).getText().toString().equals(a.getString(R.string.loading));
    }

    public static View row(ListView list, int position) {
        // A null convertView makes the adapter build a new row on every call, so the row reflects
        // current data, and clicks on it reach the listeners the adapter binds.
        return list.getAdapter().getView(position, null, list);
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Types "@" and the start of a friend's name, and picks the first friend offered. */
    public static void mention(EditText input, String prefix) {
        // Appending, rather than setting the text, keeps what was typed before and triggers the
        // mention lookup.
        input.append("@" + prefix);
        // The popup and its list can appear before any friend is loaded, so the wait also needs at
        // least one entry.
        assertTrue(Harness.waitFor(() -> tags() != null && tags().getAdapter().getCount() > 0, 5000));
        row(tags(), 0).performClick();
    }

    private static ListView tags() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Returns null when there is no popup, no list in it, or no adapter yet, so the wait above
        // keeps polling.
        ListView list = popup == null ? null : (ListView) popup.getContentView().findViewById(R.id.listView);
        return list != null && list.getAdapter() != null ? list : null;
    }

    /** Picks an item of the menu on screen. */
    public static void pick(int item) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, 0);
        // Runs the main-thread work the item click posted, such as showing the next dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses a button of the alert on screen. */
    public static void press(int button) {
        // Idles first so the dialog is shown and its buttons exist before one is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
    }

    /** Fills the report dialog on screen (type, reason, text) and sends it. */
    public static void report(int type, int reason, String more) {
        // The spinner arguments are positions in their lists, not the values that are sent.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((android.widget.Spinner) d.findViewById(R.id.spinnerType)).setSelection(type);
        ((android.widget.Spinner) d.findViewById(R.id.spinnerReason)).setSelection(reason);
        ((EditText) d.findViewById(R.id.txtAdditional)).setText(more);
        press(AlertDialog.BUTTON_POSITIVE);
    }
}
