/*
 * Robolectric tests of SearchActivity. They cover keyword search over the user, friend and school
 * tabs, opening a row's page, the school filter, and two cases where a page reply from an earlier
 * search arrives late. Each test signs in a new account and registers users whose e-mails start
 * with a nanoTime tag, so a keyword made from the tag matches only that test's users. type()
 * enters text, taps search and waits 300 ms. tab() finds the SearchFragment for a search type.
 * names(), schoolRow() and sent() read adapter rows and the server's log of received RPCs.
 */
package es.fenralio.schoolmates.main.search;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import es.fenralio.R;
import es.fenralio.dao.SchoolDBData;
import es.fenralio.schoolmates.Harness;
import es.fenralio.schoolmates.main.SchoolProfileActivity;
import es.fenralio.schoolmates.main.profile.ProfileActivity;
import es.fenralio.schoolmates.main.profile.UserInfo;
import es.fenralio.schoolmates.school.SchoolFilterActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
    /**
     * The application context is read once and shared by the helpers and the string lookups.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Harness.server();
    }

    @Test
    public void keywordSearchesUsersFriendsAndSchoolsAndRowsOpenTheirPages() {
        String tag = "srch" + System.nanoTime();
        String me = Harness.signIn(app, tag + "me@t.example");
        String friend = Harness.register(tag + "friend@t.example");
        Harness.register(tag + "other@t.example");
        long myUid = Harness.rpc(me, "get_user_info").getAsJsonObject("body").get("uid").getAsLong();
        long friendUid = Harness.rpc(friend, "get_user_info").getAsJsonObject("body").get("uid").getAsLong();
        Harness.rpc(friend, "add_friend", myUid);
        Harness.rpc(me, "add_friend", friendUid);

        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        type(search, tag);
        // Three accounts carry the tag but two user rows are expected, so the signed-in account is
        // not among the results. Only the friend is expected on the friend tab.
        assertTrue(Harness.waitFor(() -> names(tab(search, SearchFragment.SearchType.USER)).size() == 2
                && names(tab(search, SearchFragment.SearchType.FRIEND)).size() == 1, 5000));
        // The row shows the e-mail's part before '@' as the user's name.
        assertEquals(List.of(tag + "friend"), names(tab(search, SearchFragment.SearchType.FRIEND)));
        // Friend search arguments are the keyword, page 1 and 10 rows per page.
        assertTrue(sent("page_search_friends").contains("[\"" + tag + "\",1,10]"));

        // A user row opens that user's profile.
        ListView users = tab(search, SearchFragment.SearchType.USER).listView;
        // Row 0 of the user tab is the friend, as the uid check below shows. Clicking the built
        // row view runs its click handler.
        users.getAdapter().getView(0, null, users).performClick();
        Intent profile = shadowOf(search).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(friendUid, profile.getLongExtra("KEY_USER_ID", 0));

        // Schools come from the local school database; a school row opens the school's page.
        type(search, "Harbourview");
        ListView schools = tab(search, SearchFragment.SearchType.SCHOOL).listView;
        // Schools are matched by short name. A result of -1 means the school is not listed.
        int row = schoolRow(schools, "HVC");
        assertTrue(row >= 0);
        schools.getAdapter().getView(row, null, schools).performClick();
        Intent school = shadowOf(search).getNextStartedActivity();
        assertEquals(SchoolProfileActivity.class.getName(), school.getComponent().getClassName());
        // The school page is opened with the school's id in the "schoolId" extra.
        assertEquals(1L, school.getLongExtra("schoolId", 0));

        // On the school tab the filter narrows the schools: without secondary schools, HVC goes.
        ((ViewPager) search.findViewById(R.id.viewPager)).setCurrentItem(2, false);
        assertEquals(View.VISIBLE, search.findViewById(R.id.btnFilter).getVisibility());
        search.findViewById(R.id.btnFilter).performClick();
        Intent filter = shadowOf(search).getNextStartedActivity();
        assertEquals(SchoolFilterActivity.class.getName(), filter.getComponent().getClassName());
        // This stands for the filter screen's reply: KEY_LEVEL is "3" and the other five keys all
        // carry the same value.
        Intent chosen = new Intent().putExtra("KEY_LEVEL", "3");
        for (String key : new String[]{"KEY_GENDER", "KEY_LANGUAGE", "KEY_DISTRICT", "KEY_RELIGION", "KEY_MODE"}) {
            chosen.putExtra(key, "FFFFFFFF");
        }
        // receiveResult delivers the intent to onActivityResult as if the filter screen had
        // returned RESULT_OK.
        shadowOf(search).receiveResult(filter, Activity.RESULT_OK, chosen);
        assertEquals(-1, schoolRow(tab(search, SearchFragment.SearchType.SCHOOL).listView, "HVC"));
    }

    @Test
    public void emptyKeywordListsTheSchoolsByTheFiltersAlone() {
        Harness.signIn(app, "srchempty" + System.nanoTime() + "@t.example");
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        ((ViewPager) search.findViewById(R.id.viewPager)).setCurrentItem(2, false);
        // An empty keyword still starts a school search.
        type(search, "");
        ListView schools = tab(search, SearchFragment.SearchType.SCHOOL).listView;
        // The adapter is null until the first result arrives, so it is checked before the schools
        // are scanned.
        assertTrue(Harness.waitFor(() -> schools.getAdapter() != null && schoolRow(schools, "HVC") >= 0, 5000));
    }

    @Test
    public void aLateReplyFromAnEarlierKeywordIsDropped() throws InterruptedException {
        String tag = "late" + System.nanoTime();
        Harness.signIn(app, tag + "me@t.example");
        // Eleven users, old10 to old20, fill page 1 with 10 rows and leave one row for page 2.
        for (int i = 10; i < 21; i++) {
            Harness.register(tag + "old" + i + "@t.example");
        }
        Harness.register(tag + "new@t.example");
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        SearchFragment users = tab(search, SearchFragment.SearchType.USER);
        // search() is called directly here rather than through the search button.
        search.search(tag + "old", false);
        assertTrue(Harness.waitFor(() -> names(users).size() == 10, 5000));

        // Scrolling to the end asks for page 2; its reply is still queued on the main thread when
        // the next keyword starts a new search.
        users.footerView.performClick();
        // The page 2 request is keyword, 2, 10, written as JSON text to match sent().
        String page2 = "[\"" + tag + "old\",2,10]";
        // This polls every 10 ms, for up to five seconds, until the server has logged the page 2
        // request.
        for (long end = System.currentTimeMillis() + 5000; !sent("page_search_users").contains(page2)
                && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        // The pause gives the page 2 reply time to arrive and queue up before the new keyword
        // replaces the search.
        Thread.sleep(300);
        search.search(tag + "new", false);

        // Only the one new user may show. If the late page 2 had been applied, its old row would
        // appear too.
        assertTrue(Harness.waitFor(() -> names(users).size() == 1, 5000));
        assertEquals(List.of(tag + "new"), names(users));
    }

    @Test
    public void aLateReplyFromTheSameKeywordInOtherCaseSkipsNoPage() {
        String tag = "case" + System.nanoTime();
        Harness.signIn(app, tag + "me@t.example");
        // Twenty-one users make pages of 10, 10 and 1.
        for (int i = 10; i < 31; i++) {
            Harness.register(tag + "old" + i + "@t.example");
        }
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        SearchFragment users = tab(search, SearchFragment.SearchType.USER);
        search.search(tag + "old", false);
        assertTrue(Harness.waitFor(() -> names(users).size() == 10, 5000));

        // Page 2 of the keyword is still in flight when the same words in capitals start a new
        // search and ask for its page 1; the late page 2 belongs to the old search.
        users.footerView.performClick();
        // The same keyword in capitals starts a new search while page 2 of the old one is still
        // pending.
        search.search(tag.toUpperCase() + "OLD", false);
        users.footerView.performClick();

        // The footer is clicked whenever it is clickable, to ask for the next page, until it reads
        // no_more.
        assertTrue(Harness.waitFor(() -> {
            if (users.footerView.isClickable()) {
                users.footerView.performClick();
            }
            return app.getString(R.string.no_more).equals(users.footerView.getText().toString());
        }, 10000));
        // 21 rows means 10 + 10 + 1: every page came in exactly once. Had the late page been taken
        // as the new search's page 2 and the next request skipped ahead, fewer rows would show.
        assertEquals(21, names(users).size());
    }

    private static void type(SearchActivity search, String text) {
        ((EditText) search.findViewById(R.id.txtSearch)).setText(text);
        search.findViewById(R.id.btnSearch).performClick();
        // The condition is never true, so this simply waits the full 300 ms and its result is
        // ignored.
        Harness.waitFor(() -> false, 300);
    }

    private static SearchFragment tab(SearchActivity search, SearchFragment.SearchType type) {
        for (Fragment f : search.getSupportFragmentManager().getFragments()) {
            if (f instanceof SearchFragment && ((SearchFragment) f).searchType == type) {
                return (SearchFragment) f;
            }
        }
        // Throwing AssertionError fails the test when no fragment of that type exists.
        throw new AssertionError("no tab " + type);
    }

    /** The names in a user tab's rows, as the rows show them. */
    private static List<String> names(SearchFragment tab) {
        List<String> names = new ArrayList<>();
        ListAdapter adapter = tab.listView.getAdapter();
        // A null adapter ends the loop at once, giving an empty list.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Only UserInfo items count, so the footer and other non-user rows are skipped.
            if (adapter.getItem(i) instanceof UserInfo) {
                // A fresh row view is built for each item so the name is read as the row displays
                // it.
                names.add(((TextView) adapter.getView(i, null, tab.listView).findViewById(R.id.txtName))
                        .getText().toString());
            }
        }
        return names;
    }

    private static int schoolRow(ListView schools, String shortName) {
        ListAdapter adapter = schools.getAdapter();
        // Scanning stops at the first match, so a repeated short name gives its first row.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof SchoolDBData
                    && shortName.equals(((SchoolDBData) adapter.getItem(i)).getShort_name())) {
                return i;
            }
        }
        return -1;
    }

    /** The arguments of each call of this RPC the server got, as JSON text. */
    private static List<String> sent(String function) {
        List<String> args = new ArrayList<>();
        for (JsonObject o : Harness.server().received()) {
            // Log entries without a "function" field are skipped before it is read.
            if (o.has("function") && function.equals(o.get("function").getAsString())) {
                args.add(o.get("args").toString());
            }
        }
        return args;
    }
}
