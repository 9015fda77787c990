/*
 * Binds a list of pending friend requests to rows that show the sender's avatar, a message, the
 * request time and accept and reject buttons. getView inflates a row only when none is recycled,
 * keeps its child views in a FriendRequestViewHolder stored as the row's tag, and rebinds that
 * holder on every call. A tap on accept or reject starts an HttpRequestTask with an add_friend or
 * reject_friend_request RPC carrying the sender's uid. On a true result the sender is added to the
 * answered set and both buttons are hidden. That set keeps the buttons hidden when a recycled row
 * is bound again for the same sender.
 */
package es.fenralio.schoolmates.main.friendrequest;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import es.fenralio.R;
import es.fenralio.schoolmates.AppUtils;
import es.fenralio.schoolmates.DateFormats;
import es.fenralio.schoolmates.main.ImageUtils;
import es.fenralio.schoolmates.main.ProfileClickListener;
import es.fenralio.schoolmates.main.profile.UserInfo;
import es.fenralio.schoolmates.network.HttpRequestTask;
import es.fenralio.schoolmates.network.HttpResponse;
import es.fenralio.schoolmates.network.RequestStartListener;
import es.fenralio.schoolmates.network.ResponseListener;
import es.fenralio.schoolmates.network.RpcRequest;

import org.json.JSONObject;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class FriendRequestAdapter extends ArrayAdapter<UserInfo> {

    private final LayoutInflater inflater;
    final Context context;
    /**
     * The same list is handed to ArrayAdapter, and getView reads rows from it by position, so both
     * work on the same entries.
     */
    private final List<UserInfo> friends;
    /**
     * Requests answered from this list. Their rows show no buttons when bound again.
     */
    private final Set<UserInfo> answered = new HashSet<>();

    public FriendRequestAdapter(Context context, List<UserInfo> friends) {
        super(context, R.layout.item_friend_request, friends);
        inflater = LayoutInflater.from(context);
        this.friends = friends;
        this.context = context;

    }

    @Override
    public final View getView(final int position, View convertView, ViewGroup parent) {
        // A null convertView means there is no row to recycle, so the layout is inflated and its
        // child views are looked up once and kept in the holder tag; later binds skip
        // findViewById.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_friend_request, parent, false);

            FriendRequestViewHolder holder = new FriendRequestViewHolder();
            holder.itemView = convertView;
            holder.avatar = (ImageView) convertView.findViewById(R.id.imgAvatar);
            holder.message = (TextView) convertView.findViewById(R.id.txtMessage);
            holder.time = (TextView) convertView.findViewById(R.id.txtTime);
            holder.acceptButton = convertView.findViewById(R.id.btnTick);
            holder.rejectButton = convertView.findViewById(R.id.btnCross);
            convertView.setTag(holder);
        }

        final UserInfo user = friends.get(position);
        FriendRequestViewHolder holder = (FriendRequestViewHolder) convertView.getTag();
        // Listeners are set on every bind, not only at inflation, because a recycled row must act
        // for the user it now shows, not the one it showed before.
        holder.itemView.setOnClickListener(new ProfileClickListener(context, user.uid));
        ImageView avatar = holder.avatar;
        String avatarUrl = ImageUtils.buildHttpUrl(user.avatar_host, user.avatar_url);
        ImageUtils.displayAvatar(avatarUrl, avatar, true, R.drawable.ic_avatar_social);
        holder.message.setText(user.name + " " + context.getString(R.string.friend_req_msg_want_to_be_friend));
        TextView time = holder.time;
        // request_time is in seconds and the formatter takes milliseconds, e.g. 1500000000 becomes
        // 1500000000000. The time text is cleared when no value is present.
        if (user.request_time != null) {
            time.setText(DateFormats.dateFormat.format(user.request_time * 1000L));
        } else {
            time.setText("");
        }

        final View acceptButton = holder.acceptButton;
        final View rejectButton = holder.rejectButton;
        // Visibility is set both ways on each bind because a recycled row may still have buttons
        // hidden for an earlier, answered request.
        acceptButton.setVisibility(answered.contains(user) ? View.GONE : View.VISIBLE);
        rejectButton.setVisibility(answered.contains(user) ? View.GONE : View.VISIBLE);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                HttpRequestTask requestTask = new HttpRequestTask(context, false, null);
                requestTask.listener = new ResponseListener() {
                    @Override
                    public final void onResponse(HttpResponse response, JSONObject result) {
                        // Both the response and a parsed JSON body are needed to read a result.
                        // optBoolean gives false when the result key is missing, which leads to
                        // the failure toast.
                        if (response != null && result != null) {
                            if (result.optBoolean("result")) {
                                AppUtils.showToast(context, R.string.friend_added);
                                // Recording the user keeps the buttons hidden after the row
                                // scrolls away and is bound again.
                                answered.add(user);
                                acceptButton.setVisibility(View.GONE);
                                rejectButton.setVisibility(View.GONE);
                            } else {
                                AppUtils.showToast(context, R.string.fail_add_friend);
                            }
                        } else {
                            // The generic connection toast is shown only when handleErrorResponse
                            // returns null.
                            String errorMsg = AppUtils.handleErrorResponse(context, response, result);
                            if (errorMsg == null) {
                                AppUtils.showToast(context, R.string.connection_problem);
                            }
                        }
                    }
                };
                // The RPC carries one argument, the sender's uid, and the listener is assigned
                // before start is called.
                requestTask.start(new RpcRequest("add_friend").addToArgs(user.uid));
            }
        });
        rejectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                HttpRequestTask requestTask = new HttpRequestTask(context, false, new RequestStartListener() {
                    @Override
                    public final void onStart() {
                    }
                });
                requestTask.listener = new ResponseListener() {
                    @Override
                    public final void onResponse(HttpResponse response, JSONObject result) {
                        if (response != null && result != null) {
                            // As with accept, a true result marks the user answered and hides both
                            // buttons, so a rejected request also shows no buttons when bound
                            // again.
                            if (result.optBoolean("result")) {
                                AppUtils.showToast(context, R.string.friend_reject_message);
                                answered.add(user);
                                acceptButton.setVisibility(View.GONE);
                                rejectButton.setVisibility(View.GONE);
                            } else {
                                AppUtils.showToast(context, R.string.friend_request_fail_message);
                            }
                        } else {
                            String error = AppUtils.handleErrorResponse(context, response, result);
                            if (error == null) {
                                AppUtils.showToast(context, R.string.connection_problem);
                            }
                        }
                    }
                };
                requestTask.start(new RpcRequest("reject_friend_request").addToArgs(user.uid));
            }
        });

        return convertView;
    }

    private final String tag = getClass().getSimpleName();
}
