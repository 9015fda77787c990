/*
 * Binds a UserViewHolder row to a UserInfo: name, school short names, introduction, follow and
 * friend buttons, avatar, and a row tap that opens ProfileActivity. Button taps go through
 * executeTask. It builds an HttpRequestTask whose listener is an ActionResponseListener, plus an
 * RpcRequest named for the action and carrying the user's uid. Unfriend and unfollow first show a
 * confirmation dialog whose listener sends the request. Click handlers read the user's flags at
 * tap time, so the updates ActionResponseListener writes into the same UserInfo pick the next
 * action. updateButton hands an action on to UserActionClickListener.attach.
 */
package es.fenralio.schoolmates.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import es.fenralio.R;
import es.fenralio.schoolmates.DialogUtils;
import es.fenralio.schoolmates.main.profile.ProfileActivity;
import es.fenralio.schoolmates.main.profile.UserActionClickListener;
import es.fenralio.schoolmates.main.profile.UserInfo;
import es.fenralio.schoolmates.network.HttpRequestTask;
import es.fenralio.schoolmates.network.RpcRequest;

public final class ProfileActions {

    /**
     * Each action maps to one RPC method name in executeTask and to one reply branch in both
     * response listeners.
     */
    public enum ProfileAction {
        ADD_FRIEND,
        REMOVE_FRIEND,
        FOLLOW_USER,
        CANCEL_FOLLOW_USER
    }

    public static void updateButton(Context context, ProfileAction action, UserInfo user, ImageButton button) {
        // Every case passes its own action unchanged to attach. A null action throws
        // NullPointerException from the switch.
        switch (action) {
            case ADD_FRIEND:
                UserActionClickListener.attach(context, ProfileActions.ProfileAction.ADD_FRIEND, user, button);
                break;
            case REMOVE_FRIEND:
                UserActionClickListener.attach(context, ProfileActions.ProfileAction.REMOVE_FRIEND, user, button);
                break;
            case FOLLOW_USER:
                UserActionClickListener.attach(context, ProfileActions.ProfileAction.FOLLOW_USER, user, button);
                break;
            case CANCEL_FOLLOW_USER:
                UserActionClickListener.attach(context, ProfileActions.ProfileAction.CANCEL_FOLLOW_USER, user, button);
                break;
        }
    }

