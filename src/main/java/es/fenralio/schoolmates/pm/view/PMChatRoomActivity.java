/*
 * Screen of one private message room that binds its views and hands control to a
 * PMChatRoomPresenter, which it reaches only through ComposeContract. Lifecycle callbacks, back
 * presses, activity results, clicks, EventBus pushes, and gallery and audio callbacks are
 * forwarded to the presenter. The PMChatView methods let the presenter drive the views in turn.
 * Order matters in onCreate and onDestroy: the views exist before the presenter is built, and
 * event delivery stops before the presenter is torn down.
 */
package es.fenralio.schoolmates.pm.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.PopupMenu;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import es.fenralio.R;
import es.fenralio.schoolmates.AppUtils;
import es.fenralio.schoolmates.FeedMessageCache;
import es.fenralio.schoolmates.audio.RecordButton;
import es.fenralio.schoolmates.audio.callback.AudioActionListener;
import es.fenralio.schoolmates.main.gallery.GalleryActivity;
import es.fenralio.schoolmates.main.gallery.GalleryCallbacks;
import es.fenralio.schoolmates.model2.BoxedOffset;
import es.fenralio.schoolmates.pm.presenter.ComposeContract;
import es.fenralio.schoolmates.pm.presenter.PMChatRoomPresenter;
import es.fenralio.schoolmates.pm.view.contract.PMChatView;

/**
 * A private message room. Everything is handled by PMChatRoomPresenter; the activity forwards
 * its lifecycle, clicks, results and push events.
 */
public class PMChatRoomActivity extends GalleryActivity implements PMChatView, GalleryCallbacks, AudioActionListener {

    private View topBar;
    private TextView title;
    private View syncProgress;
    private View selectionBar;
    private ListView listView;
    private ViewGroup attachments;
    private View menuButton;
    private EditText messageField;
    private View sendButton;
    private RecordButton recordButton;

    /**
     * Built at the end of onCreate; every forwarding method assumes it is set.
     */
    private ComposeContract presenter;

