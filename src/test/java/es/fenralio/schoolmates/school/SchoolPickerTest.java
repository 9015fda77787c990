/*
 * Tests the school picker and the school filter screen. setUp signs in, fills the local school
 * database and removes the stored picked-school preference. It also builds a plain activity from
 * which the picker is launched for a result. open() builds the picker from the latest recorded
 * request, rows() reduces list items to short names or marker text, and picked() reads the
 * returned id. The first test covers keyword search, the registration mode with a "none" row, the
 * recently used history and picking "none". The second covers narrowing by gender, the filter
 * button on the search screen and resetting the filters.
 */
package es.fenralio.schoolmates.school;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import es.fenralio.R;
import es.fenralio.dao.SchoolDBData;
import es.fenralio.schoolmates.FeedMessageCache;
import es.fenralio.schoolmates.Harness;
import es.fenralio.schoolmates.main.search.SearchActivity;
import es.fenralio.schoolmates.utils.MultipleChoiceDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Picking a school (keyword, filters, recently used, "none") and the school filter screen. */
@RunWith(RobolectricTestRunner.class)
public class SchoolPickerTest {
    private Application app;
    private Activity caller;

    @Before
    public void setUp() {
        Harness.server();
        app = RuntimeEnvironment.getApplication();
        Harness.signIn(app, "picker" + System.nanoTime() + "@mail.example");
        // What SplashActivity does for a stored login: open the school database and fill it.
        FeedMessageCache.initDatabase(app);
        FeedMessageCache.importSchoolsFromAssets(app);
        // Removes the stored KEY_PICKED_SCHOOL_ID value before each test; the first test expects
        // no recently used entries on its first launch.
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove("KEY_PICKED_SCHOOL_ID").commit();
        // The launch calls record their start-for-result requests on this activity's shadow, and
        // open() reads them from there.
        caller = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void pickSchoolsByKeywordAndKeepTheRecentlyUsed() {
        // A new post: any level, recently used shown (none yet).
        SchoolPickerActivity.launch(caller, null, null, true, -1, false);
        SchoolPickerActivity picker = open();
        ((EditText) picker.findViewById(R.id.txtSearch)).setText("Harbour Bay");
        // A marker row comes first, then the single match, so row 1 is HBU and picking it returns
        // id 7.
        assertEquals(List.of(app.getString(R.string.filter_marker_search_result), "HBU"), rows(picker));
        click(picker, 1);
        assertEquals(7L, picked(picker));

        // Registration: secondary schools with a "none" row and no recent section; the pick joins
        // the history instead of replacing it.
        SchoolPickerActivity.launch(caller, 2, true);
        picker = open();
        assertEquals(app.getString(R.string.filter_not_select), rows(picker).get(0));
        ((EditText) picker.findViewById(R.id.txtSearch)).setText("girls");
        assertEquals(List.of("EGC", "MGS"), schoolRows(picker));
        // Row 0 is "none", row 1 the search-result marker, row 2 EGC and row 3 MGS, so the pick is
        // MGS with id 3.
        click(picker, 3);
        assertEquals(3L, picked(picker));
        SchoolPickerActivity.launch(caller, null, null, true, -1, false);
        // The recently used header is followed by the newest pick first: MGS, then HBU.
        assertEquals(List.of(app.getString(R.string.filter_recent_used), "MGS", "HBU"), rows(open()).subList(0, 3));

        // Picking the "none" row returns -1.
        SchoolPickerActivity.launch(caller, 3, true);
        picker = open();
        // Row 0 is the "none" row.
        click(picker, 0);
        assertEquals(-1L, picked(picker));
    }

    @Test
    public void filterScreenNarrowsThePickerAndResets() {
        SchoolPickerActivity.launch(caller, 2, false);
        SchoolPickerActivity picker = open();
        picker.findViewById(R.id.btnFilter).performClick();
        // The filter button starts SchoolFilterActivity for a result; the test builds it from the
        // recorded intent.
        ShadowActivity.IntentForResult request = shadowOf(picker).getNextStartedActivityForResult();
        SchoolFilterActivity filter = Robolectric.buildActivity(SchoolFilterActivity.class, request.intent)
                .setup().get();
        assertEquals(app.getString(R.string.filter_all), choice(filter, R.id.itemGender));

        // Gender: clear all, tick "boys" and confirm in the multiple-choice screen.
        filter.findViewById(R.id.itemGender).performClick();
        // The multiple-choice screen is a fragment pushed on the back stack; the wait's result is
        // not asserted.
        Harness.waitFor(() -> filter.getSupportFragmentManager().getBackStackEntryCount() == 1, 2000);
        MultipleChoiceDialog dialog = (MultipleChoiceDialog) filter.getSupportFragmentManager()
                .findFragmentByTag(MultipleChoiceDialog.class.getName());
        // With every option ticked, toggling all clears them, and position 0 is then ticked on its
        // own.
        dialog.getView().findViewById(R.id.btnToggleAll).performClick();
        ListView options = (ListView) dialog.getView().findViewById(R.id.listView);
        options.getAdapter().getView(0, null, options).performClick();
        dialog.getView().findViewById(R.id.btnDone).performClick();
        Harness.waitFor(() -> filter.getSupportFragmentManager().getBackStackEntryCount() == 0, 2000);
        assertEquals(app.getString(R.string.option_school_gender_male), choice(filter, R.id.itemGender));

        filter.findViewById(R.id.btnDone).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(filter).getResultCode());
        // Hands the filter's result back to the picker, as the system would on return.
        shadowOf(picker).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(filter).getResultIntent());
        // Only the schools that match the boys filter remain after the marker row.
        assertEquals(List.of("KTTS", "PBS", "SLC"), schoolRows(picker));

