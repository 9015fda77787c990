/*
 * Robolectric tests for the screen that shows one post with its comments, run against the shared
 * test server that Harness starts. Each test first writes posts and comments through direct RPCs,
 * mostly as the second user. It then opens the screen through PostTestSupport.open, clicks real
 * views and checks two things: the RPCs the screen sent, read through args and last, and the rows
 * the list adapter renders. setUp has to call PostTestSupport.mark() after both users exist so
 * that the checks only see calls made after it.
 */
package es.fenralio.schoolmates.main.post;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.text.Spanned;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import es.fenralio.R;
import es.fenralio.schoolmates.CommentOrderPrefs;
import es.fenralio.schoolmates.Harness;
import es.fenralio.schoolmates.utils.ImagePicker;

import static es.fenralio.schoolmates.main.post.PostTestSupport.args;
import static es.fenralio.schoolmates.main.post.PostTestSupport.id;
import static es.fenralio.schoolmates.main.post.PostTestSupport.last;
import static es.fenralio.schoolmates.main.post.PostTestSupport.open;
import static es.fenralio.schoolmates.main.post.PostTestSupport.pick;
import static es.fenralio.schoolmates.main.post.PostTestSupport.press;
import static es.fenralio.schoolmates.main.post.PostTestSupport.row;
import static es.fenralio.schoolmates.main.post.PostTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** One post with its comments: pages, order, a new comment, likes, the comment menu, post links. */
@RunWith(RobolectricTestRunner.class)
public class PostPlusCommentActivityTest {
    private Application app;
    /**
     * Token of the signed-in user the screen runs as; that user likes, comments, edits, deletes
     * and reports.
     */
    private String token;
    /**
     * Token of a second registered user who writes most of the posts and comments the screen
     * shows.
     */
    private String other;

    @Before
    public void setUp() {
        Harness.server();
        app = RuntimeEnvironment.getApplication();
        // The nanoTime suffix gives each test a fresh address, so users from earlier tests on the
        // shared server never collide.
        token = Harness.signIn(app, "pc" + System.nanoTime() + "@school.example");
        other = Harness.register("pal" + System.nanoTime() + "@school.example");
        // Records how many calls the server has received so far, so args and last skip the sign-in
        // and registration traffic above.
        PostTestSupport.mark();
    }

    /**
     * Renders the row afresh through the adapter, so it reads current data; positions include the
     * post row and section labels, not only comments.
     */
    private static String comment(ListView list, int position) {
        return text(row(list, position), R.id.txtMessage);
    }

    @Test
    public void hotLatestAndOlderCommentsThenOldestFirst() {
        long post = id(Harness.rpc(other, "publish_post", "realname", "everyone", "the post"));
        // Sized 13 so that c[i] holds the id of comment "c" + i for i from 1 to 12; c[0] stays
        // unused.
        long[] c = new long[13];
        for (int i = 1; i <= 12; i++) {
            c[i] = id(Harness.rpc(other, "reply_post", post, "realname", "c" + i));
        }
        // One like on c1 puts it in a HOT section above LATEST, which shifts every later row down
        // by two.
        Harness.rpc(token, "like_comment", c[1]);
        PostPlusCommentActivity a = open(post);
        ListView list = (ListView) a.findViewById(R.id.listView);
        // post, HOT, c1, LATEST, c12 ... c3, footer
        assertEquals("c1", comment(list, 2));
        // First page: post at 0, HOT at 1, c1 at 2, LATEST at 3, then ten comments c12..c3 at
        // 4..13, so c3 sits at 13 and the footer at 14.
        assertEquals("c3", comment(list, 13));
        PostTestSupport.footer(a).performClick();
        // The older page is asked for by the post id and the id of c3, the oldest comment shown,
        // with -10 as the last argument.
        assertEquals("[" + post + "," + c[3] + ",-10]", args("offset_comment"));
        // 17 rows = the 15 before, plus c2 and c1 appended at 14 and 15, with the footer moving to
        // 16.
        assertTrue(Harness.waitFor(() -> list.getAdapter().getCount() == 17 && comment(list, 15).equals("c1"), 3000));

        // Row 3 is the LATEST label, which carries the sort button.
        row(list, 3).findViewById(R.id.btnSort).performClick();
        // The newest page_comments call must ask for reverse order, and c1 must then come first at
        // row 4; HOT and LATEST still fill rows 1 to 3.
        assertTrue(Harness.waitFor(() -> last("page_comments").getAsJsonObject("kwargs").get("reverse").getAsBoolean()
                && comment(list, 4).equals("c1"), 3000));
        // The chosen order is also saved in the app's preferences.
        assertTrue(CommentOrderPrefs.isReverseComment(app));
    }