    /**
     * Every view is bound before the presenter is built, because its constructor already uses
     * them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.logActivityName(this);
        setContentView(R.layout.activity_pmchat_room);
        FeedMessageCache.initDatabase(this);

        this.topBar = findViewById(R.id.layoutTopBar);
        this.title = (TextView) findViewById(R.id.txtTitle);
        this.syncProgress = findViewById(R.id.progressSync);
        this.selectionBar = findViewById(R.id.layoutSelection);
        this.listView = (ListView) findViewById(R.id.listView);
        this.attachments = (ViewGroup) findViewById(R.id.layoutAttachments);
        this.menuButton = findViewById(R.id.btnMenu);
        this.messageField = (EditText) findViewById(R.id.txtMessageInput);
        this.sendButton = findViewById(R.id.btnSend);
        this.recordButton = (RecordButton) findViewById(R.id.btnRecord);
        // The zoomed image gallery of GalleryActivity, opened by a tap on a message image.
        this.controlsOverlay = (FrameLayout) findViewById(R.id.layoutDetail);
        this.viewPager = (ViewPager) findViewById(R.id.viewPagerGallery);
        this.titleText = (TextView) findViewById(R.id.txtGalleryPageGuide);

        // From here on onEvent receives BoxedOffset posts; onDestroy unregisters first.
        EventBus.getDefault().register(this);
        this.presenter = new PMChatRoomPresenter(this, getIntent(), this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including the first one right after onCreate, so the presenter's
        // preparation repeats each time the room returns to the front.
        this.presenter.onPrepare();
    }

    @Override
    public void onPause() {
        this.presenter.onPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Unregistering first stops pushes from reaching a presenter that is being torn down. The
        // cursor is closed before the presenter's own onDestroy.
        EventBus.getDefault().unregister(this);
        this.presenter.closeCursor();
        this.presenter.onDestroy();
        super.onDestroy();
    }

    /**
     * An open image gallery closes first; any other back goes to the presenter.
     */
    @Override
    public void onBackPressed() {
        // A true result means GalleryActivity consumed the press, so the presenter does not see
        // it.
        if (!handleBackPress()) {
            this.presenter.onBackPressed();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // GalleryActivity and the presenter both receive every result, so each has to tell its own
        // request codes apart.
        super.onActivityResult(requestCode, resultCode, data);
        this.presenter.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        // Every click reaches GalleryActivity first and then the presenter.
        super.onClick(v);
        this.presenter.onClick(v);
    }

    /**
     * greenrobot EventBus delivers posted BoxedOffset events to this method by its name onEvent.
     * The offset goes to the presenter as a conversation push.
     */
    public void onEvent(BoxedOffset boxedOffset) {
        this.presenter.onConversationPushed(boxedOffset);
    }

    // GalleryCallbacks and AudioActionListener

    @Override
    public void onRecordingCancelled() {
        this.presenter.onRecordingCancelled();
    }

    @Override
    public void onDeleteImage(String imagePath) {
        this.presenter.removeImage(imagePath);
    }

    @Override
    public void showImage(String imagePath) {
        this.presenter.showImagePreview(imagePath);
    }

    @Override
    public void hideControls() {
        // The gallery's hide and show calls map to the presenter's image-removed and
        // image-attached calls.
        this.presenter.onImageRemoved();
    }

    @Override
    public void showControls() {
        this.presenter.onImageAttached();
    }

    @Override
    public void onAudioSelected(String pathLocal) {
        this.presenter.onAudioSelected(pathLocal);
    }

    @Override
    public void onAudioSaved(String pathLocal) {
        this.presenter.onAudioSaved(pathLocal);
    }

    @Override
    public void onAudioDeleted(String pathLocal) {
        this.presenter.onAudioDeleted(pathLocal);
    }

    @Override
    public void onRecordingDiscarded() {
        this.presenter.onRecordingDiscarded();
    }

    @Override
    public void onStopRecording() {
        this.presenter.onStopRecording();
    }

    @Override
    public void onViewReady() {
    }

    // PMChatView

    @Override
    public void showTitle(String roomName) {
        this.title.setText(roomName);
    }

    @Override
    public void close() {
        finish();
    }

    @Override
    public boolean isViewAlive() {
        // Becomes false once finish has been called, for example through close, so late presenter
        // callbacks can tell the screen is going away.
        return !isFinishing();
    }

    @Override
    public void scrollToPosition(int position) {
        // setSelection jumps the list to that position without a smooth scroll.
        this.listView.setSelection(position);
    }

    /**
     * Shows the attach menu (camera, gallery, audio) under the menu button.
     */
    @Override
    public void showAttachMenu(PopupMenu.OnMenuItemClickListener listener) {
        PopupMenu menu = new PopupMenu(this, this.menuButton);
        menu.inflate(R.menu.menu_pm_attach);
        menu.setOnMenuItemClickListener(listener);
        menu.show();
    }

    @Override
    public void addTextWatcher(TextWatcher textWatcher) {
        this.messageField.addTextChangedListener(textWatcher);
    }

    /**
     * The listener is the title tap: the opponent's profile or the member list.
     */
    @Override
    public void setTitleClickListener(View.OnClickListener listener) {
        this.title.setOnClickListener(listener);
    }

    @Override
    public void setAdapter(ListAdapter listAdapter) {
        this.listView.setAdapter(listAdapter);
    }

    @Override
    public void setSecretStyle(boolean isSecret) {
        // Secret rooms get their own bar color; every other room uses blue_500.
        this.topBar.setBackgroundColor(getResources().getColor(isSecret ? R.color.pm_secret_bar : R.color.blue_500));
    }

    @Override
    public String getMessageText() {
        // Returns the raw text, without trimming.
        return this.messageField.getText().toString();
    }

    /**
     * Shows the sync indicator while messages are requested.
     */
    @Override
    public void setSyncing(boolean syncing) {
        this.syncProgress.setVisibility(syncing ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the copy bar while messages are being selected.
     */
    @Override
    public void setSelectionMode(boolean selecting) {
        this.selectionBar.setVisibility(selecting ? View.VISIBLE : View.GONE);
    }

    /**
     * True shows the send button in place of the record button.
     */
    @Override
    public void setSendButtonVisible(boolean visible) {
        this.sendButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        // Exactly one of the send and record buttons is visible after each call.
        this.recordButton.setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    @Override
    public void clearAttachments() {
        // Empties the same container that getContainer returns.
        this.attachments.removeAllViews();
    }

    @Override
    public ListView getListView() {
        return this.listView;
    }

    @Override
    public ViewGroup getContainer() {
        // The presenter gets the attachments container here; clearAttachments empties the same
        // view.
        return this.attachments;
    }

    @Override
    public GalleryCallbacks getGalleryWidget() {
        // The activity itself is the gallery widget, so its GalleryCallbacks methods forward back
        // into the presenter.
        return this;
    }

    @Override
    public void clearInput() {
        // Setting empty text also notifies the text watchers added through addTextWatcher.
        this.messageField.setText("");
    }

    @Override
    public boolean isRecordMode() {
        // Record mode means the record button is currently recording, not merely visible.
        return this.recordButton.isRecording();
    }

    @Override
    public RecordButton getRecordButton() {
        return this.recordButton;
    }
}
