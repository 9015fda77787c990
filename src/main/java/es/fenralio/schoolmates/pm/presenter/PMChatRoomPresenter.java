/*
 * Runs a private chat room screen. It reads the launch extras to pick a conversation or a
 * one-to-one target, shows messages from the local FeedMessageCache through a cursor adapter, and
 * syncs them with the server through MessageRequester. Each send first writes a local row with
 * createMessage and then hands that row's app message id to the requester; the requester's
 * callbacks save the returned rows, grow messageLimit and re-query the cursor. A one-to-one chat
 * with no conversation yet creates one on the server on its first text send, or a local
 * conversation row on its first voice recording. The isLoading and isSending flags keep syncs and
 * sends from overlapping, and onDestroy nulls the view, activity, adapter, requester and handler
 * so that callbacks which check them do nothing.
 */
package es.fenralio.schoolmates.pm.presenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteFullException;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.util.LongSparseArray;
import android.support.v7.widget.PopupMenu;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.google.firebase.crash.FirebaseCrash;

import es.fenralio.R;
import es.fenralio.dao.Image;
import es.fenralio.dao.MessageGroup;
import es.fenralio.dao.User;
import es.fenralio.schoolmates.AppUtils;
import es.fenralio.schoolmates.DateFormats;
import es.fenralio.schoolmates.FeedMessageCache;
import es.fenralio.schoolmates.MyApplication;
import es.fenralio.schoolmates.SchoolmatesApi;
import es.fenralio.schoolmates.TimeUtils;
import es.fenralio.schoolmates.audio.AudioRecorderImpl;
import es.fenralio.schoolmates.audio.AudioUtils;
import es.fenralio.schoolmates.audio.MediaUploadTask;
import es.fenralio.schoolmates.audio.RecordButton;
import es.fenralio.schoolmates.audio.upload.AudioUploader;
import es.fenralio.schoolmates.audio.callback.AudioActionListener;
import es.fenralio.schoolmates.audio.callback.AudioRecorderView;
import es.fenralio.schoolmates.audio.model.AudioAttachment;
import es.fenralio.schoolmates.audio.model.RecordingState;
import es.fenralio.schoolmates.audio.controller.AudioPickerDialog;
import es.fenralio.schoolmates.audio.view.AudioFragment;
import es.fenralio.schoolmates.audio.view.contract.AudioView;
import es.fenralio.schoolmates.model2.BoxedOffset;
import es.fenralio.schoolmates.main.ImageUtils;
import es.fenralio.schoolmates.main.ProfileClickListener;
import es.fenralio.schoolmates.main.listener.PmListener;
import es.fenralio.schoolmates.main.listener.ProfileListener;
import es.fenralio.schoolmates.main.gallery.GalleryActivity;
import es.fenralio.schoolmates.main.gallery.UploadingImageFragment;
import es.fenralio.schoolmates.main.post.CommentFragment;
import es.fenralio.schoolmates.main.post.ImageItem;
import es.fenralio.schoolmates.main.post.MediaItem;
import es.fenralio.schoolmates.main.post.PostImage;
import es.fenralio.schoolmates.main.post.PostImageData;
import es.fenralio.schoolmates.main.post.UploadState;
import es.fenralio.schoolmates.main.profile.UserInfo;
import es.fenralio.schoolmates.network.HttpResponse;
import es.fenralio.schoolmates.pm.MessageHelper;
import es.fenralio.schoolmates.pm.adapter.MessageListAdapter;
import es.fenralio.schoolmates.pm.callback.EndlessScrollListener;
import es.fenralio.schoolmates.pm.callback.LoadingStateListener;
import es.fenralio.schoolmates.pm.callback.MessageListListener;
import es.fenralio.schoolmates.pm.callback.ScrollEndListener;
import es.fenralio.schoolmates.pm.callback.TitleUpdateListener;
import es.fenralio.schoolmates.pm.conversation.ConversationBase;
import es.fenralio.schoolmates.pm.loader.MessageRequester;
import es.fenralio.schoolmates.pm.view.PMChatRoomActivity;
import es.fenralio.schoolmates.pm.view.contract.PMChatView;
import es.fenralio.schoolmates.utils.ImagePicker;
import es.fenralio.schoolmates.utils.ToggleCallback;
import es.fenralio.schoolmates.views.RecyclerHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Presenter for a private message room. It handles sending, syncing, local paging, attachment
 * uploads and back navigation for PMChatRoomActivity. Most callbacks check isViewReady or chatView
 * because onDestroy can clear them at any time.
 */
