package es.fenralio.schoolmates.pm.view.contract;

import android.support.v7.app.AlertDialog;

import es.fenralio.schoolmates.ListController;

/**
 * List screen contract that controls both the refresh spinner and whether refreshing is allowed.
 */
public interface PMConversationView extends ListController {
	void setRefreshing(boolean refresh);
	void setRefreshEnabled(boolean enable);

	void attachToolbar(AlertDialog toolbar);
}
