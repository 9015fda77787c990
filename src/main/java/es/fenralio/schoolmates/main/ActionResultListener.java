/*
 * Handles the reply to an action on a single ImageButton. It writes the "result" flag into the
 * matching UserInfo flag and swaps the icon only on success. It then rebinds the button through
 * UserActionClickListener.attach: to the opposite action on success, or to the same action on
 * failure so the user can retry. It shows a success or failure toast and posts a KeyedStamp on the
 * default EventBus. A null response or JSON body changes nothing and shows nothing.
 */
package es.fenralio.schoolmates.main;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;

import de.greenrobot.event.EventBus;

import es.fenralio.R;
import es.fenralio.schoolmates.AppUtils;
import es.fenralio.schoolmates.main.profile.ProfileAdapter;
import es.fenralio.schoolmates.main.profile.UserActionClickListener;
import es.fenralio.schoolmates.main.profile.UserInfo;
import es.fenralio.schoolmates.model2.KeyedStamp;
import es.fenralio.schoolmates.network.HttpResponse;
import es.fenralio.schoolmates.network.ResponseListener;

import org.json.JSONObject;

public final class ActionResultListener implements ResponseListener {

    final Context context;
    final ProfileActions.ProfileAction action;
    final UserInfo user;
    final ImageButton button;

    public ActionResultListener(Context context, ProfileActions.ProfileAction action, UserInfo user, ImageButton button) {
        this.context = context;
        this.action = action;
        this.user = user;
        this.button = button;
    }

    @Override
    public void onResponse(HttpResponse response, JSONObject jsonObject) {
        if (response != null && jsonObject != null) {
            // A missing or non-boolean "result" reads as false and is handled as a failure.
            boolean result = jsonObject.optBoolean("result");

            switch (action) {
                case ADD_FRIEND:
                    // A successful add only sends a request, so it is pending, not a friendship.
                    user.is_requesting = result;
                    if (result) {
                        button.setImageResource(R.drawable.ic_wait_friend);
                        // While it is pending a tap only says so, as bindHeader's pending state does.
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AppUtils.showToast(context, R.string.friend_requesting);
                            }
                        });
                    } else
                        UserActionClickListener.attach(context, ProfileActions.ProfileAction.ADD_FRIEND, user, button);
                    AppUtils.showToast(context, result ? R.string.friend_requesting : R.string.fail_add_friend);
                    break;

                case REMOVE_FRIEND:
                    // Success clears the friendship; failure leaves are_friends true. For example,
                    // result=false sets are_friends=true and keeps REMOVE_FRIEND attached.
                    user.are_friends = !result;
                    if (result)
                        button.setImageResource(R.drawable.ic_add_friend);

                    UserActionClickListener.attach(context
                            , result ? ProfileActions.ProfileAction.ADD_FRIEND : ProfileActions.ProfileAction.REMOVE_FRIEND
                            , user, button);
                    AppUtils.showToast(context, result ? R.string.unfriend_success : R.string.fail_unfriend);
                    break;

                case FOLLOW_USER:
                    // The flag simply mirrors the result. On failure the icon is untouched and
                    // FOLLOW_USER stays attached.
                    user.is_following = result;
                    if (result)
                        button.setImageResource(R.drawable.ic_unfollow);

                    UserActionClickListener.attach(context
                            , result ? ProfileActions.ProfileAction.CANCEL_FOLLOW_USER : ProfileActions.ProfileAction.FOLLOW_USER
                            , user, button);
                    AppUtils.showToast(context, result ? R.string.starts_follow : R.string.fail_follow);
                    break;

                case CANCEL_FOLLOW_USER:
                    // The flag is inverted: success (result=true) means no longer following,
                    // failure keeps it true and CANCEL_FOLLOW_USER attached.
                    user.is_following = !result;
                    if (result)
                        button.setImageResource(R.drawable.ic_follow);

                    UserActionClickListener.attach(context
                            , result ? ProfileActions.ProfileAction.FOLLOW_USER : ProfileActions.ProfileAction.CANCEL_FOLLOW_USER
                            , user, button);
                    AppUtils.showToast(context, result ? R.string.cancelled_follow : R.string.fail_cancel_follow);
                    break;
            }

            // This is posted whether the action succeeded or not, with FRIEND for the friend
            // actions and FOLLOWING for the follow actions.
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
        }
    }
}
