/*
 * Supplies one GalleryImageFragment per position from parallel thumbnail and raw URL lists. Each
 * created fragment is kept in a map keyed by position, so GalleryActivity can reach the current
 * page. The page count follows the thumbnail list.
 */
package es.fenralio.schoolmates.main.gallery;

import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Adapter del viewPager
 */
public final class GalleryPagerAdapter extends FragmentStatePagerAdapter {

    private final String tagName = getClass().getSimpleName();
    private ArrayList<String> thumbUrls;
    private final ArrayList<String> rawUrls;
    /**
     * A position's entry is replaced when getItem creates that page again. destroyItem does not
     * remove entries; GalleryActivity clears the whole map when it closes the overlay.
     */
    Map<Integer, GalleryImageFragment> fragments;

    public GalleryPagerAdapter(FragmentManager fm, ArrayList<String> thumbUrls, ArrayList<String> rawUrls) {
        super(fm);
        this.rawUrls = rawUrls;
        this.thumbUrls = thumbUrls;
        this.fragments = new HashMap<Integer, GalleryImageFragment>();
    }

    @Override
    public Parcelable saveState() {
        return super.saveState();
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        // The saved state is deliberately not restored
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        return super.instantiateItem(container, position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
    }


    @Override
    public Fragment getItem(int position) {
        // rawUrls must have at least as many entries as thumbUrls, since both are indexed by the
        // same position.
        GalleryImageFragment fragmentImage = GalleryImageFragment.newInstance(thumbUrls.get(position), rawUrls.get(position));
        fragments.put(position, fragmentImage);
        return fragmentImage;
    }

    @Override
    public int getCount() {
        return thumbUrls.size();
    }

    // every page is recreated whenever the data set changes
    @Override
    public int getItemPosition(Object obj) {
        return POSITION_NONE;
    }


    public GalleryImageFragment getFragment(int key) {
        // Returns null for a position that getItem has not created since the last clear.
        return fragments.get(key);
    }
}
