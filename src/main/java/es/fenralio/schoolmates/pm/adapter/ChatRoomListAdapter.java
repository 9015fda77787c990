/*
 * Binds message-group cursor rows to chat room list items. Each row is turned into a Conversation,
 * and bindHolder sets the subject, unread marker, avatar, anonymous and admin markers and click
 * handlers. For rows with both uids set, the other party's avatar comes from the cached User. A
 * missing or day-old User is re-requested through AppUtils.updateUserInfo with this adapter as
 * IdListener. Ids added by onSelect are not requested again until onAdd or onRemove drops them,
 * and onAdd redraws the list. search swaps in a filtered cursor.
 */
package es.fenralio.schoolmates.pm.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.greenrobot.dao.Property;

import es.fenralio.R;
import es.fenralio.dao.MessageGroupDao;
import es.fenralio.dao.User;
import es.fenralio.schoolmates.AppUtils;
import es.fenralio.schoolmates.FeedMessageCache;
import es.fenralio.schoolmates.main.ImageUtils;
import es.fenralio.schoolmates.main.ProfileClickListener;
import es.fenralio.schoolmates.main.listener.IdListener;
import es.fenralio.schoolmates.main.post.PostTypeUtils;
import es.fenralio.schoolmates.pm.MessageHelper;
import es.fenralio.schoolmates.pm.callback.MessageStateListener;
import es.fenralio.schoolmates.pm.conversation.Conversation;
import es.fenralio.schoolmates.pm.viewholder.ChatRoomViewHolder;

import java.util.ArrayList;

public final class ChatRoomListAdapter extends CursorAdapter implements IdListener {

    private long currentUid;
    private Context context;
    private int layoutResId;
    private final MessageStateListener listener;
    /**
     * onSelect adds without checking, so an id can appear twice. remove(long) boxes to
     * remove(Object) and drops only the first match.
     */
    private ArrayList<Long> pendingUserIds = new ArrayList<Long>();

    public ChatRoomListAdapter(Context context, Cursor cursor, MessageStateListener listener) {
        // false turns off automatic requery; fresh data arrives only through changeCursor.
        super(context, cursor, false);
        currentUid = AppUtils.getUid(context);
        this.context = context;
        layoutResId = R.layout.item_chat_room;
        this.listener = listener;
    }

    public final void search(String keyword) {
        Cursor cursor = FeedMessageCache.queryMessageGroups(context, currentUid, keyword);
        // changeCursor also closes the previous cursor.
        changeCursor(cursor);
    }

    @Override
    public final View newView(Context context, Cursor cursor, ViewGroup parent) {
        View v = LayoutInflater.from(context).inflate(layoutResId, parent, false);
        ChatRoomViewHolder vh = new ChatRoomViewHolder(v);
        v.setTag(vh);
        Conversation obj = buildConversation(cursor);
        bindHolder(vh, obj);
        return v;
    }

    @Override
    public final void bindView(View view, Context context, Cursor cursor) {
        ChatRoomViewHolder vh = (ChatRoomViewHolder) view.getTag();
        Conversation obj = buildConversation(cursor);
        bindHolder(vh, obj);
    }

