/*
 * Shows the signed-in user's private-message conversations from a local cache, which the adapter
 * filters by the current search text. The constructor resolves the user id, fetching and saving it
 * from the server when none is stored, and only then builds the adapter; until that happens most
 * callbacks do nothing. Loading runs as a chain: loadConversations results are cached, which
 * triggers loadUserConversations until that step has once succeeded, which in turn triggers
 * loadGroupConversations. Each step saves non-empty results and re-filters the list. Change
 * notifications arriving while paused are deferred to onPrepare. Menu, rename, quit and avatar
 * actions go to the loader or picker, whose callbacks update the cache and re-filter.
 */
package es.fenralio.schoolmates.pm.presenter;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import es.fenralio.R;
import es.fenralio.schoolmates.AppUtils;
import es.fenralio.schoolmates.DialogUtils;
import es.fenralio.schoolmates.FeedMessageCache;
import es.fenralio.schoolmates.SchoolmatesApi;
import es.fenralio.schoolmates.base.BaseActivity;
import es.fenralio.schoolmates.main.listener.ProfileListener;
import es.fenralio.schoolmates.main.post.PostImageData;
import es.fenralio.schoolmates.main.post.PostTypeUtils;
import es.fenralio.schoolmates.main.profile.UserInfo;
import es.fenralio.schoolmates.network.HttpResponse;
import es.fenralio.schoolmates.pm.MessageHelper;
import es.fenralio.schoolmates.pm.adapter.ChatRoomListAdapter;
import es.fenralio.schoolmates.pm.callback.ChatRoomListener;
import es.fenralio.schoolmates.pm.callback.ConversationLoadListener;
import es.fenralio.schoolmates.pm.callback.MessageActionListener;
import es.fenralio.schoolmates.pm.callback.MessageBatchListener;
import es.fenralio.schoolmates.pm.callback.MessageMenuClickListener;
import es.fenralio.schoolmates.pm.callback.MessageStateListener;
import es.fenralio.schoolmates.pm.callback.PageLoadListener;
import es.fenralio.schoolmates.pm.conversation.Conversation;
import es.fenralio.schoolmates.pm.loader.AvatarPicker;
import es.fenralio.schoolmates.pm.loader.ConversationListLoader;
import es.fenralio.schoolmates.pm.view.PMCreateConversationActivity;
import es.fenralio.schoolmates.pm.view.contract.HomeView;

import java.util.ArrayList;

import org.json.JSONObject;

