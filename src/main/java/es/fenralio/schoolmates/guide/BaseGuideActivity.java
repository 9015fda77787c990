/*
 * Builds the guide screen shared by both guide activities. Subclasses call setupPager from
 * onCreate: it inflates the layout, puts a GuidePagerAdapter on the pager and binds the circle
 * indicator to it, while each subclass decides what finishing means.
 */
package es.fenralio.schoolmates.guide;

import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;

import com.viewpagerindicator.CirclePageIndicator;

import es.fenralio.R;

public abstract class BaseGuideActivity extends FragmentActivity implements OnGuideFinishListener {
    CirclePageIndicator indicator;
    ViewPager pager;

    final void setupPager() {
        setContentView(R.layout.activity_user_guide);
        pager = (ViewPager) findViewById(R.id.viewPager);
        pager.setAdapter(new GuidePagerAdapter(getSupportFragmentManager()));
        indicator = (CirclePageIndicator) findViewById(R.id.indicator);
        indicator.setViewPager(pager);
    }
}