    @Test
    public void olderPageArrivingAfterTheOrderChangeIsDropped() {
        long post = id(Harness.rpc(other, "publish_post", "realname", "everyone", "the post"));
        for (int i = 1; i <= 12; i++) {
            Harness.rpc(other, "reply_post", post, "realname", "c" + i);
        }
        // No likes here, so there is no HOT section.
        PostPlusCommentActivity a = open(post);
        ListView list = (ListView) a.findViewById(R.id.listView);
        // post, LATEST, c12 ... c3, footer
        assertEquals("c3", comment(list, 11));
        List<Runnable> held = new ArrayList<>();
        // From here the AsyncTasks are held in a list instead of running, so the test decides in
        // which order the two replies arrive.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        try {
            PostTestSupport.footer(a).performClick();              // offset_comment, older than c3
            row(list, 1).findViewById(R.id.btnSort).performClick(); // page_comments, oldest first
            // Exactly two tasks are held: the footer's request for older comments and the sort
            // button's request for the first page.
            assertEquals(2, held.size());
            held.get(1).run();                                      // the new order answers first
            // Oldest first, the ten comments c1..c10 fill rows 2..11.
            assertTrue(Harness.waitFor(() -> comment(list, 2).equals("c1") && comment(list, 11).equals("c10"), 3000));
            held.get(0).run();                                      // then the older page of the old order
            // Runs whatever the stale page posted to the main thread before the row count is
            // checked.
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            // Restores the default executor even when an assertion fails, so later tests run their
            // tasks normally.
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
        // post, LATEST, c1 ... c10, footer: nothing of the old order appended
        assertEquals(13, list.getAdapter().getCount());
    }

    @Test
    public void commentWithMentionAndPictureIsPostedAndLiked() throws Exception {
        // Only friends are offered in the mention list, so the two users must be friends before
        // "@pal" can be picked.
        PostTestSupport.befriend(token, other);
        PostPlusCommentActivity a = open(id(Harness.rpc(other, "publish_post", "realname", "everyone", "the post")));
        EditText input = (EditText) a.findViewById(R.id.txtCommentMessage);
        input.setText("hi");
        PostTestSupport.mention(input, "pal");
        // Granted up front, so the camera button starts the capture at once and no permission
        // prompt appears.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        a.findViewById(R.id.btnCamera).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();
        // Plays the camera app: it writes a small JPEG to the fixed path the picker reads after a
        // successful capture.
        try (FileOutputStream out = new FileOutputStream(ImagePicker.IMAGE_FILE_LOCATION)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result carries no data intent, so the picture can only come from the file written
        // above.
        shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK, null);
        ViewGroup images = (ViewGroup) a.findViewById(R.id.layoutImages);
        // Submitting before the upload shows "done" could send the comment without its image.
        assertTrue(Harness.waitFor(() -> text(images, R.id.txtImageUploadProgress).equals(app.getString(R.string.done)), 5000));
        a.findViewById(R.id.btnCommentSubmit).performClick();

        // The text starts with the typed "hi" followed by the mention that was picked.
        assertTrue(args("reply_post").contains(",\"realname\",\"hi @pal"));
        JsonObject kwargs = last("reply_post").getAsJsonObject("kwargs");
        assertEquals(1, kwargs.getAsJsonArray("images").size());
        // The mention goes out separately in tag_list under "@", and its first entry holds the uid
        // of the second user.
        assertEquals(PostTestSupport.uid(other), kwargs.getAsJsonObject("tag_list").getAsJsonArray("@").get(0)
                .getAsJsonObject().get("uid").getAsLong());
        ListView list = (ListView) a.findViewById(R.id.listView);
        // 4 rows: the post, one label, the new comment at 2, and the footer.
        assertTrue(Harness.waitFor(() -> list.getAdapter().getCount() == 4 && comment(list, 2).startsWith("hi @pal"), 5000));

        row(list, 2).findViewById(R.id.btnCommentLike).performClick();
        // Waits until the like RPC has actually been sent before the count is read.
        args("like_comment");
        assertTrue(Harness.waitFor(() -> text(row(list, 2), R.id.txtCommentLikeCount).equals("1"), 3000));
        row(list, 2).findViewById(R.id.btnCommentLike).performClick();
        args("unlike_comment");
        assertTrue(Harness.waitFor(() -> text(row(list, 2), R.id.txtCommentLikeCount).equals("0"), 3000));
    }

