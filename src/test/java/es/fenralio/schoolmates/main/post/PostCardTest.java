/*
 * Robolectric tests of the post card, reached either through PostTestSupport.open or from the
 * social feed on MainActivity's home screen. Each test makes posts with Harness RPC calls, taps
 * views on the card or in its menus, and checks the calls sent and the texts shown. setUp clears
 * FeedMessageCache.daoSession before initDatabase. The link-preview test serves a page from a
 * local HttpServer, and it turns the preview off through SettingActivity's switch. It restores the
 * static SettingActivity.linkPreviewEnabled afterwards.
 */
package es.fenralio.schoolmates.main.post;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.time.Duration;

import es.fenralio.R;
import es.fenralio.schoolmates.FeedMessageCache;
import es.fenralio.schoolmates.Harness;
import es.fenralio.schoolmates.main.MainActivity;
import es.fenralio.schoolmates.main.SettingActivity;
import es.fenralio.schoolmates.main.YoutubePlayerFragment;
import es.fenralio.schoolmates.main.feed.PostListFragment;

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

/** The post card: from the feed, like, report, share, forward, edit, delete, author, link previews. */
@RunWith(RobolectricTestRunner.class)
public class PostCardTest {
    private Application app;
    private String token;

    @Before
    public void setUp() {
        Harness.server();
        app = RuntimeEnvironment.getApplication();
        token = Harness.signIn(app, "card" + System.nanoTime() + "@school.example");
        // As in a new process, the feed cache is this test's own, not an earlier test's.
        FeedMessageCache.daoSession = null;
        FeedMessageCache.initDatabase(app);
    }

    private static View card(PostPlusCommentActivity a) {
        // The post screen's card is row 0 of its list, built fresh each time it is called.
        return row((ListView) a.findViewById(R.id.listView), 0);
    }