        // From search: the filter button shows on the schools tab only and starts the same screen.
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        View filterButton = search.findViewById(R.id.btnFilter);
        ((ViewPager) search.findViewById(R.id.viewPager)).setCurrentItem(2);
        assertEquals(View.VISIBLE, filterButton.getVisibility());
        filterButton.performClick();
        ShadowActivity.IntentForResult fromSearch = shadowOf(search).getNextStartedActivityForResult();
        assertEquals(SchoolFilterActivity.class.getName(), fromSearch.intent.getComponent().getClassName());
        assertEquals(1001, fromSearch.requestCode);
        assertEquals("FFFFFFFF", fromSearch.intent.getStringExtra("KEY_GENDER"));
        // Reuses the result intent from the boys choice; the search screen stores the returned
        // gender as the string "3".
        shadowOf(search).receiveResult(fromSearch.intent, Activity.RESULT_OK, shadowOf(filter).getResultIntent());
        assertEquals("3", search.gender);
        ((ViewPager) search.findViewById(R.id.viewPager)).setCurrentItem(0);
        assertEquals(View.GONE, filterButton.getVisibility());

        // Reset puts every filter back to "all"; started without extras the screen shows the same.
        filter.findViewById(R.id.btnReset).performClick();
        assertEquals(app.getString(R.string.filter_all), choice(filter, R.id.itemGender));
        // Started without extras, the screen must still show "all" for every filter, checked here
        // on the level item while the religion chooser is open.
        SchoolFilterActivity bare = Robolectric.buildActivity(SchoolFilterActivity.class).setup().get();
        bare.findViewById(R.id.itemReligion).performClick();
        Harness.waitFor(() -> bare.getSupportFragmentManager().getBackStackEntryCount() == 1, 2000);
        assertEquals(app.getString(R.string.filter_all), choice(bare, R.id.itemLevel));
    }

    private SchoolPickerActivity open() {
        // Takes the latest start-for-result request recorded on the caller.
        Intent intent = shadowOf(caller).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(SchoolPickerActivity.class, intent).setup().get();
    }

    private static List<Object> rows(SchoolPickerActivity picker) {
        ListAdapter adapter = ((ListView) picker.findViewById(R.id.listView)).getAdapter();
        List<Object> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            rows.add(item instanceof SchoolDBData ? ((SchoolDBData) item).getShort_name() : item);
        }
        return rows;
    }

    private static List<Object> schoolRows(SchoolPickerActivity picker) {
        List<Object> rows = rows(picker);
        // indexOf returns -1 when the marker is missing, so the sublist then starts at 0 and holds
        // every row.
        return rows.subList(rows.indexOf(picker.getString(R.string.filter_marker_search_result)) + 1, rows.size());
    }

    private static void click(SchoolPickerActivity picker, int row) {
        ListView list = (ListView) picker.findViewById(R.id.listView);
        list.getAdapter().getView(row, null, list).performClick();
    }

    private static long picked(SchoolPickerActivity picker) {
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The -999 default tells a missing extra apart from -1, which the "none" row returns.
        return shadowOf(picker).getResultIntent().getLongExtra("KEY_PICKED_SCHOOL_ID", -999);
    }

    private static String choice(SchoolFilterActivity filter, int item) {
        // Reads the current value shown inside a filter item row.
        return ((TextView) filter.findViewById(item).findViewById(R.id.txtChoice)).getText().toString();
    }
}
