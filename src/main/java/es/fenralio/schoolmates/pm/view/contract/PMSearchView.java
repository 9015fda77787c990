/*
 * Contract for the member search screen: search input, listeners, list with footer, dialogs and
 * returning the chosen users.
 */
package es.fenralio.schoolmates.pm.view.contract;

import android.support.v7.app.AlertDialog;
import android.text.TextWatcher;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;

import es.fenralio.schoolmates.ViewController;
import es.fenralio.schoolmates.main.profile.UserInfo;

import java.util.ArrayList;

public interface PMSearchView extends ViewController {
	void setSearchListeners(android.widget.TextView.OnEditorActionListener editorActionListener, TextWatcher textWatcher);
	String getSearchText();
	void showConfirmDialog(AlertDialog dialog);
	ListView getListView();

	/**
	 * Passing null cancels. Any list, even an empty one, is returned as the result.
	 */
	void finishWithUsers(ArrayList<UserInfo> selected);

	void setAdapterWithFooter(BaseAdapter adapter, View footer);
}
