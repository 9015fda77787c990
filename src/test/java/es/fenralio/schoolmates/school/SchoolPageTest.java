/*
 * Tests the school profile page and the school's student list against the Harness server. The
 * first test tops the school up to 15 tagged posts and opens its page. It checks the header and
 * the paging of posts, 10 to a page, then follows and unfollows the school and checks that the
 * students button starts the student list. The second test registers another user with a record at
 * the school, pages the student list to the end and looks for that user's row. The server log
 * keeps calls from earlier tests, so each test counts calls before it acts and then asserts the
 * difference.
 */
package es.fenralio.schoolmates.school;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import es.fenralio.R;
import es.fenralio.schoolmates.Harness;
import es.fenralio.schoolmates.main.SchoolProfileActivity;
import es.fenralio.schoolmates.main.profile.ProfileActivity;
import es.fenralio.schoolmates.school.view.SchoolStudentListActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The school page (names, follow, posts 10 at a time, students) and the students list. */
@RunWith(RobolectricTestRunner.class)
public class SchoolPageTest {
    /**
     * The school id used in every call; the page shows it as Kwun Tong Technical School, [KTTS].
     */
    private static final long SCHOOL = 14;
    private Application app;
    private String token;

    @Before
    public void setUp() {
        Harness.server();
        app = RuntimeEnvironment.getApplication();
        token = Harness.signIn(app, "school" + System.nanoTime() + "@mail.example");
    }

    @Test
    public void schoolPageShowsTheSchoolFollowsAndPagesItsPosts() {
        // 15 posts about the school: two pages, so the page must not stop after the first one.
        for (long i = schoolPostCount(); i < 15; i++) {
            publishTaggedPost("post " + i);
        }
        long total = schoolPostCount();
        // Between 11 and 20 posts means exactly two pages: 10 on the first page and total - 10 on
        // the second, for example 10 then 5 when total is 15.
        assertTrue(total > 10 && total <= 20);

        // Snapshots of the call counts and follower count taken before the page exists, so later
        // checks can compare against them.
        long requests = count("page_school_posts"), follows = count("follow_school"), unfollows = count("unfollow_school");
        long followers = Harness.rpc(token, "get_school_info", SCHOOL).getAsJsonObject("body")
                .get("user_follower_count").getAsLong();
        SchoolProfileActivity page = Robolectric.buildActivity(SchoolProfileActivity.class,
                new Intent(app, SchoolProfileActivity.class).putExtra("schoolId", SCHOOL)).setup().get();
        // postRows counts only the posts, not the header or footer rows, so 10 means the first
        // page has arrived.
        assertTrue(Harness.waitFor(() -> postRows(page) == 10, 5000));
        assertEquals("Kwun Tong Technical School", text(page, R.id.txtSchoolEnglishName));
        assertEquals("[KTTS]", text(page, R.id.txtSchoolShortName));
        assertEquals(followers + " " + app.getString(R.string.follower), text(page, R.id.txtSchoolFollowerCount));
        assertEquals(app.getString(R.string.load_more), footer(page).getText().toString());

        footer(page).performClick();
        // One tap on the footer must bring in the rest of the posts and switch the footer to "no
        // more".
        assertTrue(Harness.waitFor(() -> postRows(page) == total
                && app.getString(R.string.no_more).equals(footer(page).getText().toString()), 5000));
        // Exactly two page requests were made while the page was open: the first page on opening
        // and the second after the tap.
        assertEquals(requests + 2, count("page_school_posts"));

        page.findViewById(R.id.btnFollow).performClick();
        // The server follows before the screen has its reply; the next tap needs the reply.
        assertTrue(Harness.waitFor(() -> isFollowing()
                && ShadowToast.showedToast(app.getString(R.string.school_follow_success)), 5000));
        // Second tap on the same button, now unfollowing, sent only once the follow reply has
        // arrived.
        page.findViewById(R.id.btnFollow).performClick();
        assertTrue(Harness.waitFor(() -> !isFollowing(), 5000));
        // Each action must send exactly one call, so a repeated or missed request fails here.
        assertEquals(follows + 1, count("follow_school"));
        assertEquals(unfollows + 1, count("unfollow_school"));

        page.findViewById(R.id.btnStudents).performClick();
        Intent students = shadowOf(page).getNextStartedActivity();
        assertEquals(SchoolStudentListActivity.class.getName(), students.getComponent().getClassName());
        // The default of -1 makes a missing extra fail the comparison instead of matching.
        assertEquals(SCHOOL, students.getLongExtra("KEY_SCHOOL_ID", -1));
    }