    @Test
    public void ownCommentIsEditedAndDeletedAndAnothersIsReported() {
        long post = id(Harness.rpc(other, "publish_post", "realname", "everyone", "the post"));
        // "theirs" is written before "mine", so with newest first "mine" shows at row 2 and
        // "theirs" at row 3.
        long theirs = id(Harness.rpc(other, "reply_post", post, "realname", "theirs"));
        long mine = id(Harness.rpc(token, "reply_post", post, "realname", "mine"));
        PostPlusCommentActivity a = open(post);
        ListView list = (ListView) a.findViewById(R.id.listView);
        // Own comment: Reply, Edit, Delete, Copy; another's: Reply, Report, Copy.
        row(list, 2).findViewById(R.id.txtMessage).performClick();
        pick(1);
        // The edit form is a fragment found under its class name as the tag.
        CommentFragment edit = (CommentFragment) a.getSupportFragmentManager().findFragmentByTag(CommentFragment.class.getName());
        EditText input = (EditText) edit.getView().findViewById(R.id.txtCommentMessage);
        assertEquals("mine", input.getText().toString());
        input.setText("mine edited");
        edit.getView().findViewById(R.id.btnDone).performClick();
        assertEquals("[" + mine + "]", args("update_realname_comment"));
        // An empty back stack shows the edit fragment has closed.
        assertTrue(Harness.waitFor(() -> a.getSupportFragmentManager().getBackStackEntryCount() == 0
                && comment(list, 2).equals("mine edited"), 3000));

        row(list, 3).findViewById(R.id.txtMessage).performClick();
        pick(1);
        // Type index 1, reason index 7 and an empty text; the call below shows reason 7 sent as
        // "Abuse".
        PostTestSupport.report(1, 7, "");
        assertEquals("[1," + theirs + ",\"Abuse\",[]]", args("create_report"));

        row(list, 2).findViewById(R.id.txtMessage).performClick();
        pick(2);
        // Delete asks for confirmation first; nothing is sent until the positive button is
        // pressed.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("[" + mine + "]", args("delete_realname_comment"));
        // 4 rows remain: the post, LATEST, "theirs" and the footer.
        assertTrue(Harness.waitFor(() -> list.getAdapter().getCount() == 4 && comment(list, 2).equals("theirs"), 3000));
    }

    @Test
    public void postLinksOpenThePost() {
        JsonObject target = Harness.rpc(other, "publish_post", "realname", "everyone", "target").getAsJsonObject("body");
        // Posts are also reachable by this key, which is what the shared link carries.
        String key = target.get("key").getAsString();
        // A shared link opened in another app comes to this screen.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/post/" + key));
        // The manifest must route such a URL to this activity, so links opened from outside the
        // app land here.
        assertEquals(PostPlusCommentActivity.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        PostPlusCommentActivity a = open(view);
        // A screen opened by link loads the post through its key rather than a numeric id.
        assertEquals("[\"" + key + "\"]", args("get_post_from_key"));
        assertEquals("target", a.post.text);

        // The same link in a post opens the post in the app.
        PostPlusCommentActivity b = open(id(Harness.rpc(other, "publish_post", "realname", "everyone", "see " + view.getDataString())));
        TextView message = (TextView) row((ListView) b.findViewById(R.id.listView), 0).findViewById(R.id.txtMessageContainer);
        // The link in the text is rendered as a ProfileLinkSpan; the first such span is the post
        // link.
        ProfileLinkSpan[] spans = ((Spanned) message.getText()).getSpans(0, message.length(), ProfileLinkSpan.class);
        spans[0].onClick(message);
        // Tapping it starts a screen with the key in the "postKey" extra instead of handing the
        // URL to a browser.
        assertEquals(key, shadowOf(app).getNextStartedActivity().getStringExtra("postKey"));
    }
}