public final class ConversationListPresenter implements TextWatcher, MessageActionListener, ConversationLoadListener,
        ChatRoomListener, MessageStateListener, PageLoadListener, MessageBatchListener, LifecycleContract {
    private final String tag = getClass().getSimpleName();
    private BaseActivity activity;
    private HomeView view;
    private ConversationListLoader loader;
    private ChatRoomListAdapter adapter;
    /**
     * Stays null until a stored or fetched uid is known; every cache read or write below checks it
     * first.
     */
    private Long userId;
    private boolean firstPageLoaded = true;
    /**
     * Becomes true once onUserConversationsLoaded has run, even with an empty result, and from
     * then on stops onConversationsLoaded from requesting user conversations again.
     */
    private boolean remoteLoaded = false;
    /**
     * Tracks whether the search bar is open; text edits filter only while it is true, and back or
     * return close the search before they close the screen.
     */
    private boolean searching = false;
    /**
     * True between onPrepare and onPause; decides whether a change notification refreshes now or
     * is deferred.
     */
    private boolean resumed = false;
    /**
     * Set by a change notification that arrives while paused, and cleared when any conversation
     * load finishes or fails.
     */
    private boolean pendingRefresh = false;
    /**
     * A final field with a constant initializer is a compile-time constant, which the handler's
     * switch needs in order to use it as a case label.
     */
    private final int refreshMessageWhat = 456;
    /**
     * Bound to the main looper, so the refresh it performs runs on the UI thread even when the
     * message is sent from a background thread.
     */
    private Handler handler;
    private AvatarPicker avatarPicker;
    public ConversationListPresenter(BaseActivity activity, HomeView view, Bundle savedInstanceState) {
        // Created before the other fields are assigned; loader is read when a message is
        // dispatched, not here, hence the null check.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case refreshMessageWhat:
                        if (loader != null) {
                            loader.loadConversations();
                        }
                        break;
                    default:
                        break;
                }
                super.handleMessage(msg);
            }
        };
        // May be null, for example when no uid has been stored yet; that case is handled below.
        userId = AppUtils.getUid(activity);
        this.activity = activity;
        this.view = view;

        view.showTitle(activity.getString(R.string.pm_home_title));
        loader = new ConversationListLoader(activity, this);
        avatarPicker = new AvatarPicker(activity, this, activity);

        view.addSearchWatcher(this);
        // A non-blank saved keyword reopens the search with that text. Null or whitespace-only
        // input, for example "  ", which trims to empty, clears and hides the search instead.
        if (savedInstanceState != null) {
            String keyword = savedInstanceState.getString("KEY_FILTER_WORD");
            if (keyword != null && !keyword.trim().isEmpty()) {
                searching = true;
                view.showSearch(keyword);
            } else {
                searching = false;
                view.setSearchText("");
                view.hideSearch();
            }
        } else {
            searching = false;
            view.setSearchText("");
            view.hideSearch();
        }
        // Without a uid the adapter is built only inside the success callback; a failure shows a
        // toast and closes the view, leaving adapter null.
        if (userId == null) {
            SchoolmatesApi.fetchUserInfo(activity, new ProfileListener() {
                @Override
                public void onProfileLoaded(UserInfo uInfo) {
                    userId = uInfo.uid;
                    AppUtils.saveUid(activity, uInfo.uid);
                    setupAdapter();
                }

                @Override
                public void onFail() {
                    AppUtils.showToast(activity, R.string.warn_cannot_get_user_info);
                    if (view != null) {
                        view.close();
                    }
                }
            });
        } else {
            setupAdapter();
        }
    }

    @Override
    public void onPrepare() {
        resumed = true;
        // Re-filters from the cache first, so the list shows cached data before the server fetch
        // below returns.
        reloadList();
        SchoolmatesApi.fetchUserConversations(activity, this);
        // A push that arrived while stopped is served now.
        if (pendingRefresh) {
            // Restarts the loader chain from its first step; onConversationsLoaded or
            // onConversationsLoadFailed then clears the flag.
            refresh();
        }
    }

    @Override
    public void onPause() {
        resumed = false;
    }

    @Override
    public void onDestroyView() {
        // Only closes the adapter; the field keeps the reference.
        AppUtils.closeAdapter(adapter);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The picker gets the first chance at every result and, when it consumes one, nothing else
        // runs.
        if (avatarPicker != null && avatarPicker.onActivityResult(requestCode, resultCode, data)) {
            return;
        }
        // Request 1 is the create-conversation screen started from btnAdd.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            // Only re-filters the cache, without a server fetch.
            reloadList();
        }
    }

    /**
     * Needs activity, view and userId; if any is missing, adapter is set to null, which turns
     * reloadList and the load callbacks into no-ops. Initial rows come from the cache filtered by
     * the current search text, and image loading pauses while the list is flung but not during a
     * slow scroll.
     */
    @SuppressWarnings("deprecation")
    public void setupAdapter() {
        if (activity != null && view != null && userId != null) {
            view.getListView().setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, true));
            adapter = new ChatRoomListAdapter(activity, FeedMessageCache.queryMessageGroups(activity, userId, view.getSearchText()), this);
            view.getListView().setAdapter(adapter);
        } else {
            adapter = null;
        }
    }

    @Override
    public void onConversationClicked(Conversation conversation) {
        if (activity == null) {
            return;
        }

        // A conversation is one-to-one only when both uid and uid2 are set.
        boolean isOneToOne = (conversation.getUid() != null && conversation.getUid2() != null);
        // The owner flag comes from MessageHelper rather than the uid comparison used for the
        // long-click menu.
        PMChatRoomPresenter.start(activity, conversation.getId(), conversation.subject,
                PostTypeUtils.isAnonymous(conversation.conversation_type), isOneToOne,
                MessageHelper.isGroupOwner(userId, conversation), conversation.getUid());
    }

    @Override
    public void onConversationLongClicked(final Conversation conversation) {
        // Long.equals returns false for a null userId, so with no known user no one counts as
        // owner.
        boolean isOwner = conversation.getUid() != null && conversation.getUid().equals(userId);
        // One-to-one rooms get just the quit option; group owners get four options and other
        // members get two.
        if (conversation.getUid() != null && conversation.getUid2() != null) {
            //one-to-one
            if (activity != null) {
                // The dialog reports the tapped position within this array to the listener, so the
                // array order is what the listener sees.
                CharSequence[] cs = {activity.getString(R.string.pm_option_quit_group)};
                AlertDialog.Builder adb = new AlertDialog.Builder(activity)
                        .setItems(cs, new MessageMenuClickListener(conversation, isOwner, this, true));
                activity.showDialog(adb.create());
            }
        } else {
            if (isOwner) {
                if (activity != null) {
                    CharSequence[] cs = { activity.getString(R.string.pm_option_group_member)
                            , activity.getString(R.string.pm_option_quit_group)
                            , activity.getString(R.string.pm_option_change_subject)
                            , activity.getString(R.string.pm_option_change_avatar)};
                    AlertDialog.Builder adb = new AlertDialog.Builder(activity)
                            .setItems(cs, new MessageMenuClickListener(conversation, isOwner, this, false));
                    activity.showDialog(adb.create());
                }
            } else {
                if (activity != null) {
                    CharSequence[] cs = { activity.getString(R.string.pm_option_group_member)
                            , activity.getString(R.string.pm_option_quit_group)};
                    AlertDialog.Builder adb = new AlertDialog.Builder(activity)
                            .setItems(cs, new MessageMenuClickListener(conversation, isOwner, this, false));
                    activity.showDialog(adb.create());
                }
            }
        }
    }

    @Override
    public void onRoomLoadStarted() {
        if (view != null) {
            view.setRefreshing(true);
        }
    }

    @Override
    public void onConversationsLoaded(ArrayList<Conversation> newMessages) {
        // If any of these is null, nothing happens here except clearing pendingRefresh below.
        if (view != null && adapter != null && loader != null && userId != null) {
            // An empty result neither writes the cache nor re-filters the list.
            if (!newMessages.isEmpty()) {
                FeedMessageCache.saveMessageGroups(newMessages, userId);
                adapter.search(view.getSearchText());
            }
            // Passes every cached conversation id, so the second step covers all known rooms until
            // it has succeeded once.
            if (!remoteLoaded) {
                loader.loadUserConversations(FeedMessageCache.getConversationIds(userId));
            }
            view.setRefreshing(false);
        }
        // Cleared on every outcome, so a deferred notification triggers at most one extra load.
        pendingRefresh = false;
    }

    @Override
    public void onConversationsLoadFailed() {
        if (view != null) {
            view.setRefreshing(false);
        }
        pendingRefresh = false;
    }

    @Override
    public void onRoomDeleted(long conversationId) {
        if (userId != null) {
            FeedMessageCache.deleteMessageGroup(conversationId, userId);
            reloadList();
        }
    }

    @Override
    public void onQuitFailed(long conversationId, HttpResponse response, JSONObject responseObject) {
        // A null code shows the generic failure toast. Code 1031 removes the local copy, just as
        // onRoomDeleted does, and any other code shows nothing.
        Integer errorCode = AppUtils.getErrorCode(activity, response, responseObject);
        if (errorCode == null) {
            AppUtils.showToast(activity, R.string.pm_warn_fail_quit_group);
        } else {
            if (errorCode == 1031 && userId != null) {
                FeedMessageCache.deleteMessageGroup(conversationId, userId);
                reloadList();
            }
        }
    }

    @Override
    public void onRoomRenamed(long conversationId, String newName) {
        // Closes the rename dialog left open by the positive button's handler in showRenameDialog.
        if (activity != null) {
            activity.hideProgress();
            activity.dismissDialog();
        }
        // The cache is updated even when the activity is gone.
        FeedMessageCache.updateMessageGroupSubject(conversationId, newName);
        reloadList();
    }

    @Override
    public void onRenameFailed() {
        if (activity != null) {
            activity.hideProgress();
        }
        AppUtils.showToast(activity, R.string.pm_warn_fail_change_title);
    }

    @Override
    public void onUserConversationsLoaded(ArrayList<Conversation> newGroups) {
        if (userId == null) {
            return;
        }
        // Only a non-empty result is cached and re-filtered.
        if (!newGroups.isEmpty()) {
            FeedMessageCache.saveMessageGroups(newGroups, userId);
            reloadList();
        }
        remoteLoaded = true;
        if (loader != null) {
            // The third step uses only recent conversation ids, not the full list used in the
            // second step.
            loader.loadGroupConversations(FeedMessageCache.getRecentConversationIds(userId));
        }
    }

    @Override
    public void onGroupConversationsLoaded(ArrayList<Conversation> myGroups) {
        if (userId == null) {
            return;
        }
        if (!myGroups.isEmpty()) {
            FeedMessageCache.saveMessageGroups(myGroups, userId);
            reloadList();
        }
        // The timestamp is written only after a group load succeeds, never on failure.
        if (activity != null) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
            SharedPreferences.Editor e = pref.edit();
            e.putLong("KEY_UPDATE_CHAT_GROUP", System.currentTimeMillis());
            e.commit();
        }
        if (view != null) {
            view.setRefreshing(false);
        }
    }

    @Override
    public void onGroupConversationsLoadFailed() {
        if (view != null) {
            view.setRefreshing(false);
        }
    }

    @Override
    public void loadNextPage() {

    }

    @Override
    public void onConversationsFetched(ArrayList<Conversation> newDataList) {
        // Null or empty results return before the stale-entry delete, so such a response never
        // empties the cache.
        if (newDataList == null) {
            return;
        }
        if (userId == null) {
            return;
        }
        // The list is complete here, so cached conversations missing from it are deleted after the
        // save.
        if (!newDataList.isEmpty()) {
            FeedMessageCache.saveMessageGroups(newDataList, userId);
            FeedMessageCache.deleteStaleMessageGroups(newDataList, userId);
            reloadList();
        }
    }

    @Override
    public void onConversationsFetchFailed() {
        if (view != null) {
            view.setRefreshing(false);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Opens an empty search only when none is open; a second tap does nothing.
            case R.id.btnSearch:
                if (!searching) {
                    searching = true;
                    if (view != null) {
                        view.showSearch("");
                        reloadList();
                    }
                }
                break;
            // Does the same as onBackPressed: it closes an open search first, and otherwise closes
            // the screen.
            case R.id.btnReturn:
                if (searching) {
                    searching = false;
                    if (view != null) {
                        view.hideSearch();
                        reloadList();
                    }
                } else {
                    if (view != null) {
                        view.close();
                    }
                }
                break;
            case R.id.btnAdd:
                Intent ia = new Intent(activity, PMCreateConversationActivity.class);
                // Request code 1 is what onActivityResult matches to re-filter after a
                // conversation is created.
                activity.startActivityForResult(ia, 1);
                break;
            default:
                break;
        }
    }

    private void reloadList() {
        // Re-filters cached rows with the current search text and does no network work; it is a
        // no-op until setupAdapter has succeeded.
        if (view != null && adapter != null) {
            adapter.search(view.getSearchText());
        }
    }

    @Override
    public void refresh() {
        // Runs the first step of the loader chain described in onConversationsLoaded.
        if (loader != null) {
            loader.loadConversations();
        }
    }

    @Override
    public void onBackPressed() {
        if (searching) {
            searching = false;
            if (view != null) {
                view.hideSearch();
                reloadList();
            }
        } else {
            if (view != null) {
                view.close();
            }
        }
    }

    @Override
    public void showGroupMembers(Conversation conversation) {
        Long relatedUid = conversation.getUid();
        ChatRoomDetailPresenter.start(activity, conversation.getId(), conversation.getSubject()
                , MessageHelper.isGroupOwner(userId, conversation), relatedUid);
    }

    @Override
    public void confirmQuitGroup(final Conversation conversation) {
        if (activity == null) {
            return;
        }
        // Quitting starts only from the positive button; cancelling does nothing.
        DialogUtils.createConfirmDialog(activity, true, activity.getString(R.string.pm_quit_group)
                + "?", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (loader != null) {
                    loader.quitConversation(conversation.getId());
                }
            }
        }).show();
    }

    @Override
    public void showRenameDialog(final Conversation conversation) {
        // Passing a null parent inflates the form without layout params from a container, which
        // suits a dialog's custom view.
        LayoutInflater factory = LayoutInflater.from(activity);
        final View changeSubjectForm = factory.inflate(R.layout.layout_dialog_change_chatroom_subject, null);
        final EditText txtSubject = (EditText) changeSubjectForm.findViewById(R.id.txtSubject);
        txtSubject.setText(conversation.getSubject());
        // Puts the cursor after the existing subject.
        txtSubject.setSelection(txtSubject.length());

        AlertDialog.Builder adb = new AlertDialog.Builder(activity);
        adb.setTitle(R.string.pm_change_group_title);
        adb.setView(changeSubjectForm);
        adb.setNegativeButton(activity.getString(R.string.cancel), null);
        // The null listener is replaced in onShow below, because the default button handler would
        // dismiss the dialog even on empty input.
        adb.setPositiveButton(activity.getString(R.string.ok), null);

        final AlertDialog dialog = adb.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                if (activity != null) {
                    DialogUtils.applyButtonColors(activity, dialog);
                    Button okBtn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    // Replacing the button's click listener after the dialog is shown removes the
                    // built-in dismiss. The dialog therefore stays open until onRoomRenamed
                    // dismisses it.
                    okBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String value = txtSubject.getText().toString();
                            // Only an exactly empty string is rejected; whitespace such as "  " is
                            // sent as the new subject.
                            if (value.isEmpty()) {
                                AppUtils.showToast(activity, R.string.pm_warn_empty_title);
                            } else {
                                if (loader != null && conversation != null) {
                                    loader.changeSubject(conversation.getId(), value);
                                }
                            }
                        }
                    });
                }
            }
        });
        if (activity != null) {
            activity.showDialog(dialog);
        }
    }

    @Override
    public void pickGroupAvatar(Conversation conversation) {
        Long conversationId = conversation.getId();
        // A conversation without an id is ignored silently.
        if (avatarPicker == null || conversationId == null) {
            return;
        }

        avatarPicker.pickAvatar(conversationId);
    }

    @Override
    public void onImageUnavailable() {
        AppUtils.showToast(activity, R.string.cannot_get_image);
    }

    @Override
    public void onCropFailed(String message) {
        AppUtils.showMessage(activity, message);
    }

    @Override
    public void onAvatarUpdateFailed() {
        AppUtils.showToast(activity, R.string.cannot_update_avatar);
    }

    @Override
    public void onAvatarUploaded() {
        AppUtils.showToast(activity, R.string.avatar_updated);
    }

    @Override
    public void onAvatarLoaded(long conversationId, PostImageData img) {
        // A null image leaves the cache and list unchanged.
        if (img != null) {
            FeedMessageCache.updateGroupAvatars(conversationId, img.img_host, img.img_url);
            reloadList();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Edits made while the search is hidden, such as setSearchText("") in the constructor, do
        // not trigger filtering.
        if (searching) {
            reloadList();
        }
    }

    @Override
    public void onSaveState(Bundle outState) {
        if (view != null) {
            // Stored under the same key the constructor reads to restore the search.
            outState.putString("KEY_FILTER_WORD", view.getSearchText());
        }
    }

    @Override
    public void onConversationsChanged() {
        // For example, a notification while paused sets pendingRefresh, then onPrepare calls
        // refresh, and the finished load clears the flag.
        if (resumed) {
            // The short-lived thread only posts a message; the handler then calls
            // loadConversations back on the main thread.
            Thread th = new Thread(new Runnable() {
                @Override
                public void run() {
                    if (handler != null) {
                        handler.sendEmptyMessage(refreshMessageWhat);
                    }
                }
            });
            th.start();
        } else {
            pendingRefresh = true;
        }
    }
}