    @Test
    public void studentsListPagesTheSchoolsStudentsAndOpensAProfile() {
        // Registers a second user and gives them a record at the school dated 2010-01-01, then
        // reads their uid to find their row later.
        String student = Harness.register("student" + System.nanoTime() + "@mail.example");
        Harness.rpc(student, "add_school_resume", SCHOOL, "2010-01-01");
        long studentUid = Harness.rpc(student, "get_user_info").getAsJsonObject("body").get("uid").getAsLong();

        Intent intent = new Intent(app, SchoolStudentListActivity.class)
                .putExtra("KEY_SCHOOL_SHORT_NAME", "KTTS").putExtra("KEY_SCHOOL_ID", SCHOOL);
        SchoolStudentListActivity list = Robolectric.buildActivity(SchoolStudentListActivity.class, intent)
                .setup().get();
        assertEquals(app.getString(R.string.student) + " - KTTS", text(list, R.id.txtTitle));
        ListView listView = list.getListView();
        // The footer loads the next page on a tap (or when scrolled into view) until a page comes back empty.
        assertTrue(Harness.waitFor(() -> {
            // The text is read before any tap, so the poll only succeeds on a later check once "no
            // more" has been shown.
            String more = list.moreButton.getText().toString();
            if (more.equals(app.getString(R.string.load_more)) && list.moreButton.isClickable()) {
                list.moreButton.performClick();
            }
            return more.equals(app.getString(R.string.no_more));
        }, 5000));
        // The last adapter position is the footer, so it is left out of the row count.
        int rows = listView.getAdapter().getCount() - 1;
        assertTrue(rows >= 1);
        // Reaching "no more" takes at least two requests: one that returned students and one that
        // came back empty.
        assertTrue(count("page_school_user_resumes") >= 2);

        // The new student is among the rows, offered to be followed; a row opens that student's profile.
        boolean found = false;
        // Stops at the first row whose click opens the new student's profile; every row clicked
        // before that must still open a ProfileActivity.
        for (int i = 0; i < rows && !found; i++) {
            View row = listView.getAdapter().getView(i, null, listView);
            row.performClick();
            Intent next = shadowOf(list).getNextStartedActivity();
            assertEquals(ProfileActivity.class.getName(), next.getComponent().getClassName());
            found = next.getLongExtra("KEY_USER_ID", -1) == studentUid;
            if (found) {
                assertEquals(app.getString(R.string.follow), text(row, R.id.txtFollow));
            }
        }
        assertTrue(found);
    }

    private static String text(android.app.Activity activity, int id) {
        // Searches the whole decor view, so ids anywhere in the window are found.
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static int postRows(SchoolProfileActivity page) {
        ListView list = (ListView) page.findViewById(R.id.listViewSchoolPost);
        // Returns -1 while no adapter is set, so polling goes on. Otherwise it unwraps the
        // HeaderViewListAdapter so header and footer rows are not counted.
        return list.getAdapter() == null ? -1 : ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
    }

    private static TextView footer(SchoolProfileActivity page) {
        ListView list = (ListView) page.findViewById(R.id.listViewSchoolPost);
        // The footer is the last position of the outer adapter.
        return (TextView) list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list)
                .findViewById(R.id.txtHeaderFooter);
    }

    private boolean isFollowing() {
        return Harness.rpc(token, "get_school_info", SCHOOL).getAsJsonObject("body").get("is_following").getAsBoolean();
    }

    private long schoolPostCount() {
        // Requests page 1 with 10 entries and reads body[1], which is used as the school's total
        // post count.
        return Harness.rpc(token, "page_school_posts", SCHOOL, 1, 10).getAsJsonArray("body").get(1).getAsLong();
    }

    private static long count(String function) {
        // Entries without a function key are skipped, so get("function") is never called on them.
        return Harness.server().received().stream()
                .filter(r -> r.has("function") && function.equals(r.get("function").getAsString())).count();
    }

    /** publish_post takes its tags as kwargs, which Harness.rpc does not send. */
    private void publishTaggedPost(String text) {
        // The recipient tag carries the school id as a string and its short name as the
        // description.
        JsonObject to = new JsonObject();
        to.addProperty("id", String.valueOf(SCHOOL));
        to.addProperty("desc", "KTTS");
        JsonArray toList = new JsonArray();
        toList.add(to);
        JsonObject tags = new JsonObject();
        tags.add("to", toList);
        JsonObject kwargs = new JsonObject();
        kwargs.add("tag_list", tags);
        JsonArray args = new JsonArray();
        args.add("realname");
        args.add("public");
        args.add(text);
        JsonObject body = new JsonObject();
        body.addProperty("function", "publish_post");
        body.add("args", args);
        body.add("kwargs", kwargs);
        try {
            // Sends the JSON call to the server's api_v1 path with the user's token in the
            // Auth-Token header.
            HttpURLConnection c = (HttpURLConnection) new URL(Harness.server().baseUrl() + "api_v1").openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.setRequestProperty("Auth-Token", token);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            // The \A delimiter makes next() return the whole response body as one token.
            try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
                assertTrue(JsonParser.parseString(s.next()).getAsJsonObject().get("result").getAsBoolean());
            }
        } catch (java.io.IOException e) {
            // Wraps the IOException in an unchecked exception, so the test method needs no throws
            // clause.
            throw new IllegalStateException(e);
        }
    }
}
