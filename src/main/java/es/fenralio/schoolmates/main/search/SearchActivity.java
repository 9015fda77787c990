/*
 * Hosts a three-tab search screen whose tab fragments run the searches themselves. Each keystroke
 * restarts a 200 ms timer; when it fires, or when the user presses the search button or the
 * keyboard's done key, the keyword is posted on the default EventBus as a LabelHolder. School
 * filter fields inherited from SearchFilterActivity are saved and restored with the instance
 * state, and applying filters reruns the current text. Banner views start hidden, are bound on
 * resume and paused on pause, and any Vacant event closes the screen.
 */
package es.fenralio.schoolmates.main.search;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import com.ogaclejapan.smarttablayout.SmartTabLayout;

import es.fenralio.R;
import es.fenralio.navigation.NavigationUtils;
import es.fenralio.schoolmates.AppUtils;
import es.fenralio.schoolmates.ads.AdsManager;
import es.fenralio.schoolmates.main.SearchFilterActivity;
import es.fenralio.schoolmates.model2.LabelHolder;
import es.fenralio.schoolmates.model2.Vacant;
import es.fenralio.schoolmates.utils.AdsListAdapter;

import java.util.Timer;
import java.util.TimerTask;

public class SearchActivity extends SearchFilterActivity {
    private EditText searchInput;
    private View filterButton;
    private View topAds, bottomAds;
    private View searchButton;
    private SearchPagerAdapter pagerAdapter;
    /**
     * Replaced on every text change; keeping the current one lets the next change, and onDestroy,
     * cancel a search that is still pending.
     */
    private Timer searchTimer = new Timer();
    /**
     * Created on the thread that builds the activity, so posted runnables run there; the timer
     * thread uses it to get back to the UI thread.
     */
    private Handler handler = new Handler();

    private final String className = this.getClass().getSimpleName();

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnReturn:
                finish();
                break;

            case R.id.btnFilter:
                NavigationUtils.openFilter(this);
                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.logActivityName(this);
        setContentView(R.layout.activity_search);

        topAds = findViewById(R.id.adsTop);
        bottomAds = findViewById(R.id.adsBottom);
        topAds.setVisibility(View.GONE);
        bottomAds.setVisibility(View.GONE);
        AdsManager.loadBanners(this, topAds, bottomAds, R.string.adUnit_search);

        // Restores the inherited filter fields; each key must match the one written in
        // onSaveInstanceState, and a missing key keeps the field's current value.
        if (savedInstanceState != null) {
            level = savedInstanceState.getString("KEY_HEX_LEVEL", level);
            mode = savedInstanceState.getString("KEY_HEX_MODE", mode);
            district = savedInstanceState.getString("KEY_HEX_DISTRICT", district);
            language = savedInstanceState.getString("KEY_HEX_LANGUAGE", language);
            gender = savedInstanceState.getString("KEY_HEX_GENDER", gender);
            religion = savedInstanceState.getString("KEY_HEX_RELIGION", religion);
        }

        // Registration is what lets onEvent(Vacant) close the screen; it is undone in onDestroy.
        EventBus.getDefault().register(this);
        searchInput = (EditText) findViewById(R.id.txtSearch);
        filterButton = findViewById(R.id.btnFilter);
        filterButton.setVisibility(View.GONE);
        searchButton = findViewById(R.id.btnSearch);

        pagerAdapter = new SearchPagerAdapter(getSupportFragmentManager());

        ViewPager viewPager = (ViewPager) findViewById(R.id.viewPager);
        // With three tabs, a limit of two keeps every fragment alive from any page, so all of them
        // stay registered on the bus and each receives every posted keyword.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(pagerAdapter);

        NavigationUtils.attachVisibilityListener(viewPager, filterButton);

        SmartTabLayout viewPagerTab = (SmartTabLayout) findViewById(R.id.indicator);
        viewPagerTab.setViewPager(viewPager);

        searchButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                submitSearch();
            }
        });

        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                // Only the done action submits and is consumed; other actions return false so
                // their default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitSearch();
                    return true;
                }
                return false;
            }
        });

        searchInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(final Editable editable) {
                // Debounce: search only once typing has paused
                if (searchTimer != null) {
                    // Cancelling the previous timer drops its pending task, so typing "abc"
                    // quickly runs one search for "abc" 200 ms after the last key instead of three
                    // searches.
                    searchTimer.cancel();
                }
                searchTimer = new Timer();
                searchTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // TimerTask runs on the timer's own thread, so the search is posted to the
                        // handler to run on the UI thread where the activity's views live.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Typing never hides the keyboard; only explicit submits do.
                                search(editable.toString(), false);
                            }
                        });
                    }
                }, 200);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        AdsListAdapter.bindAds(this, topAds, null, AdsManager.TOP_AD_ID);
        AdsListAdapter.bindAds(this, bottomAds, null, AdsManager.BOTTOM_AD_ID);
    }

    @Override
    public void onPause() {
        AdsListAdapter.pauseAds(topAds);
        AdsListAdapter.pauseAds(bottomAds);
        super.onPause();
    }

    /**
     * Supplies the fragment, title and count for each tab. getItem, getPageTitle and getCount must agree on the
     * same three positions.
     */
    final class SearchPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Its length is the tab count, and its order must match the SearchType chosen for each
         * position in getItem.
         */
        private String[] searchTitles = new String[]{
                getString(R.string.search_user),
                getString(R.string.search_friend),
                getString(R.string.search_school),
        };

        public SearchPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        // Fragment for the given tab position
        @Override
        public Fragment getItem(int position) {
            SearchFragment fragment;

            switch (position) {
                case 0:
                    fragment = SearchFragment.newInstance(SearchFragment.SearchType.USER);
                    break;

                case 1:
                    fragment = SearchFragment.newInstance(SearchFragment.SearchType.FRIEND);
                    break;

                case 2:
                    fragment = SearchFragment.newInstance(SearchFragment.SearchType.SCHOOL);
                    break;

                default:
                    // Positions outside 0..2 fall back to user search; getCount keeps the pager
                    // from asking for them.
                    fragment = SearchFragment.newInstance(SearchFragment.SearchType.USER);
                    break;
            }

            return fragment;
        }

        // Tab title
        @Override
        public CharSequence getPageTitle(int position) {
            // The modulo maps any position into the array, so position 4 gives index 1; the title
            // is shown in upper case.
            return searchTitles[position % searchTitles.length].toUpperCase();
        }

        // Number of tabs
        @Override
        public int getCount() {
            // Must match the positions handled in getItem(position).
            return searchTitles.length;
        }
    }

    public final void submitSearch() {
        // Hides the keyboard because the user chose to submit, unlike the debounced typing path.
        search(searchInput.getText().toString(), true);
    }

    public final void search(final String keyword, final boolean hideKeyboard) {
        if (keyword.length() < 0) {
            AppUtils.showToast(SearchActivity.this, R.string.type_some_words);
        } else {
            if (hideKeyboard) {
                AppUtils.hideKeyboard(SearchActivity.this);
            }

            // Every SearchFragment registered on the default bus receives this keyword and handles
            // it for its own tab type.
            EventBus.getDefault().post(new LabelHolder(keyword));
        }
    }

    public void onEvent(Vacant vacant) {
        // Any Vacant posted on the bus while this screen is registered closes it.
        finish();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        // Cancelling the timer and clearing the handler stop a pending debounced search from
        // posting after the screen is gone.
        if (searchTimer != null) {
            searchTimer.cancel();
        }
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public final void applyFilters() {
        // Reruns the current text so the results follow filters that were just changed; the school
        // tab reads the activity's filter fields when it handles the event.
        submitSearch();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Writes the filter fields under the same keys onCreate reads back.
        super.onSaveInstanceState(outState);
        outState.putString("KEY_HEX_LEVEL", level);
        outState.putString("KEY_HEX_MODE", mode);
        outState.putString("KEY_HEX_DISTRICT", district);
        outState.putString("KEY_HEX_LANGUAGE", language);
        outState.putString("KEY_HEX_GENDER", gender);
        outState.putString("KEY_HEX_RELIGION", religion);
    }
}
