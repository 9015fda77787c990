/*
 * Screen for searching and choosing group members. A MemberSearchPresenter drives it: the
 * presenter sets the search listeners, gives the adapter and footer, and asks for confirmation
 * dialogs. The chosen users are returned to the caller as JSON in the result intent. An instance
 * restored from saved state finishes in onCreate without building a presenter. onDestroy copes
 * with that case; onResume is not reached after such a finish.
 */
package es.fenralio.schoolmates.pm.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextWatcher;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.Gson;

import es.fenralio.R;
import es.fenralio.schoolmates.AppUtils;
import es.fenralio.schoolmates.FeedMessageCache;
import es.fenralio.schoolmates.base.BaseActivity;
import es.fenralio.schoolmates.main.profile.UserInfo;
import es.fenralio.schoolmates.pm.presenter.MemberSearchPresenter;
import es.fenralio.schoolmates.pm.presenter.MemberSelectionContract;
import es.fenralio.schoolmates.pm.view.contract.PMSearchView;

import java.util.ArrayList;

/**
 * Activity used to search group members
 */
public class PMSearchActivity extends BaseActivity implements PMSearchView {

	private EditText searchField;

    private MemberSelectionContract presenter;
        /**
         * Filled by the presenter through setAdapterWithFooter.
         */
        private ListView listView;
    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.logActivityName(this);

        // Finish when restored from a saved state
        if (savedInstanceState != null) { finish(); return; }

        // Init cache
        FeedMessageCache.initDatabase(this);

        // Init view
		setContentView(R.layout.activity_pmsearch);

        // Reference views
        this.searchField = (EditText) this.findViewById(R.id.txtSearch);
        this.listView = (ListView) this.findViewById(R.id.listView);

        // Init presenter
        this.presenter = new MemberSearchPresenter(this, this);
    }

	//////////////////
	// IMPLEMENT SEARCH MEMBER VIEW

    @Override
    public final ListView getListView() {  return this.listView; }

    @Override
    public void onResume() {
        super.onResume();
        // The presenter is refreshed on every resume, not only the first one.
        this.presenter.onPrepare();
    }

    @Override
    protected void onDestroy() {
        // presenter is null when a restored instance finished in onCreate.
        if (this.presenter instanceof MemberSearchPresenter) {
            ((MemberSearchPresenter) this.presenter).onDestroy();
        }
        super.onDestroy();
    }

    /**
     * Empty on purpose: this layout has no title view to update.
     */
    @Override
	public final void showTitle(String text) {
	}

	@Override
	public final void close() {
        finish();
	}

    @Override
    public void onClick(View view) {
        this.presenter.onClick(view);
    }

	@Override
	public final void setAdapterWithFooter(BaseAdapter adapter, View footer) {
        // The footer is added before the adapter is set, which older ListView versions need. Each
        // call adds one more footer.
        this.listView.addFooterView(footer);
        this.listView.setAdapter(adapter);
	}

    /**
     * A null list cancels. Any other list, even an empty one, returns RESULT_OK with the users as
     * JSON under KEY_SEARCH_RESULT; an empty list is sent as "[]".
     */
    @Override
    public final void finishWithUsers(ArrayList<UserInfo> selected) {
        // User selection
        Gson gson = new Gson();
        // An intent is built even when cancelling, so the caller always gets a non-null data
        // intent, with no extra on cancel.
        Intent intent = new Intent();

        if (selected != null) {
            intent.putExtra(MemberSearchPresenter.KEY_SEARCH_RESULT, gson.toJson(selected));
            this.setResult(RESULT_OK, intent);
        }
        else {
            // Cancel
            this.setResult(RESULT_CANCELED, intent);
        }

        // Remove activity from stack
        finish();
    }
	/////////////////
    

    @Override
    public final void setSearchListeners(android.widget.TextView.OnEditorActionListener editorActionListener, TextWatcher textWatcher) {
        // The editor listener replaces any earlier one, while text watchers pile up with each
        // call.
        this.searchField.setOnEditorActionListener(editorActionListener);
        this.searchField.addTextChangedListener(textWatcher);
    }

    @Override
	public final String getSearchText() {
		// Unlike the home screen, this text is not trimmed, so spaces reach the presenter.
		return this.searchField.getText().toString();
	}
    
    @Override
    public final void showConfirmDialog(AlertDialog dialog) {
        // Showing is left to BaseActivity's showDialog.
        this.showDialog(dialog);
    }
}
