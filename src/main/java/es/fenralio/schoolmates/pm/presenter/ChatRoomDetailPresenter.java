/*
 * Runs the member list screen of a chat room. The constructor reads the room id, name, admin flag
 * and admin id from an intent built by start, then binds a MemberSearchAdapter over the members
 * list. loadNextPage requests a page from MessagePageLoader, and onMoreMembersLoaded appends each
 * page and advances pageIndex. Adds come from the member search screen through onActivityResult,
 * and removals come from the selected rows after a confirm dialog. Both end in callbacks that edit
 * members in place and redraw the list without losing the scroll position. onPrepare fetches the
 * conversation to learn its owner.
 */
package es.fenralio.schoolmates.pm.presenter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.util.LongSparseArray;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.HeaderViewListAdapter;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import es.fenralio.R;
import es.fenralio.schoolmates.AppUtils;
import es.fenralio.schoolmates.DialogUtils;
import es.fenralio.schoolmates.FeedMessageCache;
import es.fenralio.schoolmates.SchoolmatesApi;
import es.fenralio.schoolmates.main.profile.UserInfo;
import es.fenralio.schoolmates.pm.adapter.MemberSearchAdapter;
import es.fenralio.schoolmates.pm.callback.LoadingStateListener;
import es.fenralio.schoolmates.pm.callback.MemberListListener;
import es.fenralio.schoolmates.pm.callback.PageLoadListener;
import es.fenralio.schoolmates.pm.callback.UserSelectListener;
import es.fenralio.schoolmates.pm.conversation.Conversation;
import es.fenralio.schoolmates.pm.loader.MessagePageLoader;
import es.fenralio.schoolmates.pm.view.PMChatRoomDetailActivity;
import es.fenralio.schoolmates.pm.view.contract.PMConversationView;

import java.util.ArrayList;
import java.util.Iterator;

public final class ChatRoomDetailPresenter implements MemberListListener, PageLoadListener, UserSelectListener, LoadingStateListener, BackResultPresenter {
    /**
     * Built with this presenter as its callback target. It sends the member page, add and remove
     * requests.
     */
    final MessagePageLoader repository;
    /**
     * Holds -1999 when the intent lacks the id; any negative value closes the screen in the
     * constructor.
     */
    long conversationId;
    /**
     * Handed to the adapter at construction and never reassigned here. Every change edits it in
     * place and is followed by refreshListKeepPosition.
     */
    private ArrayList<UserInfo> members = new ArrayList<>();
    /**
     * The next page to request, starting at 1.
     */
    private int pageIndex = 1;
    private final Activity activity;
    private final PMConversationView view;
    private MemberSearchAdapter adapter;
    private String roomName;
    private Long adminId;

    public ChatRoomDetailPresenter(Activity activity, Intent intent, PMConversationView view) {
        this.activity = activity;
        this.view = view;
        // Construction goes on after this close. A missing id then falls back to -1999 and hits
        // the close below again.
        if (!intent.hasExtra("KEY_CONVERSATION_ID") || !intent.hasExtra("KEY_ROOM_NAME")) {
            view.close();
        }
        this.repository = new MessagePageLoader(activity, this);

        this.conversationId = intent.getLongExtra("KEY_CONVERSATION_ID", -1999L);
        this.roomName = intent.getStringExtra("KEY_ROOM_NAME");
        boolean isAdmin = intent.getBooleanExtra("KEY_IS_ADMIN", false);
        this.adminId = intent.getLongExtra("KEY_ADMIN_ID", -1999L);
        // On this path no adapter is created and the title is not shown.
        if (this.conversationId < 0) {
            view.close();
        } else {
            view.showTitle(this.roomName);
            this.adapter = new MemberSearchAdapter(activity, R.layout.item_member_normal, this.members, null, this, isAdmin, this.adminId);
            view.setAdapter(this.adapter, this);
        }
        // Adding members is offered only to room admins.
        this.view.setAdminControlsVisible(isAdmin);
    }

    /**
     * Builds the intent that the constructor reads, with the same four keys. A null context does
     * nothing.
     */
    public static void start(Context context, long id, String roomName, boolean isAdmin, Long adminId) {
        if (context != null) {
            Intent intent = new Intent(context, PMChatRoomDetailActivity.class);
            intent.putExtra("KEY_CONVERSATION_ID", id);
            intent.putExtra("KEY_ROOM_NAME", roomName);
            intent.putExtra("KEY_IS_ADMIN", isAdmin);
            intent.putExtra("KEY_ADMIN_ID", adminId);
            context.startActivity(intent);
        }
    }

