/*
 * Tests SubCommentActivity against the harness server. setUp signs in one user and registers
 * another, who publishes a realname post and one comment on it. replies() opens the post screen
 * through PostTestSupport, clicks that comment's reply button, and builds SubCommentActivity from
 * the Intent sent for result once loading has ended. Rows are read by position: the parent at 0,
 * its reply count on that row, replies newest first from position 2, then a footer. One test
 * pages, likes, edits, reports and deletes replies; the other answers a reply with text and a
 * voice note.
 */
package es.fenralio.schoolmates.main.comment;

import android.Manifest;
import android.app.Application;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;

import es.fenralio.R;
import es.fenralio.schoolmates.Harness;
import es.fenralio.schoolmates.audio.model.RecordingState;
import es.fenralio.schoolmates.audio.view.AudioFragment;
import es.fenralio.schoolmates.main.comment.view.SubCommentActivity;
import es.fenralio.schoolmates.main.post.CommentFragment;
import es.fenralio.schoolmates.main.post.PostPlusCommentActivity;
import es.fenralio.schoolmates.main.post.PostTestSupport;

import static es.fenralio.schoolmates.main.post.PostTestSupport.args;
import static es.fenralio.schoolmates.main.post.PostTestSupport.id;
import static es.fenralio.schoolmates.main.post.PostTestSupport.pick;
import static es.fenralio.schoolmates.main.post.PostTestSupport.row;
import static es.fenralio.schoolmates.main.post.PostTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The replies under a comment, opened from the comment's reply button on the post screen. */
@RunWith(RobolectricTestRunner.class)
public class SubCommentActivityTest {
    private Application app;
    private String token;
    private String other;
    private long post;
    private long parent;

    @Before
    public void setUp() {
        Harness.server();
        app = RuntimeEnvironment.getApplication();
        token = Harness.signIn(app, "sc" + System.nanoTime() + "@school.example");
        other = Harness.register("o" + System.nanoTime() + "@school.example");
        post = id(Harness.rpc(other, "publish_post", "realname", "everyone", "the post"));
        // This comment's id is the one page_comments must send as branch_id.
        parent = id(Harness.rpc(other, "reply_post", post, "realname", "parent"));
    }

    private SubCommentActivity replies() {
        PostTestSupport.mark();
        PostPlusCommentActivity a = PostTestSupport.open(post);
        // The post has a single comment, taken here as row 2 of the post screen's list.
        row((ListView) a.findViewById(R.id.listView), 2).findViewById(R.id.btnReply).performClick();
        ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(5001, request.requestCode);
        SubCommentActivity s = Robolectric.buildActivity(SubCommentActivity.class, request.intent).setup().get();
        assertTrue(Harness.waitFor(() -> !PostTestSupport.loading(s), 5000));
        return s;
    }

    private static String reply(SubCommentActivity s, int position) {
        return text(row(s.getListView(), position), R.id.txtMessage);
    }

    @Test
    public void repliesArePagedAndOneIsLikedEditedReportedAndDeleted() {
        // Index 0 stays unused so that r[i] holds the id of reply "ri".
        long[] r = new long[13];
        for (int i = 1; i <= 12; i++) {
            r[i] = id(Harness.rpc(other, "reply_comment", parent, "realname", "r" + i));
        }
        // Posted last, this reply is the newest and so comes first, at position 2.
        long mine = id(Harness.rpc(token, "reply_comment", parent, "realname", "mine"));
        SubCommentActivity s = replies();
        ListView list = s.getListView();
        // parent, title, mine, r12 ... r4, footer
        assertEquals("parent", reply(s, 0));
        // Thirteen replies: twelve from the other user plus this user's own.
        assertEquals(app.getString(R.string.reply) + " (13)", text(row(list, 0), R.id.txtReply));
        assertEquals("mine", reply(s, 2));
        // One page holds ten replies: mine at 2, then r12 down to r4 at positions 3 to 11.
        assertEquals("r4", reply(s, 11));
        // Page 1 of ten for this post, narrowed to the parent's branch.
        assertEquals("[" + post + ",1,10]", args("page_comments"));
        assertEquals(parent, PostTestSupport.last("page_comments").getAsJsonObject("kwargs").get("branch_id").getAsLong());
        PostTestSupport.footer(s).performClick();
        // The older load counts ten back from the oldest reply shown, r4. r3 to r1 arrive, so 13
        // rows (parent, title, ten replies, footer) become 16, with r1 at position 14.
        assertEquals("[" + post + "," + r[4] + ",-10]", args("offset_comment"));
        assertTrue(Harness.waitFor(() -> list.getAdapter().getCount() == 16 && reply(s, 14).equals("r1"), 3000));

        // The like count goes to 1 and a second click unlikes it back to 0.
        row(list, 2).findViewById(R.id.btnCommentLike).performClick();
        assertEquals("[" + mine + "]", args("like_comment"));
        assertTrue(Harness.waitFor(() -> text(row(list, 2), R.id.txtCommentLikeCount).equals("1"), 3000));
        row(list, 2).findViewById(R.id.btnCommentLike).performClick();
        args("unlike_comment");
        assertTrue(Harness.waitFor(() -> text(row(list, 2), R.id.txtCommentLikeCount).equals("0"), 3000));

        // Own reply: Reply, Edit, Delete, Copy; another's: Reply, Report, Copy.
        row(list, 2).findViewById(R.id.txtMessage).performClick();
        // On an own reply, index 1 is Edit; on another user's reply, it is Report.
        pick(1);
        CommentFragment edit = (CommentFragment) s.getSupportFragmentManager().findFragmentByTag(CommentFragment.class.getName());
        ((EditText) edit.getView().findViewById(R.id.txtCommentMessage)).setText("mine edited");
        edit.getView().findViewById(R.id.btnDone).performClick();
        assertEquals("[" + mine + "]", args("update_realname_comment"));
        assertTrue(Harness.waitFor(() -> list.getAdapter().getCount() > 3 && reply(s, 2).equals("mine edited"), 3000));

        row(list, 3).findViewById(R.id.txtMessage).performClick();
        pick(1);
        PostTestSupport.report(1, 4, "");
        // The report names r12, the reply at position 3, with the chosen reason.
        assertEquals("[1," + r[12] + ",\"Advertising\",[]]", args("create_report"));

        row(list, 2).findViewById(R.id.txtMessage).performClick();
        // Index 2 on an own reply is Delete, and the dialog's positive button confirms it.
        pick(2);
        PostTestSupport.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("[" + mine + "]", args("delete_realname_comment"));
        // With this user's reply gone, r12 moves up to position 2.
        assertTrue(Harness.waitFor(() -> list.getAdapter().getCount() > 3 && reply(s, 2).equals("r12"), 3000));
    }