public final class PMChatRoomPresenter implements PopupMenu.OnMenuItemClickListener, RecordButton.RecordListener,
                        AudioRecorderView, AudioActionListener,
                        MessageListListener, LoadingStateListener, TitleUpdateListener, ScrollEndListener,  ComposeContract, ToggleCallback {
    /**
     * Passed to ChatRoomDetailPresenter when the title is clicked. For a group chat launched
     * without an admin id, it is recomputed from the cached group owner.
     */
    boolean isAdmin = false;
    private boolean isOneToOne;
    /**
     * Read from the intent, then used for the view's secret style and passed to the adapter.
     */
    private boolean isSecret = false;
    /**
     * Uid of the current account, from AppUtils. While it is null, the constructor fetches it from
     * the server and saves it before initConversation runs.
     */
    Long userId;
    /**
     * Stays null for a one-to-one chat that has no conversation yet. It is set later by the cache
     * lookup in initConversation, by createConversationAndSend, or by the local id made in
     * onRecorded.
     */
    Long conversationId = null;
    String roomName = null;
    PMChatView chatView;
    GalleryActivity activity;
    /**
     * Loads pages and sends messages, and its results come back through the MessageListListener
     * methods below. It is null when the constructor rejects the intent, and again after
     * onDestroy.
     */
    private MessageRequester messageSender = null;
    private MessageListAdapter messageAdapter;
    /**
     * Number of cached rows queryMessages asks for. It starts at 20 and only grows: by 1 for each
     * local or confirmed message, by the batch size for newer messages, and by 25 for each scroll
     * to the top. For example, two sends and one top scroll give 20 + 1 + 1 + 25 = 47.
     */
    private int messageLimit = 20;
    /**
     * Set by requestMessages and cleared only by stopLoading. While it is set, a second sync is
     * not started, and sending or retrying only shows a toast.
     */
    private boolean isLoading = false;
    /**
     * Last synced server id sent with loadOffsetMessages. It is -1 until a sync reads one from the
     * cache.
     */
    private long lastMessageOffset = -1;
    /**
     * Set when a push for this conversation arrives while the screen is hidden. onPrepare then
     * syncs, and stopLoading clears the flag.
     */
    private boolean pendingRefresh = false;
    /**
     * True between onPrepare and onPause. It decides whether a push syncs at once and whether
     * openConversationId is published.
     */
    private boolean isDisplaying = false;
    private AudioUploader audioController;
    private final int refreshMessageWhat = 456;
    /**
     * Handles refreshMessageWhat on the main looper, so a push handled on a worker thread still
     * starts requestMessages on the main thread. onDestroy sets it to null.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case refreshMessageWhat:
                    requestMessages();
                    break;
            }
            // Messages with any other what value are only passed on to the base Handler.
            super.handleMessage(msg);
        }
    };
    /**
     * Set before a send or a conversation creation starts, and cleared by the success or failure
     * callback that matches it. While it is set, the send button and retries only show a toast.
     */
    boolean isSending = false;
    /**
     * Owner of a group chat. It is -1999L when the intent carried no value, and initConversation
     * then fills it from the cached group.
     */
    Long adminId;
    /**
     * The other user in a one-to-one chat. It comes from the intent or from the cached group's
     * owners, becomes -1999L when the group has no other owner, and enables the title's profile
     * click only when it is above zero.
     */
    long targetId;
    private final int mode = 1;

    /**
     * 启动PMChatRoomActivity
     * @param conversationId 对话ID
     * @param roomName 对话标题
     * @param isOneToOne 是否一对一
     */
    public static void start(Context context, long conversationId,
                             String roomName, boolean isSecret, boolean isOneToOne, boolean isAdmin, Long adminId) {
        if (context != null) {
            // No target id is passed, so launchActivity leaves out KEY_TARGET_ID; the constructor
            // then needs KEY_CONVERSATION_ID for both chat kinds.
            launchActivity(context, conversationId, roomName, isSecret, isOneToOne, null, isAdmin, adminId);
        }
    }

    /**
     * 一对一聊天，无对话
     * @param context 上下文
     * @param roomName 对话标题
     * @param targetId 对方UID
     */
    public static void startWithUser(Context context, String roomName,
                              long targetId) {
        if (context != null) {
            // No conversation id is passed, so the constructor takes its target-id branch. Secret
            // and admin are false and the admin id is null.
            launchActivity(context, null, roomName, false, true, targetId, false, null);
        }
    }

    /**
     * Writes the extras that the constructor reads back. The conversation and target ids are added
     * only when non-null, so hasExtra in the constructor can tell which kind of launch it was.
     */
    private static void launchActivity(Context context, Long conversationId,
                                       String roomName, boolean isSecret, boolean isOneToOne, Long targetId, boolean isAdmin, Long adminId) {
        if (context != null) {
            Intent intent = new Intent(context, PMChatRoomActivity.class);
            if (conversationId != null) {
                intent.putExtra("KEY_CONVERSATION_ID", conversationId);
            }
            intent.putExtra("KEY_ROOM_NAME", roomName);
            intent.putExtra("KEY_IS_ONE_TO_ONE", isOneToOne);
            if (targetId != null) {
                intent.putExtra("KEY_TARGET_ID", targetId);
            }
            intent.putExtra("KEY_IS_SECRET", isSecret);
            intent.putExtra("KEY_IS_ADMIN", isAdmin);
            // A null adminId comes back from getLongExtra as the -1999L default in the
            // constructor.
            intent.putExtra("KEY_ADMIN_ID", adminId);
            context.startActivity(intent);
        }
    }

    /**
     * Hooks up the record button and the text watcher before checking the intent, so they exist
     * even when a bad intent closes the view. Each missing extra, or each id equal to the -1999L
     * default, closes the view and returns early, which leaves messageSender null. With no stored
     * uid, the uid is fetched and saved, and only then does initConversation run.
     */
    public PMChatRoomPresenter(final GalleryActivity activity, final Intent intent, final PMChatView chatView) {
        userId = AppUtils.getUid(activity);
        this.activity = activity;
        this.chatView = chatView;
        // The send button stays hidden until there is text or an attachment.
        this.chatView.setSendButtonVisible(false);
        RecordButton recordButton = chatView.getRecordButton();
        recordButton.setAudioRecord(new AudioRecorderImpl());
        recordButton.setRecordListener(this);
        this.chatView.addTextWatcher(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s != null) {
                    if (chatView != null) {
                        // The button shows when there is any text or the attachment container has
                        // a child. For example, empty text with one attached image still shows it.
                        chatView.setSendButtonVisible(s.length() > 0 || (chatView.getContainer() != null && chatView.getContainer().getChildCount() > 0));
                    }
                }
            }
        });
        if (intent == null) {
            chatView.close();
            return;
        }
        isOneToOne = intent.getBooleanExtra("KEY_IS_ONE_TO_ONE", false);
        // A one-to-one launch needs either a conversation id with a room name, or a target id with
        // a room name. A group launch needs the conversation id and the name.
        if (isOneToOne) {
            if (intent.hasExtra("KEY_CONVERSATION_ID") && intent.hasExtra("KEY_ROOM_NAME")) {
                // -1999L is the default returned when the extra is absent, so a stored id equal to
                // it is rejected just like a missing one.
                conversationId = intent.getLongExtra("KEY_CONVERSATION_ID", -1999L);
                roomName = intent.getStringExtra("KEY_ROOM_NAME");
                if (conversationId == -1999L) {
                    chatView.close();
                    return;
                }
            } else {
                if (!intent.hasExtra("KEY_TARGET_ID") || !intent.hasExtra("KEY_ROOM_NAME")) {
                    chatView.close();
                    return;
                }
                targetId = intent.getLongExtra("KEY_TARGET_ID", -1999L);
                roomName = intent.getStringExtra("KEY_ROOM_NAME");
                if (targetId == -1999L) {
                    chatView.close();
                    return;
                }
            }
        } else {
            if (!intent.hasExtra("KEY_CONVERSATION_ID") || !intent.hasExtra("KEY_ROOM_NAME")) {
                chatView.close();
                return;
            }
            conversationId = intent.getLongExtra("KEY_CONVERSATION_ID", -1999L);
            roomName = intent.getStringExtra("KEY_ROOM_NAME");
            if (conversationId == -1999L) {
                chatView.close();
                return;
            }
        }
        isAdmin = intent.getBooleanExtra("KEY_IS_ADMIN", false);
        // A missing or null admin id reads as -1999L, which initConversation takes as a sign to
        // look up the owner.
        adminId = intent.getLongExtra("KEY_ADMIN_ID", -1999L);
        // Created only after every check has passed, so the early-return paths leave it null.
        messageSender = new MessageRequester(activity, this);

        this.chatView.showTitle(roomName);

        isSecret = intent.getBooleanExtra("KEY_IS_SECRET", false);
        this.chatView.setSecretStyle(isSecret);

        if (userId == null) {
            SchoolmatesApi.fetchUserInfo(activity, new ProfileListener() {
                @Override
                public void onProfileLoaded(UserInfo userInfo) {
                    // The fetched uid is saved so the next launch can skip this request.
                    userId = userInfo.uid;
                    AppUtils.saveUid(activity, userInfo.uid);
                    initConversation();
                }

                @Override
                public void onFail() {
                    // Without a uid no conversation can be queried, so the screen closes after the
                    // toast.
                    AppUtils.showToast(activity, R.string.warn_cannot_get_user_info);
                    if (chatView != null) {
                        chatView.close();
                    }
                }
            });
        } else {
            initConversation();
        }
    }

    /**
     * Fills in what the intent left open, then builds the list and the title click. For a
     * one-to-one chat without an id, it looks for a cached group with targetId; with an id,
     * targetId becomes whichever group owner is not the current user. The list is set up and
     * synced only once a conversation id is known.
     */
    void initConversation() {
        boolean prepared = true;
        if (userId != null) {
            if (isOneToOne) {
                if (conversationId == null) {
                    MessageGroup messageGroup = FeedMessageCache.findOneToOneGroup(userId, targetId);
                    if (messageGroup != null) {
                        conversationId = messageGroup.getConversation_id();
                        // Publishes the found id if the screen is already showing.
                        updateCurrentConversation();
                    }
                } else {
                    MessageGroup messageGroup = FeedMessageCache.getMessageGroup(conversationId, userId);
                    if (messageGroup != null) {
                        // The other owner is picked. With userId 5 and owners 5 and 9 the result
                        // is 9; with owners 9 and 5 it is also 9.
                        Long uid = userId.equals(messageGroup.getOwner_uid())?messageGroup.getOwner_uid2():messageGroup.getOwner_uid();
                        targetId = uid!=null?uid:-1999L;
                    }
                }
            }
        }

        // Only a group chat with a negative id is rejected here. A one-to-one chat with no
        // conversation opens with an empty list until its first send.
        if (isOneToOne || conversationId == null || conversationId >= 0L) {
            if (conversationId != null) {
                setupMessageList(true);
            }
        } else {
            if (chatView != null) {
                chatView.close();
            }
            prepared = false;
        }
        if (prepared && chatView != null) {
            if (isOneToOne) {
                // Target ids of -1999L or 0 get no profile click.
                if (targetId > 0L) {
                    chatView.setTitleClickListener(new ProfileClickListener(activity, targetId));
                }

            } else {
                // When the intent brought no admin id, the cached group's owner is taken, and the
                // current user is admin only when the two uids match.
                if (adminId == -1999L) {
                    MessageGroup messageGroup = FeedMessageCache.getMessageGroup(conversationId, userId);
                    if (messageGroup != null) {
                        adminId = messageGroup.getOwner_uid();
                        isAdmin = adminId != null && userId != null && userId.equals(adminId);
                    }
                }
                chatView.setTitleClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // conversationId, isAdmin and adminId are read when the click happens, not
                        // when the listener is made.
                        ChatRoomDetailPresenter.start(activity, conversationId, roomName, isAdmin, adminId);
                    }
                });
            }

        }
        // Created on every path through this method, so the audio upload callbacks can forward to
        // it once init has run.
        audioController = new AudioUploader(activity, this);
    }

    /**
     * Back is always consumed here; handleBack decides whether anything is popped or closed.
     */
    @Override
    public boolean onBackPressed() {
        handleBack();
        return true;
    }

    /**
     * Reports the flag that onToggle last stored.
     */
    @Override
    public boolean isToggled() {
        return active;
    }

    private boolean active = false;

    @Override
    public void onToggle(boolean active) {
        this.active = active;
    }

    /**
     * When the back stack is not empty, an audio fragment that is still playing only stops playback and
     * stays. Any other fragment is popped. Without fragments, an active selection is
     * cleared first, and a second back closes the view. Nothing happens in record mode.
     */
    private void handleBack() {
        if (activity != null && chatView != null) {
            if (activity.getSupportFragmentManager().getBackStackEntryCount() > 0) {
                Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(AudioFragment.class.getName());
                if (fragment != null && fragment instanceof AudioView) {
                    AudioView audioView = (AudioView) fragment;
                    if (!audioView.isCompleted()) {
                        audioView.stopPlayback();
                    } else {
                        activity.getSupportFragmentManager().popBackStack();
                    }
                } else {
                    activity.getSupportFragmentManager().popBackStack();
                }
            } else {
                if (!chatView.isRecordMode()) {
                    if (messageAdapter != null && messageAdapter.selecting) {
                        messageAdapter.clearSelection();
                        return;
                    }
                    chatView.close();
                }
            }
        }
    }

    /**
     * Dispatches the room's buttons by view id.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnSend:
                // While a sync runs, sending only shows the syncing toast.
                if (!isLoading) {
                    final String text = chatView.getMessageText().trim();
                    // The checks run in this order: images still uploading, audio still uploading,
                    // nothing to send, then a send already in flight.
                    if (!ImageUtils.allImagesLoaded(chatView.getContainer())) {
                        AppUtils.showToast(activity, R.string.image_uploading_or_failed);
                    } else if (!AudioUtils.allMediaUploaded(chatView.getContainer())) {
                        AppUtils.showToast(activity, R.string.audio_uploading_or_failed);
                    } else if (text.isEmpty() && chatView.getContainer().getChildCount() <= 0) {
                        AppUtils.showToast(activity, R.string.pm_warn_empty_msg);
                    } else if (!isSending) {
                        if (AppUtils.checkNetwork(activity)) {
                            // Only ids are collected for the request. The else branch also
                            // collects the uploaded image data and the media JSON for the local
                            // row.
                            final ArrayList<PostImage> images = ImagePicker.collectImageIds(
                                    chatView.getContainer());
                            final ArrayList<AudioAttachment> audios = AudioUtils.getAudioIds(chatView.getContainer());
                            // A one-to-one chat whose id is null or below zero has no server
                            // conversation yet, so one is created with this first message.
                            if (isOneToOne && (conversationId == null || conversationId < 0L)) {
                                // Set before the possible uid fetch, so a second tap during that
                                // fetch gets the sending toast.
                                isSending = true;
                                final Long uid = AppUtils.getUid(activity);
                                if (uid != null) {
                                    createConversationAndSend(uid, targetId, text, images, audios);
                                } else {
                                    SchoolmatesApi.fetchUserInfo(activity, new ProfileListener() {
                                        @Override
                                        public void onProfileLoaded(UserInfo userInfo) {
                                            AppUtils.saveUid(activity, userInfo.uid);
                                            createConversationAndSend(userInfo.uid, targetId, text, images, audios);
                                        }

                                        @Override
                                        public void onFail() {
                                            AppUtils.showToast(activity, R.string.warn_cannot_get_user_info);
                                            // A failed uid fetch releases the flag so the user can
                                            // try again.
                                            isSending = false;
                                        }
                                    });
                                }
                            } else {
                                // Without an adapter the tap does nothing and isSending stays
                                // false.
                                if (messageAdapter != null) {
                                    isSending = true;
                                    ArrayList<PostImageData> uploadedImages = ImagePicker.collectUploadedImages(chatView.getContainer());
                                    JSONArray mediaArray = AudioUtils.getAudioMediaArray(chatView.getContainer());
                                    // createMessage writes the local row, clears the input and
                                    // returns the app message id. The request carries that id so
                                    // its result can be matched to the row.
                                    String appMessageId = createMessage(conversationId, text, uploadedImages, mediaArray, null);
                                    messageSender.sendMessage(conversationId, text, images, audios, appMessageId);
                                }
                            }
                        }
                    } else {
                        AppUtils.showToast(activity, R.string.pm_msg_sending);
                    }
                } else {
                    AppUtils.showToast(activity, R.string.pm_message_syncing);
                }
                break;
            case R.id.btnReturn:
                handleBack();
                break;
            case R.id.btnCopy:
                // checkedStates maps message ids to checked flags and can hold false entries, so
                // only true entries count as selected.
                LongSparseArray<Boolean> checkedArray = messageAdapter.checkedStates;
                int n = checkedArray.size();
                boolean noSelected = true;
                if (n > 0) {
                    ArrayList<Long> selectedMessages = new ArrayList<>();
                    for (int i = 0; i < n; i++) {
                            Boolean checked = checkedArray.valueAt(i);
                        if (checked != null && checked) {
                            noSelected = false;
                            selectedMessages.add(checkedArray.keyAt(i));
                        }
                    }
                    if (noSelected) {
                        AppUtils.showToast(activity, R.string.warn_no_message_selected);
                    } else {
                        final List<es.fenralio.dao.Message> list = FeedMessageCache.getMessagesByIds(userId,
                                conversationId, selectedMessages);
                        String content = "";
                        // A single selected message copies its raw text, with no time or name.
                        if (list.size() == 1) {
                            content = list.get(0).getMessage();
                        } else {
                            final int size = list.size();
                            for (int i = 0; i < size; i++) {
                                es.fenralio.dao.Message message = list.get(i);
                                String name = message.getName();
                                Long uid = message.getUid();
                                if (uid != null) {
                                    User user = FeedMessageCache.getUser(uid);
                                    if (user != null && user.getName() != null) {
                                        name = user.getName();
                                    }
                                } else if (activity != null) {
                                    name = null;
                                }
                                String msg = message.getMessage();
                                // Each line reads "[time] name: text". create_time holds seconds,
                                // so it is multiplied by 1000 for the formatter; for example, 1000
                                // s becomes 1,000,000 ms.
                                content += "[" + DateFormats.minuteFormat.format(
                                        (message.getCreate_time() * 1000L)) + "] "
                                        + (name != null ? name + ":" : "") + " " + msg;
                                // A message with empty text gets a label instead: the image label
                                // when it has images, otherwise the audio label when it has media.
                                if (activity != null && msg!=null && msg.isEmpty()) {
                                    String images = message.getImages();
                                    if (images == null || images.isEmpty()) {
                                        String audios = message.getMedias();
                                        if (audios != null && !audios.isEmpty()) {
                                            content += "[" + activity.getString(R.string.copy_label_audio) + "]";
                                        }
                                    } else {
                                        content += "[" + activity.getString(R.string.copy_label_image) + "]";
                                    }
                                }
                                // Lines are joined by newlines, with none after the last line.
                                if (i < size - 1) {
                                    content += "\n";
                                }
                            }
                        }
                        AppUtils.copyToClipboardWithToast(activity, content, true);
                        // The selection ends once the text has been copied.
                        messageAdapter.clearSelection();
                    }
                } else {
                    AppUtils.showToast(activity, R.string.warn_no_message_selected);
                }
                break;
            case R.id.btnRefresh:
                // A manual refresh needs an adapter, a network, no running sync and a known
                // conversation.
                if (messageAdapter != null && AppUtils.checkNetwork(activity) && !isLoading && conversationId != null) {
                    requestMessages();
                }
                break;
            case R.id.btnMenu:
                // The attach menu reports its clicks to onMenuItemClick on this presenter.
                chatView.showAttachMenu(this);
                break;

        }
    }

    /**
     * Builds a new adapter over the current cached page and sets it on the list. Only after that
     * is the old adapter's cursor swapped to null. When shouldRequest is true, a sync is started
     * too.
     */
    void setupMessageList(boolean shouldRequest) {
        if (activity != null && chatView != null) {
            // In normal transcript mode the list follows new rows only when its last item is
            // already visible.
            chatView.getListView().setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
            // Pauses image loading during flings only, and forwards scroll events to
            // EndlessScrollListener, which calls onScrolledToTop and onScrolledNearEnd here.
            chatView.getListView().setOnScrollListener(new PauseOnScrollListener(
                    ImageLoader.getInstance(), false, true, new EndlessScrollListener(this, this)));
            MessageListAdapter oldAdapter = messageAdapter;
            messageAdapter = new MessageListAdapter(this.activity, queryMessages(),
                    userId, isSecret, isOneToOne,
                    PMChatRoomPresenter.this, PMChatRoomPresenter.this);
            chatView.setAdapter(messageAdapter);
            if (oldAdapter != null) {
                oldAdapter.changeCursor(null);
            }
            RecyclerHelper.attachRecycler(chatView.getListView(), activity,
                    this, this, activity.videoController);
            if (shouldRequest) {
                requestMessages();
            }
            // Jumps to the newest row after the list is built.
            if (chatView.getListView().getCount() > 0) {
                chatView.getListView().setSelection(chatView.getListView().getCount() - 1);
            }
        }
    }

    /**
     * Asks the server to create the conversation together with the first message. On success the
     * conversation is cached and the group is looked up again by the two uids; its id then drives
     * the list setup and a sync. Both the success and the failure path clear isSending.
     */
    void createConversationAndSend(final long userId, final long targetId,
                                   String text, final ArrayList<PostImage> images, final ArrayList<AudioAttachment> audios) {
        if (activity != null) {
            SchoolmatesApi.createConversation(activity, targetId, text,
                    images, audios, new PmListener() {
                        @Override
                        public void onConversationLoaded(ConversationBase conversationBase) {
                            FeedMessageCache.saveConversation(FeedMessageCache.toConversation(conversationBase), userId, conversationId);
                            MessageGroup messageGroup = FeedMessageCache.findOneToOneGroup(userId, targetId);
                            if (messageGroup != null) {
                                // From here on, sends take the normal branch of onClick, because
                                // the id is a server id.
                                conversationId = messageGroup.getConversation_id();
                                updateCurrentConversation();
                                if (chatView != null) {
                                    chatView.clearInput();
                                    chatView.clearAttachments();
                                }
                                // The limit grows by one for the message sent together with the
                                // conversation.
                                increaseMessageCount(1);
                                setupMessageList(true);
                                isSending = false;
                            } else {
                                // The conversation was saved but no group was found for the pair,
                                // so nothing is shown.
                                AppUtils.showToast(activity, R.string.warn_conversation_not_exists);
                                isSending = false;
                            }
                        }

                        @Override
                        public void onRefresh() {
                            AppUtils.showToast(activity, R.string.warn_fail_create_conversation);
                            isSending = false;
                        }
                    });
        }
    }

    /**
     * Called when the screen becomes visible. It publishes the open conversation and runs a sync
     * that a push deferred.
     */
    @Override
    public void onPrepare() {
        isDisplaying = true;
        updateCurrentConversation();
        if (pendingRefresh) {
            requestMessages();
        }
    }

    /**
     * Cursor over the cached messages of this conversation, sized by messageLimit.
     */
    private Cursor queryMessages() {
        return FeedMessageCache.queryMessagesPage(userId, conversationId, messageLimit);
    }

    /**
     * Re-queries with the current limit and swaps the adapter's cursor. Every save and limit
     * change below calls it.
     */
    private void refreshMessageList() {
        if (messageAdapter != null) {
            final Cursor cursor = queryMessages();
            messageAdapter.changeCursor(cursor);
        }
    }

    /**
     * Handles the result of loadPage. It saves the rows and images, re-queries, scrolls to the
     * bottom, stamps the group's update time with the last row, and ends loading. The group is
     * marked read even when the page is empty. Unlike newer batches, a first page does not grow
     * messageLimit.
     */
    @Override
    public void onFirstPageLoaded(ArrayList<es.fenralio.dao.Message> messageList, ArrayList<ImageItem> imageItems) {
        if (isViewReady()) {
            final boolean nonEmpty = !messageList.isEmpty();
            if (nonEmpty) {
                try {
                    saveMessages(userId, messageList);
                } catch (SQLiteFullException e) {
                    // With the disk full, loading ends and the method returns before the group is
                    // marked read.
                    if (isLoading) {
                        stopLoading();
                    }
                    AppUtils.showToast(activity, R.string.error_database_disk_full);
                    return;
                }
                FeedMessageCache.saveImages(conversationId, imageItems);
                refreshMessageList();
                if (chatView != null && messageAdapter != null) {
                    chatView.scrollToPosition(messageAdapter.getCount() - 1);
                }
                // The last element of the batch is taken as the one that sets the group's update
                // time.
                MessageHelper.updateGroupUpdateTime(conversationId, messageList.get(messageList.size() - 1));
            }
            FeedMessageCache.markMessageGroupRead(conversationId, userId);
            if (isLoading) {
                stopLoading();
            }
        }
    }

    /**
     * Tolerates a null list by saving nothing.
     */
    private static void saveMessages(long userId, ArrayList<es.fenralio.dao.Message> messageList) {
        if (messageList != null) {
            FeedMessageCache.saveMessages(userId, messageList);
        }
    }

    /**
     * Null when the uid or the conversation is unknown, or when the cache returns no synced id.
     */
    private Long getLastMessageOffset() {
        Long lastOffset = (userId != null && conversationId != null)?FeedMessageCache.getLastSyncedMessageId(userId, conversationId):null;
        return lastOffset;
    }

    @Override
    public void onFirstPageFailed(HttpResponse httpResponse, JSONObject json) {
        if (isViewReady()) {
            // The generic toast shows only when handleErrorResponse returns null.
            if (AppUtils.handleErrorResponse(activity, httpResponse, json) == null) {
                AppUtils.showToast(activity, R.string.pm_warn_fail_new_msg);
            }
            if (isLoading) {
                stopLoading();
            }
        }
    }

    /**
     * Saves an offset batch and grows messageLimit by its size, so the page still reaches back as
     * far as before. For example, a limit of 20 and a batch of 5 give 25. The method then either
     * chains another offset request from the new synced id or ends loading.
     */
    @Override
    public void onNewerMessagesLoaded(ArrayList<es.fenralio.dao.Message> messageList, Boolean isEmpty, ArrayList<ImageItem> imageItems) {
        if (isViewReady()) {
            final boolean nonEmpty = !messageList.isEmpty();
            boolean hasNew = false;
            if (nonEmpty) {
                try {
                    saveMessages(userId, messageList);
                } catch (SQLiteFullException e) {
                    if (isLoading) {
                        stopLoading();
                    }
                    AppUtils.showToast(activity, R.string.error_database_disk_full);
                    return;
                }
                FeedMessageCache.saveImages(conversationId, imageItems);
                increaseMessageCount(messageList.size());
                refreshMessageList();
                if (chatView != null && messageAdapter != null) {
                    chatView.scrollToPosition(messageAdapter.getCount() - 1);
                    // A non-empty batch is checked for newer ids. lastMessageOffset grows
                    // monotonically here, so the chain in the next block stops once the synced id
                    // stops advancing.
                    if (!isEmpty) {
                        long lastOffset = getLastMessageOffset();
                        if (lastOffset > lastMessageOffset) {
                            lastMessageOffset = lastOffset;
                            hasNew = true;
                        }
                    }

                }
                MessageHelper.updateGroupUpdateTime(conversationId, messageList.get(messageList.size() - 1));
            }

            FeedMessageCache.markMessageGroupRead(conversationId, userId);
            // With nothing newer pending, locally queued messages are marked failed, and the list is
            // re-queried only when that marking reports a change.
            if (!hasNew) {
                if (isLoading) {
                    if (FeedMessageCache.markPendingMessagesFailed(conversationId, userId)) {
                        refreshMessageList();
                    }
                    stopLoading();
                }
            } else if (messageSender != null) {
                // A negative conversation id cannot be requested, so loading ends.
                if (conversationId >= 0) {
                    messageSender.loadOffsetMessages(conversationId, lastMessageOffset);
                } else {
                    stopLoading();
                }
            }
        }
    }

    @Override
    public void onNewerMessagesFailed() {
        if (isViewReady() && isLoading) {
            stopLoading();
        }
    }

    /**
     * Saves the confirmed row, grows the limit by one, refreshes, and clears the input when asked.
     * It then always starts a sync and releases isSending, even when no message came back.
     */
    @Override
    public void onMessageSent(es.fenralio.dao.Message message, ArrayList<ImageItem> imageItems, boolean clearInput) {
        if (isViewReady()) {
            if (message != null) {
                MessageHelper.saveMessage(userId, message);
                FeedMessageCache.saveImages(conversationId, imageItems);
                increaseMessageCount(1);
                refreshMessageList();
                if (chatView != null) {
                    if (clearInput) {
                        chatView.clearInput();
                        chatView.clearAttachments();
                    }
                    if (messageAdapter != null) {
                        chatView.scrollToPosition(messageAdapter.getCount() - 1);
                    }
                }
                MessageHelper.updateGroupUpdateTime(conversationId, message);
            }
            requestMessages();
            isSending = false;
        }

    }

    @Override
    public void onMessageSendFailed() {
        if (isViewReady()) {
            isSending = false;
        }
    }

    /**
     * Starts a sync unless one is already running. An empty list loads the first page; otherwise
     * it fetches after the last synced id, or the first page when the cache has no synced id. Each
     * path that sends no request calls stopLoading, so isLoading is not left set.
     */
    void requestMessages() {
        if (!isLoading && conversationId != null) {
            isLoading = true;
            if (chatView != null) {
                chatView.setSyncing(true);
            }
            if (messageAdapter != null && messageSender != null) {
                if (conversationId >= 0) {
                    if (messageAdapter.isEmpty()) {
                        messageSender.loadPage(conversationId);
                    } else {
                        Long lastOffset = getLastMessageOffset();
                        if (lastOffset != null) {
                            lastMessageOffset = lastOffset;
                            messageSender.loadOffsetMessages(conversationId, lastMessageOffset);
                        } else {
                            messageSender.loadPage(conversationId);
                        }
                    }
                } else {
                    // A negative conversation id has no server conversation to sync.
                    stopLoading();
                }
            } else {
                stopLoading();
            }
        }
    }

    /**
     * Returns false once onDestroy has cleared chatView, so late network callbacks do nothing.
     */
    private boolean isViewReady() {
        return chatView != null && chatView.isViewAlive();
    }

    /**
     * Also clears pendingRefresh, since any finished sync covers a deferred push.
     */
    private void stopLoading() {
        if (chatView != null) {
            chatView.setSyncing(false);
        }
        pendingRefresh = false;
        isLoading = false;
    }

    /**
     * Called by EndlessScrollListener when the list reaches its top. If the top row is not the
     * oldest cached message, the page grows by 25 cached rows; no server request is made.
     */
    @Override
    public void onScrolledToTop() {
        if (messageAdapter != null) {
            // true when the first shown item is already the oldest stored message
            boolean showingOldest = false;
            if (messageAdapter != null && !messageAdapter.isEmpty()) {
                Cursor cursor = (Cursor) messageAdapter.getItem(0);
                if (cursor != null) {
                    // Negative ids are treated as local rows not yet synced, so they are compared
                    // by create_time against the earliest stored time. Server rows are compared by
                    // id against the synced id.
                    long id = cursor.getLong(FeedMessageCache.columnId);
                    if (id < 0) {
                        Long earliestTime = FeedMessageCache.getEarliestMessageTime(userId, conversationId);
                        if (earliestTime != null) {
                            showingOldest = cursor.getLong(FeedMessageCache.columnCreateTime) == earliestTime;
                        }
                    } else {
                        Long firstSyncedId = FeedMessageCache.getFirstSyncedMessageId(userId, conversationId);
                        if (firstSyncedId != null) {
                            showingOldest = id == firstSyncedId;
                        }
                    }
                } else {
                    // With no cursor item, the list counts as showing the oldest row and nothing
                    // more is loaded.
                    showingOldest = true;
                }
            } else {
                showingOldest = true;
            }

            if (!showingOldest && conversationId >= 0) {
                int total = messageAdapter.getCount();
                increaseMessageCount(25);
                refreshMessageList();
                // The selection moves down by the number of rows that were added, so the same row
                // stays in view. For example, 20 rows before and 45 after give a selection of 25.
                int offset = messageAdapter.getCount() - total;
                if (chatView != null) {
                    chatView.getListView().setSelection(offset);
                }
            }
        }
    }

    @Override
    public void onScrolledNearEnd() {

    }

    /**
     * Also writes each new limit to the Firebase crash log.
     */
    void increaseMessageCount(int length) {
        messageLimit += length;
        FirebaseCrash.log("increaseMessageCount: " + messageLimit);
    }

    @Override
    public void onSelectionStarted() {
        if (chatView != null) {
            chatView.setSelectionMode(true);
        }

    }

    @Override
    public void onSelectionEnded() {
        if (chatView != null) {
            chatView.setSelectionMode(false);
        }
        refreshMessageList();
    }

    /**
     * Handles the attach menu. Camera and gallery differ only in the last argument passed to
     * ImagePicker. Any item id returns true.
     */
    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.menuCamera:
                if (chatView != null) {
                    ImagePicker.checkAndPick(activity, chatView.getContainer(),
                            1, 1,
                            0);
                }
                break;
            case R.id.menuGallery:
                if (chatView != null) {
                    ImagePicker.checkAndPick(activity, chatView.getContainer(),
                            1, 1,
                            1);
                }
                break;
            case R.id.menuAudio:
                if (chatView != null) {
                    if (activity != null) {
                        // The recorder fragment is shown only when the container can take one more
                        // audio. It opens with mode 0 and no file; onAudioSelected opens it with
                        // mode 1 and a path.
                        if (AudioUtils.canAttachAudio(activity, chatView.getContainer(), 1)) {
                            AudioPickerDialog.showRecorderFragment(activity, activity.getSupportFragmentManager(),
                                    0, null);
                        }
                    }
                }
                break;
        }
        return true;
    }

    @Override
    public void onRecordingCancelled() {
        handleBack();
    }

    /**
     * With more than one back stack entry, the delete goes to a CommentFragment found by its
     * class-name tag. Otherwise the container child whose UploadState path matches
     * case-insensitively has its upload cancelled and is removed, and handleBack then pops the top
     * fragment. If no child matches, a toast is shown.
     */
    @Override
    public void removeImage(String s) {
        if (activity != null && !activity.isFinishing()) {
            if (activity.getSupportFragmentManager().getBackStackEntryCount() > 1) {
                Fragment fragment = activity
                        .getSupportFragmentManager()
                        .findFragmentByTag(CommentFragment.class.getName());

                if (fragment != null && fragment instanceof CommentFragment) {
                    CommentFragment commentFragment = (CommentFragment) fragment;
                    commentFragment.onDeleteImage(s);
                }
            } else {
                boolean removed = false;
                if (s != null && chatView != null) {
                    final int childCount = chatView.getContainer().getChildCount();
                    for (int i = 0; i < childCount; i++) {
                        View child = chatView.getContainer().getChildAt(i);
                        if (child.getTag() instanceof UploadState) {
                            UploadState imageState = (UploadState) child.getTag();
                            // Only the first matching child is removed, because the loop breaks
                            // there.
                            if (imageState != null && imageState.imagePath.equalsIgnoreCase(s)) {
                                ImagePicker.cancelImageUpload(imageState);
                                chatView.getContainer().removeView(child);
                                removed = true;
                                break;
                            }
                        }
                    }
                }
                if (!removed) {
                    AppUtils.showToast(activity, R.string.gallery_cannot_remove_photo);
                } else {
                    handleBack();
                }
            }
        }
    }

    /**
     * Adds the preview on top of the fragment container and on the back stack, tagged by its class
     * name, so handleBack and removeImage can pop it.
     */
    @Override
    public void showImagePreview(String s) {
        if (activity != null && !activity.isFinishing()) {
            UploadingImageFragment uploadingImageFragment = UploadingImageFragment.newInstance(s);
            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.fragment_container, uploadingImageFragment,
                    uploadingImageFragment.getClass().getName());
            transaction.addToBackStack(null);
            transaction.commit();
        }
    }

    @Override
    public void onConversationPushed(BoxedOffset pushEvent) {
        Long cid = pushEvent.conversationId;
        if (cid != null && conversationId!=null && cid.equals(conversationId)) {
            if (isDisplaying) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // onDestroy sets handler to null, so the check keeps a push that arrives
                        // after teardown from failing.
                        Handler h = handler;
                        if (h != null) {
                            h.sendEmptyMessage(refreshMessageWhat);
                        }
                    }
                }).start();
            } else {
                // While hidden, only the flag is set; onPrepare starts the sync later.
                pendingRefresh = true;
            }
        }
    }

    @Override
    public void onPause() {
        // openConversationId holds this conversation's id only while the screen is displayed;
        // updateCurrentConversation sets it again.
        isDisplaying = false;
        MyApplication.openConversationId = null;
    }

    @Override
    public void onDestroy() {
        handler = null;
        messageAdapter = null;
        messageSender = null;
        chatView = null;
        activity = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes 0 and 1 both add the picked image to the
        // attachment container.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 0:
                case 1:
                    if (chatView != null) {
                        ImagePicker.addCommentImageToGroup(activity,
                                requestCode, data, chatView.getContainer(), chatView.getGalleryWidget());
                    }
                    break;
            }
        }

    }

    /**
     * The id is published to MyApplication only while the screen is displayed; onPause clears it.
     */
    void updateCurrentConversation() {
        if (isDisplaying) {
            MyApplication.openConversationId = conversationId;
        }
    }

    @Override
    public void onAudioPreUploadStart(String fileName) {
        AudioUtils.updateUploadProgress(fileName,
                chatView.getContainer(), activity.getString(R.string.audio_preparing));
    }

    @Override
    public void onAudioPreUploadSuccess(RecordingState recordingState, String uploadServerId, String status, String mediaUrl, String previewUrl) {
        AudioUtils.updateUploadProgress(
                recordingState.fileName,
                chatView.getContainer(),
                activity.getString(R.string.audio_prepared));
        if (audioController != null) {
            audioController.uploadFile(recordingState, uploadServerId, status, mediaUrl, previewUrl);
        }
    }

    @Override
    public void onAudioPreUploadError(String s) {
        AudioUtils.updateUploadProgress(s,
                chatView.getContainer(), activity.getString(R.string.audio_prepare_failed));
    }

    @Override
    public void onAudioUploadStart(String fileName) {
        AudioUtils.updateUploadProgress(fileName,
                chatView.getContainer(), activity.getString(R.string.audio_uploading));
    }

    @Override
    public void onAudioUploadSuccess(RecordingState recordingState, String uploadServerId, String status, String mediaUrl, String previewUrl) {
        AudioUtils.updateUploadProgress(recordingState.fileName, chatView.getContainer(),
                activity.getString(R.string.audio_uploaded));
        if (this.audioController != null) {
            audioController.finishUpload(
                    recordingState,
                    uploadServerId,
                    status,
                    mediaUrl);
        }
    }

    @Override
    public void onAudioUploadError(String uploadFileName) {
        AudioUtils.updateUploadProgress(uploadFileName,
                chatView.getContainer(), activity.getString(R.string.audio_upload_failed));
    }

    @Override
    public void onAudioPostUploadStart(String s) {
        AudioUtils.updateUploadProgress(s,
                chatView.getContainer(), activity.getString(R.string.audio_post_uploading));
    }

    @Override
    public void onAudioPostUploadSuccess(String fileName) {
        AudioUtils.updateUploadProgress(fileName,
                chatView.getContainer(), activity.getString(R.string.media_upload_done));
    }

    @Override
    public void onAudioPostUploadError(String fileName) {
        AudioUtils.updateUploadProgress(fileName,
                chatView.getContainer(), activity.getString(R.string.audio_post_upload_failed));
    }

    @Override
    public void onViewReady() {

    }

    @Override
    public void onAudioDeleted(final String filePath) {
        handleBack();
        AudioUtils.removeAudio(
                chatView.getContainer(),
                filePath,
                null);
    }

    @Override
    public void onAudioSelected(String filePath) {
        AudioPickerDialog.showRecorderFragment(activity,
                activity.getSupportFragmentManager(),
                1,
                filePath);
    }

    @Override
    public void onAudioSaved(final String filePath) {
        if (AppUtils.checkNetwork(activity)) {
            handleBack();
            AudioUtils.addUploadingAudio(
                    this.activity,
                    filePath,
                    chatView.getContainer(),
                    true,
                    null, this, audioController);
        } else {
            AppUtils.showToast(activity, R.string.error_no_network);
        }
    }

    @Override
    public void onStopRecording() {
        if (chatView != null) {
            chatView.setSendButtonVisible(true);
        }
    }

    @Override
    public void onRecordingDiscarded() {
        if (chatView != null) {
            chatView.setSendButtonVisible(chatView.getMessageText().length() > 0);
        }
    }

    @Override
    public Long getConversationId() {
        return conversationId;
    }

    @Override
    public void closeCursor() {
        AppUtils.clearCursorAdapter(messageAdapter);
    }

    @Override
    public void onImageAttached() {
        if (chatView != null) {
            chatView.setSendButtonVisible(true);
        }
    }

    @Override
    public void onImageRemoved() {
        if (chatView != null) {
            chatView.setSendButtonVisible(chatView.getMessageText().length() > 0);
        }
    }

    @Override
    public boolean canRecord() {
        return AppUtils.checkNetwork(activity);
    }

    /**
     * Writes the local row that shows before the server confirms the message. It gets a local id,
     * the current user, the adjusted time in seconds, status 2 and the unsynced flag. The row is
     * saved, the limit grows by one, the input is cleared, and the app message id is returned for
     * the request.
     */
    private String createMessage(long conversationId, String text,
                                 ArrayList<PostImageData> uploadedImages,
                                 JSONArray mediaArray, String pendingAudio) {
        es.fenralio.dao.Message message = new es.fenralio.dao.Message();
        message.setId(MessageHelper.generateLocalId());
        message.setUid(userId);
        // Adjusted millis are divided down to whole seconds; for example, 1,500,999 ms becomes
        // 1500.
        message.setCreate_time(TimeUtils.getAdjustedTimeMillis() / 1000);
        message.setDraft(0L);
        message.setConversation_id(conversationId);
        message.setMessage(text);
        message.setIs_current_user(true);
        // Missing user fields are stored as empty strings, never as null.
        User user = FeedMessageCache.getUser(userId);
        if (user != null) {
            if (user.getName() != null) {
                message.setName(user.getName());
            } else {
                message.setName("");
            }
            if (user.getAvatar_url() != null) {
                message.setAvatar_url(user.getAvatar_url());
            } else {
                message.setAvatar_url("");
            }
            if (user.getAvatar_host() != null) {
                message.setAvatar_host(user.getAvatar_host());
            } else {
                message.setAvatar_host("");
            }
        } else {
            message.setName("");
            message.setAvatar_url("");
            message.setAvatar_host("");
        }
        if (uploadedImages != null && !uploadedImages.isEmpty()) {
            String images = "";
            ArrayList<Image> imageList = new ArrayList<>();
            final int size = uploadedImages.size();
            for (int i = 0; i < size; i++) {
                PostImageData imageData = uploadedImages.get(i);
                // Image ids are stored comma-separated, e.g. ids 11 and 12 give "11,12".
                // onRetryMessage splits on the same comma to rebuild the attachment list.
                images += imageData.img_id;
                if (i < size - 1) {
                    images += ",";
                }
                imageList.add(imageData.convertToImage());
            }
            // The image data goes to the image cache alongside the id string kept on the message.
            FeedMessageCache.saveImageList(imageList);
            message.setImages(images);
        } else {
            message.setImages("");
        }
        message.setSynced(false);
        message.setStatus(2);
        message.setAcc_id(userId);
        // The app message id, the current millis plus "_" plus a random UUID, is returned and sent
        // with the request. Retries in onRetryMessage use it to find this row again.
        message.setApp_message_id(System.currentTimeMillis() + "_" + UUID.randomUUID().toString());

        // Medias stays null when there is no audio; onRetryMessage parses it only when it is
        // non-null.
        if (mediaArray != null && mediaArray.length() > 0) {
            message.setMedias(mediaArray.toString());
        } else {
            message.setMedias(null);
        }
        // Set only for voice messages. onRetryMessage uses its presence to choose the file upload
        // path.
        message.setPending_audio(pendingAudio);
        MessageHelper.saveMessage(userId, message);
        increaseMessageCount(1);
        refreshMessageList();
        if (chatView != null) {
            chatView.clearAttachments();
            chatView.clearInput();
            if (messageAdapter != null) {
                chatView.scrollToPosition(messageAdapter.getCount() - 1);
            }
        }

        return message.getApp_message_id();
    }

    /**
     * A missing or empty file gets the permission toast. A one-to-one chat with no conversation
     * gets a locally generated id and a cached conversation row built from both uids, so the voice
     * message has a conversation to belong to. Its list is built without a server request.
     */
    @Override
    public void onRecorded(String fileName) {
        File file = new File(fileName);
        if (file.exists() && file.length()>0L) {
            if (isOneToOne && conversationId == null) {
                conversationId = MessageHelper.generateLocalId();
                ConversationBase conversation = new ConversationBase();
                // Adjusted millis become seconds, and the same value is used for the create time.
                conversation.update_time = TimeUtils.getAdjustedTimeMillis() / 1000;
                conversation.conversation_type = "realname";
                conversation.uid = userId;
                conversation.uid2 = targetId;
                conversation.create_time = conversation.update_time;
                conversation.id = conversationId;
                conversation.subject = roomName;
                User user = FeedMessageCache.getUser(targetId);
                if (user != null) {
                    conversation.avatar_host = user.getAvatar_host();
                    conversation.avatar_url = user.getAvatar_url();
                }
                FeedMessageCache.saveConversation(FeedMessageCache.toConversation(conversation), userId, conversationId);

                if (messageAdapter == null) {
                    // The id is local, so the list is built without a sync.
                    setupMessageList(false);
                }

                sendAudioMessage(fileName);
            } else {
                // For an existing conversation, the recording is sent only once the list exists.
                if (messageAdapter != null) {
                    sendAudioMessage(fileName);
                }
            }
        } else {
            AppUtils.showToast(activity, R.string.audio_record_permission);
        }
    }

    /**
     * Writes a local row with empty text and the file as pending audio, then uploads the file
     * tagged with that row's app message id.
     */
    private void sendAudioMessage(String fileName) {
        String appMessageId = createMessage(conversationId, "", null, null, fileName);
        new MediaUploadTask(activity,fileName,userId,targetId,conversationId,appMessageId).upload();
    }

    /**
     * Gives a retried row status 2 and the current time, the same values createMessage gives a new
     * row, and saves it.
     */
    private static void markMessageSending(es.fenralio.dao.Message message) {
        message.setStatus(2);
        message.setCreate_time(TimeUtils.getAdjustedTimeMillis() / 1000);
        FeedMessageCache.saveMessage(message);
    }

    /**
     * Resends a stored row found by its app message id. Rows with pending audio upload their file
     * again if it still exists. Other rows rebuild image ids from the comma list and media ids
     * from the JSON array, then resend through messageSender.
     */
    @Override
    public void onRetryMessage(String appMessageId) {
        if (!isLoading) {
            // Offline, the retry returns quietly.
            if (!AppUtils.checkNetwork(activity)) {
                return;
            }
            if (!isSending) {
                es.fenralio.dao.Message message = FeedMessageCache.getMessageByAppId(userId, conversationId, appMessageId);
                if (message != null) {
                    if (message.getPending_audio() != null && !message.getPending_audio().isEmpty()) {
                        File audioFile = new File(message.getPending_audio());
                        if (audioFile.exists()) {
                            if (message != null && message.getPending_audio() != null) {
                                markMessageSending(message);
                                refreshMessageList();
                                new MediaUploadTask(activity,
                                        message.getPending_audio(),
                                        userId,
                                        targetId,
                                        conversationId,
                                        message.getApp_message_id()).upload();
                            }
                        } else {
                            AppUtils.showToast(activity, R.string.audio_file_not_found);
                        }
                    } else {
                        ArrayList<PostImage> images = new ArrayList<>();
                        String imageIds = message.getImages();
                        if (imageIds != null) {
                            // The stored list "11,12" gives images 11 and 12. Parts that do not
                            // parse are skipped, so an empty list adds no image.
                            String[] imageStrings = imageIds.split(",");
                            for (String imageId : imageStrings) {
                                try {
                                    images.add(new PostImage(Long.parseLong(imageId)));
                                } catch (NumberFormatException ignored) {}
                            }
                        }
                        ArrayList<AudioAttachment> audios = new ArrayList<>();
                        String mediaIds = message.getMedias();
                        if (mediaIds != null) {
                            try {
                                // Each JSON object is read by Gson as a MediaItem, and only its
                                // media_id is kept. Objects that fail to parse are skipped, and a
                                // bad array leaves the audio list empty.
                                JSONArray mediaArray = new JSONArray(mediaIds);
                                Gson gson = new Gson();
                                for (int i = 0; i < mediaArray.length(); i++) {
                                    JSONObject object = mediaArray.optJSONObject(i);
                                    if (object != null) {
                                        try {
                                            MediaItem audio = gson.fromJson(object.toString(), MediaItem.class);
                                            audios.add(new AudioAttachment(audio.media_id.longValue()));
                                        } catch (JsonSyntaxException ignored) {
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                        // The row is marked and redrawn before the request goes out.
                        markMessageSending(message);
                        refreshMessageList();
                        if (messageAdapter != null) {
                            if (messageSender != null) {
                                // isSending is set only when a request is actually sent, so
                                // onMessageSent or onMessageSendFailed will clear it.
                                isSending = true;
                                messageSender.sendMessage(conversationId, message.getMessage(),
                                        images, audios, appMessageId);
                            }
                        }
                    }
                }
            } else {
                AppUtils.showToast(activity, R.string.pm_msg_sending);
            }

        } else {
            AppUtils.showToast(activity, R.string.pm_message_syncing);
        }

    }
}
