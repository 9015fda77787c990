package es.fenralio.schoolmates.main.gallery;

import android.os.Parcelable;
import android.support.v4.b.l;
import android.support.v4.b.q;
import android.support.v4.b.w;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Adapter del viewPager
 */
public final class GalleryPagerAdapter extends w {

    private final String tagName = getClass().getSimpleName();
    private ArrayList<String> thumbUrls;
    private final ArrayList<String> rawUrls;
    /**
     * Keyed by page position; filled only as pages are built and cleared by
     * GalleryActivity.handleBackPress.
     */
    Map<Integer, GalleryImageFragment> fragments;

    /**
     * Both lists are read at the same position, so rawUrls must be at least as long as thumbUrls;
     * the page count comes from thumbUrls.
     */
    public GalleryPagerAdapter(q fm, ArrayList<String> thumbUrls, ArrayList<String> rawUrls) {
        super(fm);
        this.rawUrls = rawUrls;
        new StringBuilder("GalleryPagerAdapter: ").append(thumbUrls);
        this.thumbUrls = thumbUrls;
        this.fragments = new HashMap<Integer, GalleryImageFragment>();
    }

    @Override
    public Parcelable b() {
        return super.b();
    }

    @Override
    public void a(Parcelable state, ClassLoader loader) {
        // The saved state is deliberately not restored
    }

    @Override
    public Object a(ViewGroup container, int position) {
        return super.a(container, position);
    }

    @Override
    public void a(ViewGroup container, int position, Object object) {
        super.a(container, position, object);
    }


    @Override
    public l a(int position) {
        // Each call makes a new fragment and replaces the map entry for that position.
        GalleryImageFragment fragmentImage = GalleryImageFragment.newInstance(thumbUrls.get(position), rawUrls.get(position));
        fragments.put(position, fragmentImage);
        return fragmentImage;
    }

    @Override
    public int c() {
        return thumbUrls.size();
    }

    // -2: every page is recreated whenever the data set changes
    @Override
    public int b(Object obj) {
        return -2;
    }


    /**
     * Returns null for a position not built since the last clear.
     */
    public GalleryImageFragment getFragment(int key) {
        return fragments.get(key);
    }
}
