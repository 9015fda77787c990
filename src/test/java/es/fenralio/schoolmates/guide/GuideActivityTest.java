/*
 * Drives both guide screens through Robolectric, and each test swipes the pager to its last page
 * with swipeToTheEnd and then clicks the end button. The first-use guide must then start
 * LoginActivity, finish, and turn the first-use check false. The inner guide must only finish: it
 * starts no activity and leaves the first-use check true.
 */
package es.fenralio.schoolmates.guide;

import android.os.Looper;
import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import es.fenralio.R;
import es.fenralio.schoolmates.AppUtils;
import es.fenralio.schoolmates.start.LoginActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The first-use guide (from the launcher) and the same guide opened again from the settings. */
@RunWith(RobolectricTestRunner.class)
public class GuideActivityTest {
    @Test
    public void firstGuideEndsOnItsLastPageAndOpensLogin() {
        FirstGuideActivity guide = Robolectric.buildActivity(FirstGuideActivity.class).setup().get();
        // The flag is checked before the click so the later assertFalse shows that the end button
        // itself turned it off.
        assertTrue(AppUtils.isFirstUse(guide));
        swipeToTheEnd(guide);
        guide.findViewById(R.id.btnEnd).performClick();

        assertEquals(LoginActivity.class.getName(),
                shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
        assertTrue(guide.isFinishing());
        assertFalse(AppUtils.isFirstUse(guide));
    }

    @Test
    public void innerGuideShowsTheSamePagesAndOnlyCloses() {
        InnerUserGuideActivity guide = Robolectric.buildActivity(InnerUserGuideActivity.class).setup().get();
        swipeToTheEnd(guide);
        guide.findViewById(R.id.btnEnd).performClick();

        assertTrue(guide.isFinishing());
        assertNull(shadowOf(guide).getNextStartedActivity());
        // The inner guide's end button leaves the first-use check as it found it.
        assertTrue(AppUtils.isFirstUse(guide));
    }

    /** Eight pages: six pictures, the help text, and the last page with the end button. */
    private static void swipeToTheEnd(BaseGuideActivity guide) {
        ViewPager pager = guide.findViewById(R.id.viewPager);
        assertEquals(8, pager.getAdapter().getCount());
        // Pages are indexed from 0, so the loop visits pages 1 through 7 and stops on the last
        // one. Smooth scrolling is off, and the main looper is idled after each step so
        // page-change callbacks run before the next move.
        for (int page = 1; page < 8; page++) {
            pager.setCurrentItem(page, false);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(7, pager.getCurrentItem());
    }
}