    @Test
    public void replyToAReplyWithAVoiceNote() {
        long first = id(Harness.rpc(other, "reply_comment", parent, "realname", "r1"));
        SubCommentActivity s = replies();
        // A reply's reply button puts its author in front of the text.
        row(s.getListView(), 2).findViewById(R.id.btnReply).performClick();
        EditText input = (EditText) s.findViewById(R.id.txtCommentMessage);
        // The author is inserted as a single CommentImageSpan covering their name.
        assertEquals(1, input.getText().getSpans(0, input.length(), CommentImageSpan.class).length);
        input.append("thanks");

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Any media source reports a 4000 ms duration, so the finished recording can be played
        // back.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        s.findViewById(R.id.btnAudio).performClick();
        Harness.waitFor(() -> false, 50);
        AudioFragment recorder = (AudioFragment) s.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        View record = recorder.getView().findViewById(R.id.btnRecord);
        // The first click starts recording and the second stops it, after which the recorder moves
        // to PLAY.
        record.performClick();
        record.performClick();
        assertTrue(Harness.waitFor(() -> recorder.getState() == AudioFragment.PlayState.PLAY, 2000));
        recorder.getView().findViewById(R.id.btnDone).performClick();
        ViewGroup attachments = (ViewGroup) s.findViewById(R.id.layoutImages);
        assertTrue(Harness.waitFor(() -> attachments.getChildCount() == 1, 2000));
        // Each attachment view's tag carries its RecordingState, whose mediaId is set once the
        // upload finishes.
        RecordingState audio = (RecordingState) attachments.getChildAt(0).getTag();
        assertTrue(Harness.waitFor(() -> audio.mediaId != null, 10000));
        // The reply count is read before sending so it can be compared afterwards.
        String count = PostTestSupport.text(row(s.getListView(), 0), R.id.txtReply);
        s.findViewById(R.id.btnCommentSubmit).performClick();

        // The reply is addressed to r1, not the parent, and the args hold only the typed text,
        // without the author span.
        assertEquals("[" + first + ",\"realname\",\"thanks\"]", args("reply_comment"));
        assertEquals(audio.mediaId.longValue(), PostTestSupport.last("reply_comment").getAsJsonObject("kwargs")
                .getAsJsonArray("medias").get(0).getAsJsonObject().get("media_id").getAsLong());
        // Five rows: parent, title, "thanks", r1, footer.
        assertTrue(Harness.waitFor(() -> s.getListView().getAdapter().getCount() == 5 && reply(s, 2).equals("thanks"), 5000));
        assertEquals(0, attachments.getChildCount());
        // The parent's reply count on the top row has taken the new reply.
        assertEquals(count.replace("(1)", "(2)"), PostTestSupport.text(row(s.getListView(), 0), R.id.txtReply));
        // The old count must have ended in "(1)", or the replace above would have left it
        // unchanged.
        assertTrue(count.endsWith("(1)"));
    }
}
