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

/**
 * Chat screen contract covering the message list, text composer, voice recording and gallery.
 */
public interface PMChatView extends ViewController {
	boolean hasMessages();

	void showErrorRes(int messageId);

	void setScrollListener(PopupMenu.OnMenuItemClickListener listener);

	void addTextWatcher(TextWatcher textWatcher);

	void setClickListener(View.OnClickListener listener);

	void setAdapter(ListAdapter listAdapter);

	void setEmptyState(boolean isEmpty);

	String getMessageText();

	void setComposerEnabled(boolean enable);

	void setLoadingState(boolean loadingState);

	void setFooterVisible(boolean visible);

	void reload();

	ListView getListView();

	ViewGroup getContainer();

	GalleryCallbacks getGalleryWidget();

	void clearInput();

	boolean isRecordMode();

	RecordButton getRecordButton();
}
