package es.fenralio.schoolmates.pm.view.contract;

import android.support.v7.app.AlertDialog;

import es.fenralio.schoolmates.ListController;

/**
 * List screen contract that shows the selection mode, the admin controls and confirm dialogs.
 */
public interface PMConversationView extends ListController {
	void setSelectionMode(boolean selecting);
	void setAdminControlsVisible(boolean isAdmin);

	void showConfirmDialog(AlertDialog dialog);
}
