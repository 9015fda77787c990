/*
 * Renders each NotificationItem as a list row with an avatar, a message line, an optional
 * sub-message and a time. Rows are recycled, with a view holder stored in the row's tag. The
 * item's type, matched case-insensitively, chooses both the message text and what a tap on the row
 * opens: a post, a profile, the friend request or a chat. Unrecognised types get a generic text
 * and no tap action. Status chooses the background. Each branch sets the sub-message visibility
 * and the click listener on its own, because a recycled row still carries the previous item's
 * state.
 */
package es.fenralio.schoolmates.main.notification;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import es.fenralio.R;
import es.fenralio.schoolmates.DateFormats;
import es.fenralio.schoolmates.main.ImageUtils;
import es.fenralio.schoolmates.main.ProfileClickListener;
import es.fenralio.schoolmates.main.listener.ChatOpener;
import es.fenralio.schoolmates.main.friendrequest.NotificationOpenListener;
import es.fenralio.schoolmates.main.post.PostTypeUtils;

import java.util.List;

final class NotificationAdapter extends ArrayAdapter<NotificationItem> {
    private final LayoutInflater inflater;
    /**
     * The same list the fragment fills; getView reads it by position.
     */
    private final List<NotificationItem> items;
    private final Context context;

    public NotificationAdapter(Context context, List<NotificationItem> items) {
        super(context, R.layout.item_notification, items);
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        this.context = context;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        // A row is inflated only when there is no view to recycle. The holder is stored as its
        // tag, so later calls skip the findViewById lookups.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_notification, parent, false);

            NotificationViewHolder viewHolder = new NotificationViewHolder();

            viewHolder.icon = (ImageView) convertView.findViewById(R.id.imgAvatar);
            viewHolder.title = (TextView) convertView.findViewById(R.id.txtMessage);
            viewHolder.message = (TextView) convertView.findViewById(R.id.txtSubMessage);
            viewHolder.date = (TextView) convertView.findViewById(R.id.txtTime);
            // The whole row, used for the background and the tap action.
            viewHolder.container = convertView;

            convertView.setTag(viewHolder);
        }

        NotificationItem item = items.get(position);
        NotificationViewHolder holder = (NotificationViewHolder) convertView.getTag();

        // The check is case-insensitive. A null or unknown status gets the new-item background,
        // since equalsIgnoreCase(null) is false.
        if ("checked".equalsIgnoreCase(item.status)) {
            holder.container.setBackgroundResource(R.drawable.notification_checked_bg_state);
        } else {
            holder.container.setBackgroundResource(R.drawable.notification_new_bg_state);
        }

        // load avatar

        ImageView imgAvatar = holder.icon;
        // The listener is cleared when there is no uid, because a recycled avatar may still hold
        // the previous row's profile listener.
        if (item == null || item.uid == null) {
            imgAvatar.setOnClickListener(null);
        } else {
            imgAvatar.setOnClickListener(new ProfileClickListener(context, item.uid));
        }

        String url = ImageUtils.buildHttpUrl(item.avatar_host, item.avatar_url);
        // A missing or empty name shows the secret placeholder avatar, and any other name shows
        // the social one.
        int drawable = (item == null || item.name == null || item.name.isEmpty() ? R.drawable.ic_avatar_secret
                : R.drawable.ic_avatar_social);
        ImageUtils.displayAvatar(url, imgAvatar, true, drawable);

        View container = holder.container;
        TextView txtMessage = holder.title;
        TextView txtSubMessage = holder.message;

        String someone;

