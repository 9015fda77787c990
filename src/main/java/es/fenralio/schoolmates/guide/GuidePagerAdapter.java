/*
 * Supplies one GuidePageFragment per position. The count is one more than pageImages, so the last
 * position has no entry and becomes the closing page.
 */
package es.fenralio.schoolmates.guide;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public final class GuidePagerAdapter extends FragmentPagerAdapter {
    public GuidePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public final Fragment getItem(int position) {
        return GuidePageFragment.newInstance(position);
    }

    @Override
    public final int getCount() {
        return GuidePageFragment.pageImages.length + 1;
    }
}