    @Override
    public final void onClick(View v) {
        switch(v.getId()) {
            case R.id.btnAdd:
                MemberSearchPresenter.startSearch(this.activity);
                break;
            case R.id.btnRemove:
                // Collects only the uids whose state is true, because the array can hold false
                // entries. For example, {7:true, 9:false} gives [7], and {9:false} gives an empty
                // list and the warning toast.
                LongSparseArray<Boolean> states = this.adapter.selectionStates;
                int length = states.size();
                if (length > 0) {
                    final ArrayList<Long> selectedIds = new ArrayList<>();
                    for (int i = 0; i < length; i++) {
                        Boolean itemSelected = states.valueAt(i);
                        if (itemSelected != null && itemSelected) {
                            selectedIds.add(states.keyAt(i));
                        }
                    }
                    // The removal is sent only when the user confirms in the dialog. selectedIds
                    // is final so the dialog listener can capture it.
                    if (!selectedIds.isEmpty() && this.repository != null && this.activity != null) {
                        AlertDialog dialog = DialogUtils.createConfirmDialog(this.activity, true, this.activity.getString(R.string.pm_want_remove_member) + "?", new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                if (ChatRoomDetailPresenter.this.repository != null) {
                                    ChatRoomDetailPresenter.this.repository.removeMembers(ChatRoomDetailPresenter.this.conversationId, selectedIds);
                                }
                            }
                        });
                        if (this.view != null) {
                            this.view.showConfirmDialog(dialog);
                        }
                    } else {
                        AppUtils.showToast(this.activity, R.string.warn_no_member_selected);
                    }
                } else {
                    AppUtils.showToast(this.activity, R.string.warn_no_member_selected);
                }
                break;
            // The return button behaves exactly like the back key.
            case R.id.btnReturn:
                this.navigateBack();
        }

    }

    @Override
    public final void onPrepare() {
        if (this.activity != null) {
            // Passes this presenter as the reply target, so the result lands in
            // onConversationFetched or onConversationFetchFailed.
            SchoolmatesApi.fetchConversation(this.activity, this.conversationId, this);
        }
    }

    @Override
    public final void onLoading() {
        if (this.view != null && this.activity != null) {
            this.view.setFooterText(this.activity.getString(R.string.loading));
        }
    }

    /**
     * Redraws the member rows without a jump. It saves the first visible position and that row's
     * top pixel offset, notifies the adapter, then scrolls back to the same spot. The cast needs
     * the list's adapter to be a HeaderViewListAdapter wrapping the MemberSearchAdapter.
     */
    private void refreshListKeepPosition() {
        if (this.view != null) {
            int index;
            int top;
            index = this.view.getListView().getFirstVisiblePosition();
            View firstView = this.view.getListView().getChildAt(0);
            // A list with no child views uses an offset of 0.
            top = (firstView == null) ? 0 : firstView.getTop();
            ((MemberSearchAdapter) ((HeaderViewListAdapter) this.view.getListView().getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
            this.view.getListView().setSelectionFromTop(index, top);
        }
    }

    @Override
    public final void onMoreMembersLoaded(ArrayList<UserInfo> users) {
        if (this.view != null && this.activity != null) {
            // An empty page means there are no more members. The footer says so, and the view is
            // told the end is reached.
            if (users.isEmpty()) {
                this.view.setFooterText(this.activity.getString(R.string.no_more));
                this.view.markEndOfList();
            } else {
                this.members.addAll(users);
                this.view.setFooterText(this.activity.getString(R.string.load_more));
                this.refreshListKeepPosition();
            }
            // This also advances on the empty page, so only the pages with data keep the count in
            // step.
            ++this.pageIndex;
        }
    }

    @Override
    public final void onMembersAdded(ArrayList<UserInfo> users) {
        // Skips users whose uid is already present. For example, members [1,2] plus added [2,3]
        // gives [1,2,3]. Each new user joins members before the next one is checked, so repeats
        // within the batch are also dropped. A user with a null uid skips the check and is always
        // appended.
        if (this.view != null && this.members != null && users != null && !users.isEmpty()) {
            Iterator<UserInfo> iterator = users.iterator();
            while (iterator.hasNext()) {
                UserInfo user;
                boolean exists;
                user = iterator.next();
                exists = false;
                if (user != null && user.uid != null) {
                    for (UserInfo member : this.members) {
                        if (member != null && member.uid != null && member.uid.equals(user.uid)) {
                            exists = true;
                            break;
                        }
                    }
                }
                if (!exists) {
                    this.members.add(user);
                }
            }
            this.refreshListKeepPosition();
        }
    }

    @Override
    public final void onAddFailed() {
        AppUtils.showToast(this.activity, R.string.pm_warn_fail_add_member);
    }

    @Override
    public final void onMembersRemoved(ArrayList<Long> uids) {
        // The toast shows before the list changes, even when uids is null.
        AppUtils.showToast(this.activity, R.string.pm_member_removed);
        if (this.members != null && uids != null) {
            // Walks backwards so each removal only shifts indexes already visited.
            for (int i = this.members.size() - 1; i >= 0; --i) {
                if (uids.contains(this.members.get(i).uid)) {
                    this.members.remove(i);
                }
            }
        }
        // The selection is cleared after a successful removal, and onRemoveFailed clears it too.
        this.refreshListKeepPosition();
        if (this.adapter != null) {
            this.adapter.clearSelection();
        }
    }

    @Override
    public final void onRemoveFailed() {
        AppUtils.showToast(this.activity, R.string.pm_warn_fail_remove_member);
        if (this.adapter != null) {
            this.adapter.clearSelection();
        }
    }

    /**
     * While the adapter is selecting, back leaves that mode instead of closing the screen.
     */
    private void navigateBack() {
        if (this.adapter != null && this.adapter.selecting) {
            this.adapter.clearSelection();
        } else {
            if (this.view != null) {
                this.view.close();
            }
        }
    }

    @Override
    public final void onBackPressed() {
        this.navigateBack();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On RESULT_OK data must carry the user list as JSON.
        if (requestCode == MemberSearchPresenter.REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            ArrayList<UserInfo> users;
            Gson gson = new Gson();
            String json = data.getStringExtra(MemberSearchPresenter.KEY_SEARCH_RESULT);
            // Parses the picked users and asks the loader to add them to the room. Malformed JSON
            // leaves the room unchanged.
            try {
                users = gson.fromJson(json, new TypeToken<ArrayList<UserInfo>>() {
                }.getType());
                if (this.repository != null) {
                    this.repository.addMemberToRoom(this.conversationId, users);
                }
            } catch (JsonSyntaxException exception) {

            }
        }
    }

    @Override
    public final void onLoadFailed() {
        // The footer switches to retry. pageIndex is unchanged, so the next loadNextPage asks for
        // the same page again.
        if (this.view != null && this.activity != null) {
            this.view.setFooterText(this.activity.getString(R.string.retry));
        }
    }

    @Override
    public final void loadNextPage() {
        if (this.repository != null) {
            // Requests the current pageIndex. The counter only moves in onMoreMembersLoaded, so
            // two calls before a reply request the same page twice.
            this.repository.loadMemberPage(this.conversationId, this.pageIndex);
        }
    }

    @Override
    public final void onSelectionStarted() {
        if (this.view != null) {
            this.view.setSelectionMode(true);
        }
    }

    @Override
    public final void onSelectionEnded() {
        if (this.view != null) {
            this.view.setSelectionMode(false);
        }
        // Redraws the rows once selection mode ends.
        this.refreshListKeepPosition();
    }

    @Override
    public final void onConversationFetched(Conversation conversation) {
        if (this.activity != null) {
            // Stores the fetched conversation together with the current user's uid, then marks
            // the owner's uid in the adapter and redraws the rows.
            FeedMessageCache.saveMessageGroup(conversation, AppUtils.getUid(this.activity));
            // The server's owner uid replaces the admin id the adapter was built with from the
            // intent.
            if (this.adapter != null && conversation != null) {
                this.adapter.adminUid = conversation.getUid();
            }
            this.refreshListKeepPosition();
        }
    }

    /**
     * A failed fetch leaves the admin id from the intent in place.
     */
    @Override
    public final void onConversationFetchFailed() {

    }
}
