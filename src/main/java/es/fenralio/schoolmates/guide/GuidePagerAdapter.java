package es.fenralio.schoolmates.guide;

import android.support.v4.b.l;
import android.support.v4.b.q;
import android.support.v4.b.u;

public final class GuidePagerAdapter extends u {
    public GuidePagerAdapter(q fm) {
        super(fm);
    }

    @Override
    public final l a(int position) {
        return GuidePageFragment.newInstance(position);
    }

    @Override
    public final int c() {
        // One more position than pageImages. GuidePageFragment renders that extra position as the
        // last page with the end button.
        return GuidePageFragment.pageImages.length + 1;
    }
}
