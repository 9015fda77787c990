/*
 * Runs a member search screen. Both a debounced text watcher and the keyboard's Done action lead
 * to search(). search() empties the result list, resets pageInfo to page 1 and binds a new
 * LoadMoreListener for the query to the footer view. ProfileLoader reports back through
 * onPageLoadStarted, onUsersLoaded and onPageLoadFailed, which append results, advance the page
 * and switch the footer between loading, load more, no more and retry. The Done button gathers the
 * users marked selected in the adapter and, after a confirm dialog, hands them to the view.
 * onDestroy stops the timer thread and any pending handler posts.
 */
package es.fenralio.schoolmates.pm.presenter;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.util.LongSparseArray;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;

import es.fenralio.R;
import es.fenralio.schoolmates.AppUtils;
import es.fenralio.schoolmates.DialogUtils;
import es.fenralio.schoolmates.main.UserIdHolder;
import es.fenralio.schoolmates.main.profile.UserInfo;
import es.fenralio.schoolmates.pm.adapter.MemberSearchAdapter;
import es.fenralio.schoolmates.pm.callback.LoadingStateListener;
import es.fenralio.schoolmates.pm.callback.RoomListListener;
import es.fenralio.schoolmates.pm.loader.ProfileLoader;
import es.fenralio.schoolmates.pm.view.PMSearchActivity;
import es.fenralio.schoolmates.pm.view.contract.PMSearchView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public final class MemberSearchPresenter implements LoadingStateListener, RoomListListener, MemberSelectionContract {
    /**
     * startSearch uses this request code, and PickMemberPresenter matches it in onActivityResult
     * to find the search result.
     */
    public static final int REQUEST_CODE = 3;
    /**
     * PickMemberPresenter reads a JSON list of UserInfo from the result intent under this key.
     */
    public static final String KEY_SEARCH_RESULT = "KEY_USER_INFO";
    private final String tag = getClass().getSimpleName();
    /**
     * The footer view is hidden until the first page load starts, and every loading callback
     * rewrites its text and clickability.
     */
    private final TextView loadMoreView;
    final Activity activity;
    final PMSearchView view;
    final ProfileLoader model;
    UserIdHolder pageInfo;
    /**
     * The adapter shares this same list, so clear() and addAll() here only appear on screen after
     * a notifyDataSetChanged.
     */
    private ArrayList<UserInfo> members = new ArrayList<>();
    private MemberSearchAdapter adapter;
    /**
     * A cancelled Timer cannot schedule again, so every text change replaces this with a new
     * Timer.
     */
    Timer searchTimer = new Timer();
    /**
     * Handler() binds to the looper of the thread that builds the presenter, so posted searches
     * run on that thread rather than the timer thread.
     */
    Handler handler = new Handler();
    /**
     * firstLoad makes onPrepare call reload once, on its first call only.
     */
    private boolean firstLoad = true;
    TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Only the Done action is consumed. Returning true marks it handled, and reload also
            // hides the keyboard.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                reload();
                return true;
            }
            return false;
        }
    };

    public MemberSearchPresenter(Activity activity, PMSearchView view) {
        this.activity = activity;
        this.view = view;

        // Field initializers run before the constructor body whatever their position in the
        // source, so textWatcher is already set here even though it is declared further down.
        this.view.setSearchListeners(editorActionListener, textWatcher);

        LayoutInflater inflater = LayoutInflater.from(activity);
        // The footer is inflated against the list for its layout params but not attached.
        // setAdapterWithFooter adds it to the list.
        View header = inflater.inflate(R.layout.layout_header_footer, view.getListView(), false);
        loadMoreView = (TextView) header.findViewById(R.id.txtHeaderFooter);
        loadMoreView.setText(R.string.load_more);
        loadMoreView.setVisibility(View.GONE);
        // pageInfo.page holds the next page number to request, starting at 1.
        pageInfo = new UserIdHolder(1L);
        adapter = new MemberSearchAdapter(activity, members, loadMoreView, view.getListView(), this);

        this.view.setAdapterWithFooter(adapter, header);
        model = new ProfileLoader(activity, this);
    }

    public static void startSearch(Activity activity) {
        Intent intent = new Intent(activity, PMSearchActivity.class);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    /**
     * Called when the screen is destroyed: drops a pending debounced search and ends its timer
     * thread.
     */
    public void onDestroy() {
        if (searchTimer != null) searchTimer.cancel();
        handler.removeCallbacksAndMessages(null);
    }

    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(final Editable s) {
            // Each edit cancels the previous timer, so only the last edit in a 200 ms quiet spell
            // searches. For example, typing "ab" with 100 ms between keys cancels the first task
            // and runs search("ab") at about 300 ms.
            if (searchTimer != null) searchTimer.cancel();
            searchTimer = new Timer();
            searchTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // TimerTask.run executes on the timer's own thread, so the search is posted
                    // back to the handler's thread, where it touches views and the adapter.
                    if (handler != null)
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Passing false keeps the keyboard open while the user is still
                                // typing.
                                if (s != null) search(s.toString(), false);
                            }
                        });
                }
            }, 200L /* delay */);
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnReturn:
                if (view != null)
                    view.finishWithUsers(null);
                break;
            case R.id.btnDone:
                // Entries are walked by index. A user is returned only if its state is true and
                // selectedItems has an entry under the same key.
                final LongSparseArray<Boolean> selectedList = adapter.selectionStates;
                final LongSparseArray<UserInfo> infoMap = adapter.selectedItems;
                // read the selected items
                int size = selectedList.size();
                // An empty state list and a list with no checked, known user both end in the same
                // "no user selected" toast.
                if (size > 0) {
                    final ArrayList<UserInfo> selected = new ArrayList<>();
                    for (int i = 0; i < size; i++) {
                        Boolean checked = selectedList.valueAt(i);
                        if (checked != null && checked) {
                            // A checked key with no UserInfo in selectedItems is skipped rather
                            // than added as null.
                            UserInfo userInfo = infoMap.get(selectedList.keyAt(i), null);
                            if (userInfo != null)
                                selected.add(userInfo);
                        }
                    }

                    if (!selected.isEmpty()) {
                        // The dialog is only built here and is shown through the view. Its
                        // positive button returns the list captured at this moment.
                        AlertDialog confirmDialog = DialogUtils.createConfirmDialog(activity, true, activity.getString(R.string.pm_want_add_user_to_group) + "?", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (view != null)
                                    view.finishWithUsers(selected);
                            }
                        });
                        if (view != null) {
                            view.showConfirmDialog(confirmDialog);
                        }
                    } else {
                        AppUtils.showToast(activity, R.string.pm_no_user_selected);
                    }
                } else {
                    AppUtils.showToast(activity, R.string.pm_no_user_selected);
                }
                break;
        }
    }

    @Override
    public void onPrepare() {
        if (firstLoad) {
            firstLoad = false;
            reload();
        }
    }

    public void reload() {
        if (view != null) {
            search(view.getSearchText(), true);
        }
    }

    public void search(String searchText, boolean clearKeyboard) {
        // An empty search text is sent as "%" instead of an empty query.
        if (searchText.isEmpty()) {
            searchText = "%";
        }
        if (clearKeyboard) {
            AppUtils.hideKeyboard(activity);
        }
        // When view is null, search only hides the keyboard and leaves the list and page
        // untouched.
        if (view != null) {
            members.clear();
            // A new holder is made rather than resetting the old one, and LoadMoreListener reads
            // presenter.pageInfo on every click, so the next click asks for page 1 of the new
            // query. search itself sends no request.
            pageInfo = new UserIdHolder(1L);

            // set listeners
            loadMoreView.setOnClickListener(new LoadMoreListener(this, searchText));
            // refresh list
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPageLoadStarted() {
        if (loadMoreView != null) {
            // The footer is made unclickable while a page loads, as a second guard besides the
            // loader's loading flag.
            loadMoreView.setClickable(false);
            loadMoreView.setVisibility(View.VISIBLE);
            loadMoreView.setText(R.string.loading);
        }
    }

    @Override
    public void onUsersLoaded(ArrayList<UserInfo> result, boolean endReached) {
        if (members != null && pageInfo != null && loadMoreView != null) {
            // Both branches append the results and set the footer the same way. For example, a
            // first page with endReached false moves page from 1 to 2 and shows a clickable "load
            // more" footer.
            if (members.isEmpty()) {

                members.addAll(result);

                if (!endReached) {
                    // The page advances only while more results remain, so after the last page the
                    // footer shows "no more" and cannot be clicked.
                    pageInfo.page += 1;
                    loadMoreView.setVisibility(View.VISIBLE);
                    loadMoreView.setText(R.string.load_more);
                    loadMoreView.setClickable(true);
                } else {
                    loadMoreView.setVisibility(View.VISIBLE);
                    loadMoreView.setText(R.string.no_more);
                    loadMoreView.setClickable(false);
                }
            } else {
                members.addAll(result);

                if (!endReached) {
                    pageInfo.page += 1;
                    loadMoreView.setVisibility(View.VISIBLE);
                    loadMoreView.setText(R.string.load_more);
                    loadMoreView.setClickable(true);
                } else {
                    loadMoreView.setVisibility(View.VISIBLE);
                    loadMoreView.setText(R.string.no_more);
                    loadMoreView.setClickable(false);
                }
            }
            refreshList();
        }
    }

    @Override
    public void onPageLoadFailed() {
        if (loadMoreView != null) {
            // The page is not advanced on failure, so clicking "retry" runs LoadMoreListener again
            // for the same page.
            loadMoreView.setVisibility(View.VISIBLE);
            loadMoreView.setText(R.string.retry);
            loadMoreView.setClickable(true);
        }
    }

    @Override
    public void onSelectionStarted() {
        // ignore
    }

    @Override
    public void onSelectionEnded() {
        // Re-rendering the list shows the changed selection states without moving the scroll
        // position.
        refreshList();
    }

    /**
     * The scroll position is kept across a refresh by saving the first visible position and its
     * top offset in pixels, then restoring both. For example, row 12 scrolled 30 px above the top
     * gives index 12 and top -30, and setSelectionFromTop(12, -30) puts it back there.
     */
    private void refreshList() {
        if (view != null) {
            int index = view.getListView().getFirstVisiblePosition();
            // offset of the first visible row
            View v = view.getListView().getChildAt(0);
            int top = (v == null) ? 0 : (v.getTop());
            // refresh to update selected state
            ((MemberSearchAdapter) ((HeaderViewListAdapter) view.getListView().getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
            view.getListView().setSelectionFromTop(index, top);
        }
    }
}
