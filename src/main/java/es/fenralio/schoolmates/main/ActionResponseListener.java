/*
 * Handles the server reply to a follow or friend action started from a user row bound by
 * ProfileActions. When the "result" flag is true it updates the shared UserInfo flags and the
 * row's label, icon and button to the new state, then shows a success toast. When it is false it
 * shows a failure toast and leaves the row as it was. Any reply with a JSON body also posts a
 * KeyedStamp on the default EventBus. A missing response or body goes to
 * AppUtils.handleErrorResponse instead.
 */
package es.fenralio.schoolmates.main;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import es.fenralio.R;
import es.fenralio.schoolmates.AppUtils;
import es.fenralio.schoolmates.main.profile.ProfileAdapter;
import es.fenralio.schoolmates.main.profile.UserInfo;
import es.fenralio.schoolmates.model2.KeyedStamp;
import es.fenralio.schoolmates.network.HttpResponse;
import es.fenralio.schoolmates.network.ResponseListener;

import org.json.JSONObject;

/**
 * The UserInfo is the same object whose flags ProfileActions.bind's click handlers read at tap
 * time, so the flags written here decide which action the next tap sends.
 */
final class ActionResponseListener implements ResponseListener {

    final ProfileActions.ProfileAction action;
    final Activity activity;
    final UserInfo user;
    final TextView label;
    final ImageView icon;
    final View button;

    ActionResponseListener(ProfileActions.ProfileAction action, Activity activity
            , UserInfo user, TextView label, ImageView icon, View button) {
        this.action = action;
        this.activity = activity;
        this.user = user;
        this.label = label;
        this.icon = icon;
        this.button = button;
    }

    @Override
    public void onResponse(HttpResponse response, JSONObject jsonResult) {
        boolean forward = false;
        if (response != null && jsonResult != null) {
            // optBoolean yields false when "result" is absent or not a boolean, so such a reply
            // takes the failure branch.
            boolean taskReturn = jsonResult.optBoolean("result");

            // Wrong result
            if (!taskReturn) {
                switch (action) {
                    case ADD_FRIEND:
                        AppUtils.showToast(activity, R.string.fail_add_friend);
                        break;
                    case REMOVE_FRIEND:
                        AppUtils.showToast(activity, R.string.fail_unfriend);
                        break;
                    case FOLLOW_USER:
                        AppUtils.showToast(activity, R.string.fail_follow);
                        break;
                    case CANCEL_FOLLOW_USER:
                        AppUtils.showToast(activity, R.string.fail_cancel_follow);
                        break;
                }
            } else {
                switch (action) {
                    case ADD_FRIEND:
                        // A successful add only makes the request pending. The button is disabled
                        // with the disabled background, matching the requesting state that bind
                        // draws.
                        user.are_friends = false;
                        user.is_requesting = true;
                        label.setText(activity.getString(R.string.friend_requesting));
                        icon.setImageResource(R.drawable.ic_wait_friend);
                        button.setBackgroundResource(R.drawable.simple_button_disable_bg);
                        button.setEnabled(false);

                        AppUtils.showToast(activity, R.string.friend_requesting);
                        break;
                    case REMOVE_FRIEND:
                        // Unfriending resets both flags and re-enables the button, so the next tap
                        // sends ADD_FRIEND again.
                        user.are_friends = false;
                        user.is_requesting = false;
                        label.setText(activity.getString(R.string.add_friend));
                        icon.setImageResource(R.drawable.ic_add_friend);
                        button.setBackgroundResource(R.drawable.simple_button_bg_state);
                        button.setEnabled(true);

                        AppUtils.showToast(activity, R.string.unfriend_success);
                        break;
                    case FOLLOW_USER:
                        // Follow changes only the label and icon; the button stays enabled, and
                        // bind's handler sends CANCEL_FOLLOW_USER on the next tap.
                        user.is_following = true;
                        label.setText(activity.getString(R.string.cancel_follow));
                        icon.setImageResource(R.drawable.ic_unfollow);

                        AppUtils.showToast(activity, R.string.starts_follow);
                        break;
                    case CANCEL_FOLLOW_USER:
                        user.is_following = false;
                        label.setText(activity.getString(R.string.follow));
                        icon.setImageResource(R.drawable.ic_follow);

                        AppUtils.showToast(activity, R.string.cancelled_follow);
                        break;
                }
            }

            // This runs after both success and failure, keyed by section and uid. FRIEND is used
            // for the two friend actions and FOLLOWING for the two follow actions.
            switch (action) {
                case ADD_FRIEND:
                case REMOVE_FRIEND:
                    EventBus.getDefault().post(new KeyedStamp(ProfileAdapter.ProfileSection.FRIEND, user.uid));
                    break;
                case FOLLOW_USER:
                case CANCEL_FOLLOW_USER:
                    EventBus.getDefault().post(new KeyedStamp(ProfileAdapter.ProfileSection.FOLLOWING, user.uid));
                    break;
            }
        } else {
            // Reached when response or jsonResult is null. The connection-problem toast is added
            // only when handleErrorResponse returns null.
            forward = (AppUtils.handleErrorResponse(activity, response, jsonResult) == null);
        }

        if (forward)
            AppUtils.showToast(activity, R.string.connection_problem);
    }
}
