/*
 * Hosts the notification and friend-request tabs in a ViewPager linked to a SmartTabLayout strip,
 * with banner ads above and below. The activity is registered on the default EventBus from
 * onCreate to onDestroy, and a Vacant event closes it. A new intent rebuilds the activity instead
 * of updating it in place. Ads are bound on resume and paused on pause.
 */
package es.fenralio.schoolmates.main.notification;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.ogaclejapan.smarttablayout.SmartTabLayout;

import es.fenralio.R;
import es.fenralio.schoolmates.AppUtils;
import es.fenralio.schoolmates.ads.AdsManager;
import es.fenralio.schoolmates.model2.Vacant;
import es.fenralio.schoolmates.utils.AdsListAdapter;

public class NotificationActivity extends FragmentActivity {
    private final String tag = getClass().getSimpleName();

    /**
     * Created once per activity instance. FragmentPagerAdapter calls getItem only for tabs it
     * cannot find already in the fragment manager.
     */
    private final NotificationFragment notificationFragment = new NotificationFragment();
    private final FriendRequestFragment friendRequestFragment = new FriendRequestFragment();

    /**
     * Array order is tab order and must match the order of titles.
     */
    private final Fragment[] fragments = new Fragment[]{
            notificationFragment,
            friendRequestFragment
    };

    private String[] titles;

    public ViewPager pager;
    private View topAdView, bottomAdView;

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // recreate() exists only from Honeycomb on, so older platforms finish the activity and
        // start a new one with the incoming intent.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            finish();
            startActivity(intent);
        } else {
            recreate();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.logActivityName(this);
        setContentView(R.layout.activity_notification);

        de.greenrobot.event.EventBus.getDefault().register(this);

        topAdView = findViewById(R.id.adsTop);
        bottomAdView = findViewById(R.id.adsBottom);

        // hide both ad views
        topAdView.setVisibility(View.GONE);
        bottomAdView.setVisibility(View.GONE);

        AdsManager.loadBanners(this, topAdView, bottomAdView, R.string.adUnit_notification);

        ((TextView) findViewById(R.id.txtTitle)).setText(getString(R.string.notification_activity_title));

        titles = new String[] { getString(R.string.notification), getString(R.string.friend_request) };
        TabPagerAdapter tabPagerAdapter = new TabPagerAdapter(getSupportFragmentManager());

        pager = (ViewPager) findViewById(R.id.viewPager);
        pager.setAdapter(tabPagerAdapter);

        SmartTabLayout indicator = (SmartTabLayout) findViewById(R.id.indicator);

        indicator.setViewPager(pager);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AdsListAdapter.bindAds(this, topAdView, null, AdsManager.TOP_AD_ID);
        AdsListAdapter.bindAds(this, bottomAdView, null, AdsManager.BOTTOM_AD_ID);
    }

    @Override
    protected void onPause() {
        // Ads are paused before super.onPause.
        AdsListAdapter.pauseAds(topAdView);
        AdsListAdapter.pauseAds(bottomAdView);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Unregistered here to match the register call in onCreate.
        de.greenrobot.event.EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * The greenrobot EventBus finds this handler by its public onEvent name and Vacant parameter,
     * so renaming it stops delivery.
     */
    public void onEvent(Vacant event) {
        // kill me
        finish();
    }

    /**
     * Handles the return button. super.onBackPressed can throw IllegalStateException once state is
     * saved, and the catch keeps the tap from crashing the app.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnReturn:
                try {
                    super.onBackPressed();
                } catch (IllegalStateException ignore) {}
                break;
        }
    }

    final class TabPagerAdapter extends FragmentPagerAdapter {
        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public final Fragment getItem(int position) {
            // The modulo keeps any position inside the array. With getCount equal to its length,
            // positions are already 0 and 1.
            return fragments[position % fragments.length];
        }

        @Override
        public final CharSequence getPageTitle(int position) {
            // Tab titles are shown upper-cased. The modulo matches getItem's indexing.
            return titles[position % titles.length].toUpperCase();
        }

        @Override
        public final int getCount() {
            return fragments.length;
        }
    }
}