        if (item == null) {
            txtMessage.setText(context.getString(R.string.noti_msg_unknown));
            txtSubMessage.setVisibility(View.GONE);
        } else {
            // A null name falls back to the localised "someone" string. The name is prefixed to
            // the message with a space, so "Ana" gives "Ana" + ' ' + text.
            if (item.name == null) {
                someone = context.getString(R.string.someone);
            } else {
                someone = item.name;
            }

            if (item.type.equalsIgnoreCase("reply post")) {
                txtMessage.setText(someone + ' ' + context
                        .getString(R.string.noti_msg_comment_your_post));
                txtSubMessage.setVisibility(View.GONE);
                // Taps open the post whose id comes from the item's details. The item is passed
                // along with it.
                container.setOnClickListener(new PostTypeUtils.PostClickListener(context, item.details.post_id, item));
            } else if (item.type.equalsIgnoreCase("reply comment")) {
                txtMessage.setText(someone + ' ' + context
                        .getString(R.string.noti_msg_reply_comment));
                txtSubMessage.setVisibility(View.GONE);
                container.setOnClickListener(new PostTypeUtils.PostClickListener(context, item.details.post_id, item));
            } else if (item.type.equalsIgnoreCase("like post")) {
                txtMessage.setText(someone + ' ' + context
                        .getString(R.string.noti_msg_like_post));
                txtSubMessage.setVisibility(View.GONE);
                container.setOnClickListener(new PostTypeUtils.PostClickListener(context, item.details.post_id, item));
            } else if (item.type.equalsIgnoreCase("like comment")) {
                txtMessage.setText(someone + ' ' + context
                        .getString(R.string.noti_msg_like_comment));
                txtSubMessage.setVisibility(View.GONE);
                // Without a post id the listener is cleared, so a recycled row cannot open the
                // previous row's post.
                if (item.details != null && item.details.post_id != null) {
                    container.setOnClickListener(new PostTypeUtils.PostClickListener(context, item.details.post_id, item));
                } else {
                    container.setOnClickListener(null);
                }
            } else if (item.type.equalsIgnoreCase("follow")) {
                txtMessage.setText(someone + ' ' + context
                        .getString(R.string.noti_msg_become_follower));
                txtSubMessage.setVisibility(View.GONE);
                // A follow opens the follower's profile, using the item's uid.
                container.setOnClickListener(new ProfileClickListener(context, item.uid, item));
            } else if (item.type.equalsIgnoreCase("friend request")) {
                txtMessage.setText(someone + ' ' + context
                        .getString(R.string.noti_msg_friend_request));
                txtSubMessage.setVisibility(View.GONE);
                // A friend request goes through NotificationOpenListener with the sender's uid and
                // the item.
                container.setOnClickListener(new NotificationOpenListener(context, item.uid, item));
            } else if (item.type.equalsIgnoreCase("friend accepted")) {
                txtMessage.setText(someone + ' ' + context
                        .getString(R.string.noti_msg_become_friend));
                txtSubMessage.setVisibility(View.GONE);
                container.setOnClickListener(new ProfileClickListener(context, item.uid, item));
            } else if (item.type.equalsIgnoreCase("friend rejected")) {
                txtMessage.setText(someone + ' ' + context
                        .getString(R.string.noti_msg_reject_friend));

                txtSubMessage.setVisibility(View.GONE);
                container.setOnClickListener(new ProfileClickListener(context, item.uid, item));
            } else if (item.type.equalsIgnoreCase("conversation")) {
                txtMessage.setText(someone + ' ' + context
                        .getString(R.string.noti_msg_conversation) + ':');
                if (item.details != null && item.details.message != null) {
                    txtSubMessage.setText(item.details.message);
                    txtSubMessage.setVisibility(View.VISIBLE);
                } else {
                    txtSubMessage.setVisibility(View.GONE);
                }
                // Taps open the chat through ChatOpener, built from the whole item.
                container.setOnClickListener(new ChatOpener(context, item));
            } else if (item.type.equalsIgnoreCase("tagged in post")) {
                txtMessage.setText(someone + ' ' + context
                        .getString(R.string.noti_msg_tag_post));
                txtSubMessage.setVisibility(View.GONE);
                if (item.details != null && item.details.post_id != null) {
                    container.setOnClickListener(new PostTypeUtils.PostClickListener(context, item.details.post_id, item));
                } else {
                    container.setOnClickListener(null);
                }
            } else if (item.type.equalsIgnoreCase("tagged in comment")) {
                txtMessage.setText(someone + ' ' + context
                        .getString(R.string.noti_msg_tag_comment));
                txtSubMessage.setVisibility(View.GONE);
                if (item.details != null && item.details.post_id != null) {
                    container.setOnClickListener(new PostTypeUtils.PostClickListener(context, item.details.post_id, item));
                } else {
                    container.setOnClickListener(null);
                }
            } else if (item.type.equalsIgnoreCase("approve post")) {
                // This type's text has no sender name.
                txtMessage.setText(context.getString(R.string.noti_msg_approved_post));
                txtSubMessage.setVisibility(View.GONE);
                if (item.details != null && item.details.post_id != null) {
                    container.setOnClickListener(new PostTypeUtils.PostClickListener(context, item.details.post_id, item));
                } else {
                    container.setOnClickListener(null);
                }
            } else {
                // Any type not matched above lands here, with the sub-message hidden and no tap
                // action.
                txtMessage.setText(context.getString(R.string.noti_msg_app_update));
                txtSubMessage.setVisibility(View.GONE);
                container.setOnClickListener(null);
            }
        }

        // time is in seconds, so it is multiplied by 1000L in long arithmetic: 1,500,000,000 s
        // becomes 1,500,000,000,000 ms for the formatter.
        holder.date.setText(DateFormats.dateTimeFormat.format(item.time * 1000L));

        return convertView;
    }
}