    /** The social feed of the home screen, once it shows its one post. */
    private static ListView socialFeed(MainActivity main) {
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewPagerMain);
        // Waits until the pager has more than one page, since the social feed is its last page.
        assertTrue(Harness.waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() > 1, 5000));
        main.findViewById(R.id.btnSocial).performClick();
        // Lets the main looper run one second of scheduled work, so the tap on btnSocial takes
        // effect.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        PostListFragment social = (PostListFragment) ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(pager.getAdapter().getCount() - 1);
        assertTrue(Harness.waitFor(() -> social.getView() != null, 5000));
        ListView feed = (ListView) social.getView().findViewById(R.id.listView);
        // Headers plus two rows: the one post and the footer.
        assertTrue(Harness.waitFor(() -> feed.getAdapter().getCount() == feed.getHeaderViewsCount() + 2, 5000));
        return feed;
    }

    private MainActivity home() {
        return Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
    }

    @Test
    public void feedRowOpensThePostWhereLikesShowInTheFeed() {
        Harness.rpc(token, "publish_post", "realname", "everyone", "feed post");
        PostTestSupport.mark();
        MainActivity main = home();
        ListView feed = socialFeed(main);
        int first = feed.getHeaderViewsCount();
        // Tapping a feed row's content starts the post screen, which open() then builds from that
        // intent.
        row(feed, first).findViewById(R.id.content).performClick();

        View card = card(open(shadowOf(main).getNextStartedActivity()));
        card.findViewById(R.id.layoutLike).performClick();
        args("like_post");
        // row() builds the feed row again on each poll, so the feed must have the new count, not
        // only the card.
        assertTrue(Harness.waitFor(() -> text(card, R.id.txtLikeCount).equals("1") && text(row(feed, first), R.id.txtLikeCount).equals("1"), 3000));
        card.findViewById(R.id.layoutLike).performClick();
        args("unlike_post");
        assertTrue(Harness.waitFor(() -> text(card, R.id.txtLikeCount).equals("0") && text(row(feed, first), R.id.txtLikeCount).equals("0"), 3000));
    }

    @Test
    public void othersPostIsLikedReportedSharedAndForwarded() {
        String other = Harness.register("o" + System.nanoTime() + "@school.example");
        JsonObject body = Harness.rpc(other, "publish_post", "realname", "everyone", "other post").getAsJsonObject("body");
        long post = body.get("id").getAsLong();
        PostTestSupport.mark();
        PostPlusCommentActivity a = open(post);
        View card = card(a);
        // Report: the "Other" reason needs a description.
        card.findViewById(R.id.btnDelete).performClick();
        pick(0);
        PostTestSupport.report(1, 9, "");
        // An "Other" report with an empty description is refused with a toast.
        assertEquals(app.getString(R.string.report_error_additional_empty), ShadowToast.getTextOfLatestToast());
        PostTestSupport.report(1, 9, "spam links");
        // The reason goes out as "Other: " followed by the description.
        assertEquals("[0," + post + ",\"Other: spam links\",[]]", args("create_report"));

        // Share: copy the link, send it to another app, forward the post.
        String link = "https://app.example/post/" + body.get("key").getAsString();
        card.findViewById(R.id.layoutShare).performClick();
        // In the share menu, entry 4 copies the link, entry 3 sends it to another app and entry 0
        // forwards the post.
        pick(4);
        assertEquals(link, ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());
        card.findViewById(R.id.layoutShare).performClick();
        pick(3);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        // The chooser wraps the send intent in EXTRA_INTENT, and that intent carries the link in
        // its text.
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains(link));
        card.findViewById(R.id.layoutShare).performClick();
        pick(0);
        NewPostActivity forward = Robolectric.buildActivity(NewPostActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        assertTrue(Harness.waitFor(() -> forward.btnDone.isShown(), 5000));
        forward.txtContent.setText("look at this");
        forward.btnDone.performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("[\"realname\",\"friends\",\"look at this\"]", args("publish_post"));
        // A forward is an ordinary publish_post whose kwargs name the forwarded post as
        // original_post_id.
        assertEquals(post, last("publish_post").getAsJsonObject("kwargs").get("original_post_id").getAsLong());

        card.findViewById(R.id.txtAuthorName).performClick();
        // Tapping the author's name opens that user's profile.
        assertEquals(PostTestSupport.uid(other), shadowOf(a).getNextStartedActivity().getLongExtra("KEY_USER_ID", -1));
    }

    @Test
    public void likeRefusedByTheServerLeavesTheCountAndTheNextTapLikesAgain() {
        String other = Harness.register("o" + System.nanoTime() + "@school.example");
        long post = id(Harness.rpc(other, "publish_post", "realname", "everyone", "soon gone"));
        PostTestSupport.mark();
        View card = card(open(post));
        // The author deletes the post while it is on screen: the like is refused.
        Harness.rpc(other, "delete_realname_post", post);
        card.findViewById(R.id.layoutLike).performClick();
        args("like_post");
        // The server refuses the like, so the count stays at 0.
        assertTrue(Harness.waitFor(() -> text(card, R.id.txtLikeCount).equals("0"), 3000));
        PostTestSupport.mark();
        card.findViewById(R.id.layoutLike).performClick();
        args("like_post");
        // The second tap sends like_post again and never unlike_post, so the refused like did not
        // leave the post marked as liked.
        assertEquals(null, last("unlike_post"));
    }

    @Test
    public void ownPostIsEditedThenDeleted() {
        long post = id(Harness.rpc(token, "publish_post", "realname", "everyone", "mine"));
        PostTestSupport.mark();
        PostPlusCommentActivity a = open(post);
        card(a).findViewById(R.id.btnDelete).performClick();
        // On one's own post, menu entry 1 edits the post and entry 0 deletes it.
        pick(1);
        NewPostActivity edit = Robolectric.buildActivity(NewPostActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        assertTrue(Harness.waitFor(() -> edit.btnDone.isShown(), 5000));
        assertEquals("mine", edit.txtContent.getText().toString());
        edit.txtContent.setText("mine edited");
        edit.btnDone.performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("[" + post + "]", args("update_realname_post"));
        assertTrue(Harness.waitFor(edit::isFinishing, 3000));
        // card(a) builds the row again, so the edited text must have reached the post screen's
        // data.
        assertEquals("mine edited", text(card(a), R.id.txtMessageContainer));

        card(a).findViewById(R.id.btnDelete).performClick();
        pick(0);
        press(AlertDialog.BUTTON_POSITIVE);
        // A real-name post is deleted with delete_realname_post.
        assertEquals("[" + post + "]", args("delete_realname_post"));
        assertTrue(Harness.waitFor(a::isFinishing, 3000));
    }

    private View published(String text) {
        PostPlusCommentActivity a = open(id(Harness.rpc(token, "publish_post", "realname", "everyone", text)));
        // Takes the list's laid-out first child rather than a freshly built row, so a preview that
        // arrives later is seen on the view the list shows.
        return ((ListView) a.findViewById(R.id.listView)).getChildAt(0);
    }

    @Test
    public void linkGetsAPreviewOfItsPageUnlessSettingsTurnItOff() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        web.createContext("/", exchange -> {
            // The page carries only an og:title meta tag, whose content is the expected preview
            // title.
            byte[] page = "<html><head><meta property=\"og:title\" content=\"School fair\"></head></html>".getBytes();
            exchange.getResponseHeaders().add("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        web.start();
        String url = "http://127.0.0.1:" + web.getAddress().getPort() + "/fair";
        try {
            View card = published("look " + url);
            assertTrue(Harness.waitFor(() -> text(card, R.id.txtLinkPreviewTitle).equals("School fair"), 5000));
            assertEquals(View.VISIBLE, card.findViewById(R.id.layoutLinkPreview).getVisibility());

            SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
            ((SwitchCompat) settings.findViewById(R.id.cbLinkPreview)).setChecked(false);
            // A distinct URL, so this check does not rest on the first link's preview.
            assertEquals(View.GONE, published("again " + url + "?2").findViewById(R.id.layoutLinkPreview).getVisibility());
        } finally {
            web.stop(0);
            // The static flag would otherwise stay off for later tests.
            SettingActivity.linkPreviewEnabled = true;
        }
    }

    @Test
    public void youtubeLinkShowsItsTitleAndPlaysInThePlayerOnTheHomeScreen() {
        String link = "https://www.youtube.com/watch?v=abcdefghijk";
        // A title fetched before (the YouTube data API is not reachable here).
        FeedMessageCache.saveLink(link, "School concert", "School concert", "");
        Harness.rpc(token, "publish_post", "realname", "everyone", "watch " + link);
        MainActivity main = home();
        ListView feed = socialFeed(main);
        View card = row(feed, feed.getHeaderViewsCount());
        // The cached title is shown in the card's YouTube section.
        assertEquals(View.VISIBLE, card.findViewById(R.id.layoutYoutube).getVisibility());
        assertEquals("School concert", text(card, R.id.txtYoutube));
        card.findViewById(R.id.layoutYoutube).performClick();
        // Tapping the YouTube section adds a YoutubePlayerFragment tagged "youtube" to
        // MainActivity.
        assertTrue(Harness.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("youtube") instanceof YoutubePlayerFragment, 2000));
    }
}
