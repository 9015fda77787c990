/*
 * Contract for a chat screen. It gives the presenter the message list and adapter, the input text
 * and watchers, attachment and record controls, secret styling, selection and sync state. It also
 * has a liveness check for use before touching views.
 */
package es.fenralio.schoolmates.pm.view.contract;

import android.support.v7.widget.PopupMenu;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import es.fenralio.schoolmates.ViewController;
import es.fenralio.schoolmates.audio.RecordButton;
import es.fenralio.schoolmates.main.gallery.GalleryCallbacks;

public interface PMChatView extends ViewController {
	/**
	 * For the presenter to check before updating views, so late callbacks can be skipped.
	 */
	boolean isViewAlive();

	void scrollToPosition(int position);

	void showAttachMenu(PopupMenu.OnMenuItemClickListener listener);

	void addTextWatcher(TextWatcher textWatcher);

	void setTitleClickListener(View.OnClickListener listener);

	void setAdapter(ListAdapter listAdapter);

	void setSecretStyle(boolean isSecret);

	String getMessageText();

	void setSyncing(boolean syncing);

	void setSelectionMode(boolean selecting);

	void setSendButtonVisible(boolean visible);

	void clearAttachments();

	ListView getListView();

	ViewGroup getContainer();

	GalleryCallbacks getGalleryWidget();

	void clearInput();

	boolean isRecordMode();

	RecordButton getRecordButton();
}
