/*
 * Builds a new group conversation. The constructor reads the room name, first message and
 * anonymous flag from the intent, then opens the member search screen at once. Users returned by
 * the search are merged into members, skipping uids already present, and tapping a member offers
 * to remove it. Done sends a create_conversation request with every member uid.
 * onConversationCreated caches the new conversation and finishes the screen, while onRequestFailed
 * reports the error; both clear the creating flag that blocks repeated sends. Cancelling the first
 * search closes the screen, but later cancels keep it open.
 */
package es.fenralio.schoolmates.pm.presenter;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import es.fenralio.R;
import es.fenralio.schoolmates.FeedMessageCache;
import es.fenralio.schoolmates.AppUtils;
import es.fenralio.schoolmates.DialogUtils;
import es.fenralio.schoolmates.network.HttpRequestTask;
import es.fenralio.schoolmates.network.HttpResponse;
import es.fenralio.schoolmates.network.RpcRequest;
import es.fenralio.schoolmates.pm.adapter.MemberSearchAdapter;
import es.fenralio.schoolmates.pm.callback.LoadingStateListener;
import es.fenralio.schoolmates.pm.callback.ProfileClickListener;
import es.fenralio.schoolmates.pm.callback.RequestResultListener;
import es.fenralio.schoolmates.pm.conversation.ConversationBase;
import es.fenralio.schoolmates.pm.loader.ListenerHolder;
import es.fenralio.schoolmates.pm.loader.ConversationResponseListener;
import es.fenralio.schoolmates.pm.view.contract.PickMemberView;
import es.fenralio.schoolmates.main.profile.UserInfo;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONObject;

public final class PickMemberPresenter implements RequestResultListener, ProfileClickListener, LoadingStateListener, ActivityResultHandler {

    final MemberSearchAdapter adapter;
    private final Activity activity;
    private final Long userId;
    private final PickMemberView view;
    /**
     * This list is shared with the adapter, and new picks are inserted at its front.
     */
    ArrayList<UserInfo> members = new ArrayList<>();
    private String roomName = "";
    private String firstMessage = "";
    /**
     * creating is set when Done sends a request and cleared in both reply callbacks, so pressing
     * Done again while a request is pending sends nothing.
     */
    private boolean creating = false;
    private boolean anonymous = false;
    /**
     * initialState stays true until the first RESULT_OK from the search screen, so only cancelling
     * that first search closes this screen.
     */
    private boolean initialState = true;
    private final ListenerHolder model;

