/*
 * Lets the user page through their Facebook friends on the server, optionally filtered by a
 * keyword typed into the search box. Each edit restarts a 200 ms timer whose task hops back to the
 * UI thread through the handler and rebuilds the list, while the Done key and the search button
 * rebuild it at once and hide the keyboard. Rebuilding swaps in a fresh item list, resets the page
 * to 1 and installs a footer click handler that sends one page request. Its SearchUserCallback
 * appends the results into that same list, moves the footer text on and clears the searching flag.
 */
package es.fenralio.schoolmates.main.setting;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import es.fenralio.R;
import es.fenralio.schoolmates.AppUtils;
import es.fenralio.schoolmates.main.search.SearchFragment;
import es.fenralio.schoolmates.main.search.SearchResultAdapter;
import es.fenralio.schoolmates.main.UserIdHolder;
import es.fenralio.schoolmates.main.profile.UserInfo;
import es.fenralio.schoolmates.model2.Vacant;
import es.fenralio.schoolmates.network.HttpRequestTask;
import es.fenralio.schoolmates.network.RpcRequest;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class FacebookFindFriendActivity extends Activity {
    private final String className = this.getClass().getSimpleName();
    private final int pageSize = 10;
    private EditText searchEditText;
    private ListView listView;
    private TextView footerView;
    private ArrayList<UserInfo> items;
    /**
     * Package-visible so SearchUserCallback can clear it when a response arrives; while it is
     * true, footer clicks are ignored, so only one page request runs at a time.
     */
    boolean searching;

    /**
     * Replaced on every text change; cancelling the old one drops its pending search, so only the
     * last edit within 200 ms fires.
     */
    private Timer timer = new Timer();
    /**
     * Created on the thread that builds the activity, so runnables posted to it run on the UI
     * thread, where the views may be touched.
     */
    private Handler handler = new Handler();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.logActivityName(this);
        setContentView(R.layout.activity_facebook_find_friend);

        // A restored instance closes itself instead of rebuilding its state.
        if (savedInstanceState != null) {
            finish();
            return;
        }

        EventBus.getDefault().register(this);

        searchEditText = (EditText) this.findViewById(R.id.txtSearch);
        listView = (ListView) this.findViewById(R.id.listView);

        View footer = LayoutInflater.from(this).inflate(R.layout.layout_header_footer, listView, false);
        footerView = (TextView) footer.findViewById(R.id.txtHeaderFooter);
        footerView.setText(R.string.load_more);
        footerView.setVisibility(View.GONE);
        // The footer's tag holds the page number to request next, starting at 1.
        footerView.setTag(new UserIdHolder(1L));

        listView.addFooterView(footer);

        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    search();
                    return true;
                }
                return false;
            }
        });

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                if (timer != null) {
                    timer.cancel();
                }

                // A cancelled Timer can't accept new tasks, so a new one is made for each edit.
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Reads the text when the delay ends, not when the edit happened.
                                search(s.toString(), false);
                            }
                        });
                    }
                }, 200);
            }
        });

        // Only sets up an empty list; a page is requested when the footer's click handler runs.
        setupList("");
    }

    @Override
    protected void onDestroy() {
        // Stops any pending debounced search and drops queued posts so no search runs on a
        // destroyed activity.
        timer.cancel();
        handler.removeCallbacksAndMessages(null);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private void setupList(final String keyword) {
        // The new list is shared with the adapter and the callback, so results from later pages
        // land in what the list shows.
        items = new ArrayList<>();
        searching = false;

        footerView.setTag(new UserIdHolder(1L));
        footerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Requests the next page of Facebook friends, filtered by the keyword if one is given
                if (!searching) {
                    searching = true;
                    // The same holder goes to the callback, which advances its page only after a
                    // successful response.
                    UserIdHolder holder = (UserIdHolder) footerView.getTag();

                    // Stays disabled until the callback makes it clickable again.
                    footerView.setClickable(false);
                    footerView.setVisibility(View.VISIBLE);
                    footerView.setText(R.string.loading);

                    HttpRequestTask retrieveUserProfileTask = new HttpRequestTask(FacebookFindFriendActivity.this, false, null);
                    retrieveUserProfileTask.listener = new SearchUserCallback(FacebookFindFriendActivity.this, keyword, items, holder, footerView, listView);

                    // A blank or whitespace-only keyword asks for all friends; otherwise the
                    // trimmed keyword goes along as a query.
                    String myKeyword = keyword.trim();
                    RpcRequest rpcRequest;
                    if (myKeyword.isEmpty()) {
                        rpcRequest = new RpcRequest("page_user_facebook_friends")
                                .addToArgs(holder.page)
                                .addToArgs(pageSize);
                    } else {
                        KeywordQuery query = new KeywordQuery(myKeyword);
                        rpcRequest = new RpcRequest("page_user_facebook_friends", query)
                                .addToArgs(holder.page)
                                .addToArgs(pageSize);
                    }
                    retrieveUserProfileTask.start(rpcRequest);
                }
            }
        });

        SearchResultAdapter searchResultAdapter = new SearchResultAdapter(this, listView, footerView, items, SearchFragment.SearchType.USER);
        listView.setAdapter(searchResultAdapter);
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnSearch:
                search();
                break;
            case R.id.btnReturn:
                finish();
                break;
        }
    }

    public final void search() {
        search(searchEditText.getText().toString(), true);
    }

    public final void search(String keyword, boolean hideKeyboard) {
        if (hideKeyboard) {
            AppUtils.hideKeyboard(this);
        }

        setupList(keyword);
    }

    /**
     * Any Vacant event posted on the default EventBus closes this screen.
     */
    public void onEvent(Vacant vacant) {
        finish();
    }
}
