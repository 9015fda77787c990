/*
 * Contract for the conversation list screen: refresh spinner, list access and search mode with its
 * watchers.
 */
package es.fenralio.schoolmates.pm.view.contract;

import android.text.TextWatcher;
import android.widget.ListView;

import es.fenralio.schoolmates.ViewController;

public interface HomeView extends ViewController {
	void setRefreshing(boolean refreshing);
	void hideSearch();

	ListView getListView();

	void addSearchWatcher(TextWatcher textWatcher);
	void setSearchText(String text);
	void showSearch(String text);
	String getSearchText();
}