    public static void bind(final Activity activity, final UserInfo user, UserViewHolder holder) {

        // user must be non-null, since name is read before any null check.
        holder.name.setText(user.name);

        // Rows whose layout lacks either the schools or the introduction view skip both.
        if (holder.schools != null && holder.introduction != null) {
            if (user != null && user.school_resumes != null && !user.school_resumes.isEmpty()) {
                String schools = "";
                // Joins short names with ", " and adds no separator after the last one. For
                // example, two resumes A and B give "A, B".
                for (int i = 0; i < user.school_resumes.size(); i++) {
                    schools = schools + user.school_resumes.get(i).school.short_name;
                    if (i < user.school_resumes.size() - 1)
                        schools = schools + ", ";
                }
                holder.schools.setText(schools);
                holder.schools.setVisibility(View.VISIBLE);
            } else
                holder.schools.setVisibility(View.GONE);

            // A whitespace-only description counts as empty. The text is cleared as well so a
            // reused holder shows no stale text.
            if (user != null && user.self_description != null && !user.self_description.trim().isEmpty()) {
                holder.introduction.setText(user.self_description);
                holder.introduction.setVisibility(View.VISIBLE);
            } else {
                holder.introduction.setText("");
                holder.introduction.setVisibility(View.GONE);
            }
        }

        if (holder.followButton != null) {
            // A null is_following counts as following, so the row shows cancel-follow. For
            // example, null → label cancel_follow and icon ic_unfollow.
            final boolean isUnFollow = user.is_following == null || user.is_following;

            holder.followText.setText(isUnFollow ? activity.getString(R.string.cancel_follow) : activity.getString(R.string.follow));
            holder.followIcon.setImageResource(isUnFollow ? R.drawable.ic_unfollow : R.drawable.ic_follow);

            holder.followButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The flag is read again at tap time, not taken from isUnFollow, so a state
                    // changed by an earlier reply is honoured.
                    if (user.is_following == null || user.is_following)
                        executeTask(ProfileAction.CANCEL_FOLLOW_USER, activity, user, holder.followText, holder.followIcon, holder.followButton);
                    else
                        executeTask(ProfileAction.FOLLOW_USER, activity, user, holder.followText, holder.followIcon, holder.followButton);
                }
            });
        }

        if (holder.addFriendButton != null) {
            // A null are_friends or is_requesting counts as false.
            boolean isFriend = (user.are_friends != null) && user.are_friends;
            boolean isRequesting = (user.is_requesting != null) && user.is_requesting;

            holder.addFriendText.setText(isFriend ? activity.getString(R.string.unfriend) : (isRequesting ? activity.getString(R.string.friend_requesting) : activity.getString(R.string.add_friend)));
            holder.addFriendIcon.setImageResource(isFriend ? R.drawable.ic_unfriend : (isRequesting ? R.drawable.ic_wait_friend : R.drawable.ic_add_friend));

            // A pending request disables the button. The disabled background is used only when
            // requesting and not already a friend; for example, friend and requesting gives a
            // disabled button with the normal background.
            holder.addFriendButton.setEnabled(!isRequesting);
            if (isRequesting && !isFriend)
                holder.addFriendButton.setBackgroundResource(R.drawable.simple_button_disable_bg);
            else
                holder.addFriendButton.setBackgroundResource(R.drawable.simple_button_bg_state);

            holder.addFriendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A null are_friends sends ADD_FRIEND; only an explicit true sends
                    // REMOVE_FRIEND.
                    if (user.are_friends == null || !user.are_friends)
                        executeTask(ProfileAction.ADD_FRIEND, activity, user, holder.addFriendText, holder.addFriendIcon, holder.addFriendButton);
                    else
                        executeTask(ProfileAction.REMOVE_FRIEND, activity, user, holder.addFriendText, holder.addFriendIcon, holder.addFriendButton);
                }
            });
        }

        String avatarUrl = ImageUtils.buildHttpUrl(user.avatar_host, user.avatar_url);
        ImageUtils.displayAvatar(avatarUrl, holder.avatar, true, R.drawable.ic_avatar_social);

        holder.itemView.setVisibility(View.VISIBLE);
        // Tapping the row opens ProfileActivity with the uid under "KEY_USER_ID".
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, ProfileActivity.class);
                intent.putExtra("KEY_USER_ID", user.uid);
                activity.startActivity(intent);
            }
        });
    }

    /**
     * The label, icon and button are handed to the response listener, which restyles them when the
     * reply arrives.
     */
    private static void executeTask(final ProfileAction action, final Activity activity, final UserInfo user
            , final TextView label, final ImageView icon, final View button) {
        HttpRequestTask requestTask = new HttpRequestTask(activity, false, new EmptyTaskCallback());
        requestTask.listener = new ActionResponseListener(action, activity, user, label, icon, button);

        // Action name
        String methodName = "";
        // Each action has one RPC method name; CANCEL_FOLLOW_USER maps to "unfollow_user".
        switch (action) {
            case ADD_FRIEND:
                methodName = "add_friend";
                break;
            case REMOVE_FRIEND:
                methodName = "remove_friend";
                break;
            case FOLLOW_USER:
                methodName = "follow_user";
                break;
            case CANCEL_FOLLOW_USER:
                methodName = "unfollow_user";
                break;
        }

        // The target user's uid is the only argument.
        RpcRequest rpcRequest = new RpcRequest(methodName).addToArgs(user.uid);

        // Pre-actions
        switch (action) {
            // Unfriend and unfollow are not sent here. The return leaves execution to the
            // confirmation dialog's listener.
            case REMOVE_FRIEND:
                DialogUtils.createConfirmDialog(
                        activity, true, activity.getString(R.string.unfriend_alert)
                        , new UnfriendClickListener(requestTask, rpcRequest)).show();
                return;
            case CANCEL_FOLLOW_USER:
                DialogUtils.createConfirmDialog(
                        activity, true, activity.getString(R.string.cancel_follow_alert)
                        , new CancelFollowClickListener(requestTask, rpcRequest)).show();
                return;
            // Add friend and follow need no confirmation and are sent at once.
            default:
                // Execute
                requestTask.execute(rpcRequest);
                break;
        }
    }
}
