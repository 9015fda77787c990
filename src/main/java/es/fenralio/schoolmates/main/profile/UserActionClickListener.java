/*
 * Wires an ImageButton so that each click sends one friend or follow RPC about a given user.
 * attach is the only way to create the listener. On each click, onClick builds a fresh
 * HttpRequestTask and request and picks the RPC method name from the ProfileAction. It also sets
 * an ActionResultListener on the task that receives the same context, action, user and button.
 * Add-friend and follow requests run at once, while remove-friend and unfollow first go through a
 * confirmation dialog.
 */
package es.fenralio.schoolmates.main.profile;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;

import es.fenralio.R;
import es.fenralio.schoolmates.DialogUtils;
import es.fenralio.schoolmates.main.ActionResultListener;
import es.fenralio.schoolmates.main.ConfirmTaskClickListener;
import es.fenralio.schoolmates.main.EmptyCallback;
import es.fenralio.schoolmates.main.ProfileActions.ProfileAction;
import es.fenralio.schoolmates.main.RetryTaskClickListener;
import es.fenralio.schoolmates.network.HttpRequestTask;
import es.fenralio.schoolmates.network.RpcRequest;

/**
 * View.OnClickListener that runs a friend or follow action for a user.
 */
public final class UserActionClickListener implements View.OnClickListener {

    private final Context context;
    private final ProfileAction actionType;
    private final UserInfo user;
    private ImageButton button;

    private UserActionClickListener(Context context, ProfileAction actionType, UserInfo user, ImageButton button) {
        this.context = context;
        this.actionType = actionType;
        this.user = user;
        this.button = button;
    }


    /**
     * The button must not be null, since setOnClickListener is called on it straight away.
     */
    public static void attach(Context context, ProfileAction actionType, UserInfo user, ImageButton button) {
        button.setOnClickListener(new UserActionClickListener(context, actionType, user, button));
    }


    @Override
    public final void onClick(View view) {
        // Debug message; it is built but never logged
        new StringBuilder("executeTask for type: ").append(actionType.name()).append(" ").append(user);
        // A new task is built on every click, so each request runs on its own task.
        HttpRequestTask task = new HttpRequestTask(context, false, new EmptyCallback());
        task.listener = new ActionResultListener(context, actionType, user, button);
        String method = "";
        switch (actionType) {
            case ADD_FRIEND:
                method = "add_friend";
                break;
            case REMOVE_FRIEND:
                method = "remove_friend";
                break;
            case FOLLOW_USER:
                method = "follow_user";
                break;
            case CANCEL_FOLLOW_USER:
                method = "unfollow_user";
                break;
            default:
                break;
        }
        // The target user's uid is the single argument, so user must not be null when the click
        // arrives.
        RpcRequest request = new RpcRequest(method).addToArgs(user.uid);
        // Removing a friend or unfollowing asks for confirmation first
        switch (actionType) {
            case REMOVE_FRIEND:
                // The task is not executed here; it and the request are passed to the dialog's
                // click listener instead.
                DialogUtils.createConfirmDialog(context, true, context.getString(R.string.unfriend_alert),
                        new ConfirmTaskClickListener(task, request)).show();
                break;
            case CANCEL_FOLLOW_USER:
                DialogUtils.createConfirmDialog(context, true, context.getString(R.string.cancel_follow_alert),
                        new RetryTaskClickListener(task, request)).show();
                break;
            default:
                task.execute(request);
                break;
        }
    }

}
