/*
 * Conversation list screen with top and bottom ad banners, pull-to-refresh and a search mode. A
 * ConversationListPresenter holds the logic. The activity forwards lifecycle steps, clicks, back
 * presses, activity results, saved state and EventBus BoxedOffset events to it. The activity
 * registers with the default EventBus in onCreate and unregisters in onDestroy. Search mode swaps
 * the title and buttons for the search field and turns pull-to-refresh off; hideSearch undoes
 * this.
 */
package es.fenralio.schoolmates.pm.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import es.fenralio.R;
import es.fenralio.schoolmates.AppUtils;
import es.fenralio.schoolmates.FeedMessageCache;
import es.fenralio.schoolmates.ads.AdsManager;
import es.fenralio.schoolmates.base.BaseActivity;
import es.fenralio.schoolmates.model2.BoxedOffset;
import es.fenralio.schoolmates.pm.presenter.ConversationListPresenter;
import es.fenralio.schoolmates.pm.presenter.LifecycleContract;
import es.fenralio.schoolmates.pm.view.contract.HomeView;
import es.fenralio.schoolmates.utils.AdsListAdapter;

/**
 * Represents the chat room list
 */
public class PMHomeActivity extends BaseActivity implements HomeView {

	// Views
    private TextView title;
    private EditText searchField;
    private View addButton;
    private View searchButton;
    private ListView listView;
    private SwipeRefreshLayout swipeRefresh;
    private View header;
    private TextView headerText;
        /**
         * Banner containers. They are hidden before being handed to AdsManager, then bound on each
         * resume and paused on each pause.
         */
        private View adsTop;
        private View adsBottom;
    
    // Presenter
	private LifecycleContract presenter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.logActivityName(this);

        // Init view
		setContentView(R.layout.activity_pmhome);

        // Init cache
        FeedMessageCache.initDatabase(this);

        // Add EventBus Subscriber
        EventBus.getDefault().register(this);
            // Init ads
            this.adsTop = this.findViewById(R.id.adsTop);
            this.adsBottom = this.findViewById(R.id.adsBottom);

            this.adsTop.setVisibility(View.GONE);
            this.adsBottom.setVisibility(View.GONE);

            // Both containers share one ad unit, the chat room list unit.
            AdsManager.loadBanners(this, this.adsTop, this.adsBottom, R.string.adUnit_chat_room_list);

        // Reference views
        this.title = (TextView) this.findViewById(R.id.txtTitle);
        this.searchField = (EditText) this.findViewById(R.id.txtSearch);
        this.searchButton = this.findViewById(R.id.btnSearch);
        this.addButton = this.findViewById(R.id.btnAdd);
        this.listView = (ListView) this.findViewById(R.id.listView);
        this.swipeRefresh = (SwipeRefreshLayout) this.findViewById(R.id.swipe);

