/*
 * Robolectric tests of NewPostActivity against the Harness server. Each test launches the screen
 * with the isViewingSecret extra, sets txtContent, taps btnDone and confirms with the positive
 * dialog button. It then reads the publish_post call through PostTestSupport's args() and last().
 * setUp loads the school database, because the secret post's school tags come from it. It also
 * calls PostTestSupport.mark(), which the third test calls again before taps that must send
 * nothing.
 */
package es.fenralio.schoolmates.main.post;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import es.fenralio.R;
import es.fenralio.schoolmates.FeedMessageCache;
import es.fenralio.schoolmates.Harness;
import es.fenralio.schoolmates.main.SchoolProfileActivity;

import static es.fenralio.schoolmates.main.post.PostTestSupport.args;
import static es.fenralio.schoolmates.main.post.PostTestSupport.last;
import static es.fenralio.schoolmates.main.post.PostTestSupport.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A new post, as MainActivity's new-post button opens it. */
@RunWith(RobolectricTestRunner.class)
public class NewPostActivityTest {
    private Application app;
    private String token;

    @Before
    public void setUp() {
        Harness.server();
        app = RuntimeEnvironment.getApplication();
        // The nanoTime suffix gives each test a new user with no earlier posts or schools.
        token = Harness.signIn(app, "np" + System.nanoTime() + "@school.example");
        // As SplashActivity leaves it: the school database.
        FeedMessageCache.initDatabase(app);
        FeedMessageCache.importSchoolsFromAssets(app);
        PostTestSupport.mark();
    }

    private ActivityController<NewPostActivity> launch(boolean secret) {
        // With isViewingSecret true the post goes out as "anonymous"; with false it goes out as
        // "realname".
        ActivityController<NewPostActivity> c = Robolectric.buildActivity(NewPostActivity.class,
                new Intent(app, NewPostActivity.class).putExtra("isViewingSecret", secret)).setup();
        // btnDone only counts as ready once it is shown, which is why every test waits here before
        // typing.
        assertTrue(Harness.waitFor(() -> c.get().btnDone.isShown(), 5000));
        return c;
    }