    private void bindHolder(ChatRoomViewHolder vh, Conversation obj) {
        if (vh != null) {
            String subject = obj.getSubject();
            vh.subjectView.setText(subject);
            ChatRoomViewHolder.setupClickListeners(vh, listener, obj);
            Long unread = obj.getUnread();
            // A null or zero unread count uses INVISIBLE rather than GONE, so the row layout keeps
            // the marker's space.
            if (unread != null && unread > 0) {
                vh.unreadView.setVisibility(View.VISIBLE);
            } else {
                vh.unreadView.setVisibility(View.INVISIBLE);
            }
            Long opponentUid = null;
            // When either uid is missing, the row is a group and uses the conversation's own
            // avatar fields. Otherwise the other party's cached profile supplies the avatar.
            if (obj.uid == null || obj.uid2 == null) {
                String imageUrl = ImageUtils.buildHttpUrl(obj.avatar_host, obj.avatar_url);
                ImageUtils.displayAvatar(imageUrl, vh.avatarView, true, R.drawable.ic_group_avatar);
            } else {
                // Long is unboxed against currentUid; if neither uid matches the current user, uid
                // is taken as the opponent.
                if (obj.uid == currentUid) {
                    opponentUid = obj.uid2;
                } else {
                    opponentUid = obj.uid;
                }
                User u = FeedMessageCache.getUser(opponentUid);
                if (u == null) {
                    // Skips the request while one for this uid is still pending.
                    if (!pendingUserIds.contains(opponentUid)) {
                        AppUtils.updateUserInfo(context, opponentUid, this);
                    }
                    // Shows the placeholder until the fetch completes and onAdd triggers a rebind.
                    ImageUtils.displayAvatar(null, vh.avatarView, true, R.drawable.ic_group_avatar);
                } else {
                    // 1000 * 60 * 60 * 24 is 86,400,000 ms, one day, so a cached user older than
                    // that is refreshed while still shown.
                    if (!pendingUserIds.contains(opponentUid) && System.currentTimeMillis() - u.getLast_check() > 1000 * 60 * 60 * 24) {
                        AppUtils.updateUserInfo(context, opponentUid, this);
                    }
                    String imageUrl = ImageUtils.buildHttpUrl(u.getAvatar_host(), u.getAvatar_url());
                    ImageUtils.displayAvatar(imageUrl, vh.avatarView, true, R.drawable.ic_group_avatar);
                }
            }

            // A missing conversation type counts as not anonymous.
            boolean isAnonymous = obj.getConversation_type() == null ? false : PostTypeUtils.isAnonymous(obj.getConversation_type());

            if (vh.anonymousView != null) {
                vh.anonymousView.setVisibility(isAnonymous ? View.VISIBLE : View.GONE);
            }

            // Per isGroupOwner, this is true only when exactly one uid is set and it is
            // the current user.
            boolean isAdmin = MessageHelper.isGroupOwner(currentUid, obj);

            if (vh.adminView != null) {
                vh.adminView.setVisibility(isAdmin ? View.VISIBLE : View.GONE);
            }

            if (vh.avatarView != null) {
                // In one-to-one rows the avatar opens the opponent's profile; in group rows it
                // uses the holder's own listener.
                if (opponentUid != null) {
                    vh.avatarView.setOnClickListener(new ProfileClickListener(context, opponentUid));
                } else {
                    vh.avatarView.setOnClickListener(ChatRoomViewHolder.createAvatarClickListener(vh));
                }
            }

        }
    }

    /**
     * Reads columns by DAO property name, so it does not depend on column order. Owner_uid and
     * Owner_uid2 become uid and uid2, which bindHolder uses to tell group rows from one-to-one
     * rows.
     */
    private static Conversation buildConversation(Cursor cursor) {
        Conversation conversation = new Conversation();
        conversation.subject = getStringValue(cursor, MessageGroupDao.Properties.Subject);
        conversation.id = getLongValue(cursor, MessageGroupDao.Properties.Conversation_id);
        conversation.create_time = getLongValue(cursor, MessageGroupDao.Properties.Create_time);
        conversation.uid = getLongValue(cursor, MessageGroupDao.Properties.Owner_uid);
        conversation.unread = getLongValue(cursor, MessageGroupDao.Properties.Unread);
        conversation.update_time = getLongValue(cursor, MessageGroupDao.Properties.Update_time);
        conversation.uid2 = getLongValue(cursor, MessageGroupDao.Properties.Owner_uid2);
        conversation.avatar_host = getStringValue(cursor, MessageGroupDao.Properties.Avatar_host);
        conversation.avatar_url = getStringValue(cursor, MessageGroupDao.Properties.Avatar_url);
        conversation.conversation_type = getStringValue(cursor, MessageGroupDao.Properties.Conversation_type);
        return conversation;
    }

    private static String getStringValue(Cursor cursor, Property property) {
        return !cursor.isNull(cursor.getColumnIndex(property.columnName)) ? cursor.getString(cursor.getColumnIndex(property.columnName)) : null;
    }

    /**
     * SQL NULL becomes null rather than 0, so an unset uid stays distinguishable from a real one.
     */
    private static Long getLongValue(Cursor cursor, Property property) {
        int columnIndex = cursor.getColumnIndex(property.columnName);
        return !cursor.isNull(columnIndex) ? Long.valueOf(cursor.getLong(columnIndex)) : null;
    }

    @Override
    public final void onSelect(long uid) {
        if (pendingUserIds != null) {
            pendingUserIds.add(uid);
        }
    }

    @Override
    public final void onAdd(long uid) {
        if (pendingUserIds != null) {
            pendingUserIds.remove(uid);
        }
        // Rebinds the visible rows so they can show the newly cached user.
        notifyDataSetChanged();
    }

    @Override
    public final void onRemove(long uid) {
        // Unlike onAdd, this only clears the pending mark and does not redraw.
        if (pendingUserIds != null) {
            pendingUserIds.remove(uid);
        }
    }
}