    public PickMemberPresenter(Activity activity, Intent intent, PickMemberView view) {
        this.activity = activity;
        this.view = view;

        // All three extras must be present. If any is missing, close() is requested, but the
        // constructor still runs on with the empty strings and false defaults.
        if (intent != null
                && intent.hasExtra("KEY_ROOM_NAME")
                && intent.hasExtra("KEY_FIRST_MESSAGE")
                && intent.hasExtra("KEY_IS_ANONYMOUS_GROUP")) {
            roomName = intent.getStringExtra("KEY_ROOM_NAME");
            firstMessage = intent.getStringExtra("KEY_FIRST_MESSAGE");
            anonymous = intent.getBooleanExtra("KEY_IS_ANONYMOUS_GROUP", false);
        } else {
            // missing data, leave the screen
            view.close();
        }

        view.showTitle(activity.getString(R.string.pm_add_member));
        userId = AppUtils.getUid(activity);
        adapter = new MemberSearchAdapter(activity, R.layout.item_member_removable, members, this, this, true, null);
        model = new ListenerHolder(activity, this);

        // The search screen opens at once. Its picks come back through onActivityResult under
        // MemberSearchPresenter.REQUEST_CODE.
        view.setAdapter(adapter);

        // show selection activity
        MemberSearchPresenter.startSearch(activity);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnReturn:
                if (view != null) {
                    view.close();
                }
                break;
            case R.id.btnAdd:
                MemberSearchPresenter.startSearch(activity);
                break;
            case R.id.btnDone:
                // When checkNetwork returns false, this click does nothing further here.
                if (AppUtils.checkNetwork(activity)) {
                    if (!members.isEmpty()) {
                        if (!creating) {
                            creating = true;
                            // collect the member ids
                            ArrayList<Object> uids = new ArrayList<>();
                            for (UserInfo member : members) {
                                uids.add(member.uid);
                            }
                            long ownerId = userId;
                            HttpRequestTask task = new HttpRequestTask(model.context, false, null);
                            task.listener = new ConversationResponseListener(model, ownerId);
                            // Argument order is member uids, room name, first message, false, then
                            // "anonymous" or "realname". The reply goes to ConversationResponseListener with
                            // the current user's id.
                            task.start(new RpcRequest("create_conversation").addToArgs(uids)
                                    .addToArgs(roomName).addToArgs(firstMessage).addToArgs(false)
                                    .addToArgs(anonymous ? "anonymous" : "realname"));
                        }
                        // This break skips the warning toast whenever members is non-empty, even
                        // when a request is already running. The toast is shown only for an empty
                        // list.
                        break;
                    }
                    AppUtils.showToast(activity, R.string.pm_warn_no_member);
                }
                break;
        }
    }

    @Override
    public void onPrepare() {
        // ignore
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == MemberSearchPresenter.REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // initialState is cleared before parsing, so even a result that fails to parse
                // stops later cancels from closing the screen.
                initialState = false;

                Gson gson = new Gson();
                final Type type = new TypeToken<ArrayList<UserInfo>>() {
                }.getType();

                String infoData = data.getStringExtra(MemberSearchPresenter.KEY_SEARCH_RESULT);

                ArrayList<UserInfo> picked;

                try {
                    picked = gson.fromJson(infoData, type);
                    if (members != null && adapter != null) {

                        // Each pick not already present by uid goes to index 0, so later picks
                        // appear above earlier ones. For example, members [A] with picks [B, C]
                        // becomes [C, B, A]. A uid repeated within the picks is also caught,
                        // because its first copy is already in members.
                        for (UserInfo user : picked) {
                            boolean existed = false;
                            if (user != null && members != null) {
                                for (UserInfo member : members) {
                                    // Members whose uid is null never match a pick.
                                    if (member.uid != null && member.uid.equals(user.uid)) {
                                        existed = true;
                                        break;
                                    }
                                }
                            }

                            if (!existed) {
                                members.add(0, user);
                            }
                        }
                        adapter.notifyDataSetChanged();
                    }
                } catch (JsonSyntaxException ignored) {
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                if (initialState && view != null) {
                    view.close();
                }
            }
        }
    }

    @Override
    public void onProfileClicked(final UserInfo profile) {
        if (activity != null) {
            // Unlike MemberSearchPresenter, this dialog is shown directly rather than through the
            // view.
            DialogUtils.createConfirmDialog(activity, true, activity.getString(R.string.pm_dialog_remove_member) + "?", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (members != null && adapter != null) {
                        // List.remove(Object) removes the first element that UserInfo.equals
                        // matches with profile.
                        members.remove(profile);
                        adapter.notifyDataSetChanged();
                    }
                }
            }).show();
        }
    }

    @Override
    public void onConversationCreated(ConversationBase object, long ownerUid) {
        AppUtils.showToast(activity, R.string.pm_created_group);
        // The new conversation is cached under the owner's uid before the screen finishes with a
        // result.
        FeedMessageCache.saveConversation(FeedMessageCache.toConversation(object), ownerUid, null);
        if (view != null) {
            view.finishWithResult();
        }
        // creating is cleared only after the screen is asked to finish with a result.
        creating = false;
    }

    @Override
    public void onRequestFailed(HttpResponse response, JSONObject data) {
        // A null return from handleErrorResponse leads to the generic "failed to create group"
        // toast.
        if (AppUtils.handleErrorResponse(activity, response, data) == null) {
            AppUtils.showToast(activity, R.string.pm_warn_fail_create_group);
        }
        creating = false;
    }

    @Override
    public void onSelectionStarted() {
        // ignore
    }

    @Override
    public void onSelectionEnded() {
        // ignore
    }
}