    private static void publish(NewPostActivity a, String text) {
        a.txtContent.setText(text);
        a.btnDone.performClick();
        // Confirms the publish dialog that btnDone opens.
        press(AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void anonymousPostWithSchoolTagsIsValidatedOpensItsSchoolAndIsDeleted() {
        // Gives the user school 1, which the secret post then takes as its first "from" tag.
        Harness.rpc(token, "add_school_resume", 1, "2010-01-01");
        NewPostActivity a = launch(true).get();
        // The user's school is the first "from" tag; a "to" school comes from the picker.
        assertEquals("HVC", ((TextView) a.layoutTagFrom.getChildAt(0)).getText().toString());
        a.findViewById(R.id.btnAddToSchool).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        // Feeds back the picker's result for school 7 without running the picker screen.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("KEY_PICKED_SCHOOL_ID", 7L));
        publish(a, "secret hello");

        // An anonymous post sends null as its visibility.
        assertEquals("[\"anonymous\",null,\"secret hello\"]", args("publish_post"));
        // School ids go out as strings, each tag with its desc, grouped under "from" and "to".
        assertEquals("{\"from\":[{\"id\":\"1\",\"desc\":\"HVC\"}],\"to\":[{\"id\":\"7\",\"desc\":\"HBU\"}]}",
                last("publish_post").getAsJsonObject("kwargs").get("tag_list").toString());
        assertTrue(Harness.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 3000));
        AlertDialog result = (AlertDialog) ShadowDialog.getLatestDialog();
        // After publishing, a dialog says the post is being validated. Its neutral button closes
        // the screen.
        assertEquals(app.getString(R.string.new_post_alert_validating), PostTestSupport.text(result.getWindow().getDecorView(), android.R.id.message));
        result.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertTrue(Harness.waitFor(a::isFinishing, 2000));

        // Its card opens the school, and it is deleted as an anonymous post.
        long post = Harness.rpc(token, "page_user_posts", 1, 10).getAsJsonArray("body").get(0).getAsJsonArray()
                .get(0).getAsJsonObject().get("id").getAsLong();
        PostPlusCommentActivity shown = PostTestSupport.open(post);
        View card = PostTestSupport.row((ListView) shown.findViewById(R.id.listView), 0);
        // On an anonymous post the avatar opens the post's "from" school, id 1.
        card.findViewById(R.id.imgAvatar).performClick();
        Intent school = shadowOf(shown).getNextStartedActivity();
        assertEquals(SchoolProfileActivity.class.getName(), school.getComponent().getClassName());
        assertEquals(1L, school.getLongExtra("schoolId", -1));
        card.findViewById(R.id.btnDelete).performClick();
        // Picks the first entry of the card's menu, which deletes the post after the confirmation
        // below.
        PostTestSupport.pick(0);
        press(AlertDialog.BUTTON_POSITIVE);
        // An anonymous post is deleted with delete_anonymous_post.
        assertEquals("[" + post + "]", args("delete_anonymous_post"));
        assertTrue(Harness.waitFor(shown::isFinishing, 3000));
    }

    @Test
    public void realNamePostForEveryoneMentionsAFriend() {
        String friend = Harness.register("pal" + System.nanoTime() + "@school.example");
        // Makes the two users friends, so the mention picker can offer the friend.
        PostTestSupport.befriend(token, friend);
        NewPostActivity a = launch(false).get();
        a.findViewById(R.id.layoutVisibility).performClick();
        // Visibility is chosen in a popup window, found through the application's shadow.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.btnEveryone).performClick();
        assertEquals(app.getString(R.string.everyone), a.txtVisibility.getText().toString());
        a.txtContent.setText("hi");
        PostTestSupport.mention(a.txtContent, "pal");
        a.btnDone.performClick();
        press(AlertDialog.BUTTON_POSITIVE);

        // startsWith, because the mention inserted after "hi @pal" goes on beyond the part that is
        // known here.
        assertTrue(args("publish_post").startsWith("[\"realname\",\"everyone\",\"hi @pal"));
        // Mentions go out under the "@" key of tag_list, each with the mentioned user's uid.
        JsonObject at = last("publish_post").getAsJsonObject("kwargs").getAsJsonObject("tag_list").getAsJsonArray("@").get(0).getAsJsonObject();
        assertEquals(PostTestSupport.uid(friend), at.get("uid").getAsLong());
    }

    @Test
    public void draftIsKeptAndEmptyOrTooFrequentPostsAreRefused() {
        ActivityController<NewPostActivity> first = launch(false);
        first.get().txtContent.setText("my draft");
        // The first instance is fully torn down, so the draft has to survive into a new activity.
        first.pause().stop().destroy();
        NewPostActivity again = launch(false).get();
        assertEquals("my draft", again.txtContent.getText().toString());
        publish(again, "my draft");
        args("publish_post");

        NewPostActivity next = launch(false).get();
        // After a post is published, the next new post starts empty.
        assertEquals("", next.txtContent.getText().toString());
        next.btnDone.performClick();
        // An empty post is refused with a toast before any call is sent.
        assertEquals(app.getString(R.string.at_least_one_word_or_one_pic), ShadowToast.getTextOfLatestToast());
        // Called again before the refused taps, after which last("publish_post") must be null.
        PostTestSupport.mark();
        next.txtContent.setText("too soon");
        next.btnDone.performClick();
        // A post right after the previous one is refused as too frequent.
        assertEquals(app.getString(R.string.not_publish_post_often), ShadowToast.getTextOfLatestToast());
        // Lets 300 ms pass, so a request sent in spite of the refusal would have reached the
        // server.
        Harness.waitFor(() -> false, 300);
        assertNull(last("publish_post"));
    }
}
