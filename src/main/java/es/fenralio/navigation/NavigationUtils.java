package es.fenralio.navigation;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import es.fenralio.schoolmates.main.SearchFilterActivity;
import es.fenralio.schoolmates.school.SchoolFilterActivity;

/**
 * Opens the school filter for a search screen and keeps its filter button in step with the pager.
 */
public final class NavigationUtils {

    /**
     * Starts SchoolFilterActivity with the screen's six current filter values. Its result comes
     * back to SearchFilterActivity.onActivityResult under request 1001.
     */
    public static void openFilter(SearchFilterActivity activity) {
        Intent intent = new Intent(activity, SchoolFilterActivity.class);
        intent.putExtra("KEY_LEVEL", activity.level);
        intent.putExtra("KEY_MODE", activity.mode);
        intent.putExtra("KEY_DISTRICT", activity.district);
        intent.putExtra("KEY_LANGUAGE", activity.language);
        intent.putExtra("KEY_GENDER", activity.gender);
        intent.putExtra("KEY_RELIGION", activity.religion);
        activity.startActivityForResult(intent, 1001);
    }

    /**
     * Shows the filter button only while the pager is on its last page (the school tab of the
     * search screen). Listeners added later still run after this one.
     */
    public static void attachVisibilityListener(final ViewPager pager, final View filterButton) {
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                boolean schoolPage = position == pager.getAdapter().getCount() - 1;
                filterButton.setVisibility(schoolPage ? View.VISIBLE : View.GONE);
            }
        });
    }
}