        // Customize swipeRefresh
        this.swipeRefresh.setColorSchemeResources(R.color.refresh_color_1,
                R.color.refresh_color_2,
                R.color.refresh_color_3,
                R.color.refresh_color_4);
        // The spinner travels from height to twice height (the left shift doubles it). For
        // example, 120 px gives start 120 and end 240, so the spinner appears below a band of that
        // height at the top.
        int height = this.getResources().getDimensionPixelSize(R.dimen.tool_plus_secret_social_height);
        int offset = height << 1;
        this.swipeRefresh.setProgressViewOffset(false, height, offset);
        this.swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public final void onRefresh() {
                // presenter is read when a refresh happens, not when the listener is made, so the
                // presenter created at the end of onCreate is the one called.
                presenter.refresh();
            }
        });

        // Reference header
        this.header = LayoutInflater.from(this).inflate(R.layout.layout_header_footer, null);
        this.headerText = (TextView) this.header.findViewById(R.id.txtHeaderFooter);
		
		// Init presenter
		this.presenter = new ConversationListPresenter(this, this, savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The new intent is not stored with setIntent, so getIntent keeps returning the intent
        // that first started the activity.
        super.onNewIntent(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The presenter is only assigned at the end of onCreate, so each forwarding hook checks it
        // for null first.
        if (this.presenter != null) {
            this.presenter.onPrepare();
        }
        
        // Ads are rebound on every resume, using the ids AdsManager gives for the top and bottom
        // slots.
        AdsListAdapter.bindAds(this, this.adsTop, null, AdsManager.TOP_AD_ID);
        AdsListAdapter.bindAds(this, this.adsBottom, null, AdsManager.BOTTOM_AD_ID);
    }

    @Override
    public void onPause() {
        // Ads are paused before super.onPause; the presenter is paused after it.
        AdsListAdapter.pauseAds(this.adsTop);
        AdsListAdapter.pauseAds(this.adsBottom);
        super.onPause();
        if (presenter != null) {
            presenter.onPause();
        }
    }

    /**
     * Unregistering first stops EventBus from delivering onEvent to this activity while the
     * presenter is being torn down or after destruction.
     */
    @Override
    protected void onDestroy() {
        // Remove from subscribers
        EventBus.getDefault().unregister(this);

        if (this.presenter != null) {
            this.presenter.onDestroyView();
        }
        super.onDestroy();
    }

    /////////////
    // IMPLEMENT HOME VIEW
    @Override
    public final void showTitle(String text) {
        this.title.setText(text);
    }

    @Override
    public final void close() {
        try {
            // This calls the framework back handling directly and skips this class's onBackPressed
            // override, which would send the press back to the presenter. An IllegalStateException
            // is printed instead of crashing the close.
            super.onBackPressed();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        if (this.presenter != null) {
            this.presenter.onClick(view);
        }
    }
    
    @Override
    public final ListView getListView() { return this.listView; }

    @Override
    public final void setRefreshing(boolean b) {
        if (this.swipeRefresh != null) {
            this.swipeRefresh.setRefreshing(b);
        }
    }

	/**
	 * Also disables pull-to-refresh while searching and opens the keyboard on the search field.
	 */
	@Override
	public final void showSearch(String searchText) {
        // Hide
        this.title.setVisibility(View.GONE);
        this.addButton.setVisibility(View.GONE);
        this.searchButton.setVisibility(View.GONE);

        // Show searchfield
        this.searchField.setVisibility(View.VISIBLE);

        // Disable swipe refresh
        this.swipeRefresh.setEnabled(false);

        // Set search phrase
        this.searchField.setText(searchText);
        AppUtils.showKeyboard(this, this.searchField);
	}

    /**
     * Reverses showSearch. Clearing the field with setText("") fires any watchers added through
     * addSearchWatcher, so the presenter sees an empty query.
     */
    @Override
    public final void hideSearch() {
        // Show
        this.title.setVisibility(View.VISIBLE);
        this.addButton.setVisibility(View.VISIBLE);
        this.searchButton.setVisibility(View.VISIBLE);

        // Hide searchfield
        this.searchField.setVisibility(View.GONE);

        // Enable swipe refresh
        this.swipeRefresh.setEnabled(true);

        // Clear search phrase
        this.searchField.setText("");

        AppUtils.hideKeyboard(this);
    }

	/**
	 * Trimmed, so "  ana " comes back as "ana"; a query of only spaces comes back empty.
	 */
	@Override
    public final String getSearchText() { return this.searchField.getText().toString().trim(); }
    
    @Override
    public final void setSearchText(String text) { this.searchField.setText(text); }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (this.presenter != null) {
            // The full result, data included, goes to the presenter; super is not called.
            this.presenter.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Back is handed to the presenter's onBackPressed instead of the default handling, so pressing back
     * never finishes the activity directly.
     */
    @Override
    public void onBackPressed() {
        if (this.presenter != null) {
            this.presenter.onBackPressed();
        }
    }

    /**
     * Each call adds another watcher; earlier ones stay attached.
     */
    @Override
    public final void addSearchWatcher(TextWatcher textWatcher) {
        this.searchField.addTextChangedListener(textWatcher);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The presenter writes into the bundle before super saves the view hierarchy state.
        if (this.presenter != null) {
            this.presenter.onSaveState(outState);
        }
        super.onSaveInstanceState(outState);
    }

    ///////////
    // EVENT BUS SUBSCRIBER
    public void onEvent(BoxedOffset boxedOffset) {
        if (this.presenter != null) {
            this.presenter.onConversationsChanged();
        }
    }
}
