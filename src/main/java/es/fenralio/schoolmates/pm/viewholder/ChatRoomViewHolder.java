/*
 * Looks up the views of one chat-room row once, so an adapter can keep them with the row, and
 * wires the row's tap and long press to a MessageStateListener. The listeners capture a single
 * conversation, so a row showing another one needs setupClickListeners again.
 */
package es.fenralio.schoolmates.pm.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import es.fenralio.R;
import es.fenralio.schoolmates.pm.callback.MessageStateListener;
import es.fenralio.schoolmates.pm.conversation.Conversation;

/**
 * Views of one item_chat_room row. A tap on the row opens the conversation, a long press offers
 * its options.
 */
public final class ChatRoomViewHolder {
    public final View rowView;
    public final TextView subjectView;
    public final View unreadView;
    public final ImageView avatarView;
    public final View anonymousView;
    public final View adminView;

    /**
     * Each view is looked up by id inside the given row, and a view the layout lacks leaves its
     * field null.
     */
    public ChatRoomViewHolder(View v) {
        rowView = v;
        subjectView = (TextView) v.findViewById(R.id.txtSubject);
        unreadView = v.findViewById(R.id.txtUnread);
        avatarView = (ImageView) v.findViewById(R.id.imgAvatar);
        anonymousView = v.findViewById(R.id.imgAnonymous);
        adminView = v.findViewById(R.id.imgAdmin);
    }

    public static void setupClickListeners(ChatRoomViewHolder vh, final MessageStateListener listener,
                                           final Conversation conversation) {
        vh.rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onConversationClicked(conversation);
            }
        });
        vh.rowView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                listener.onConversationLongClicked(conversation);
                // Returning true consumes the long press, so no ordinary click fires after it.
                return true;
            }
        });
    }

    /**
     * An avatar tap does what a tap on the row does.
     */
    public static View.OnClickListener createAvatarClickListener(final ChatRoomViewHolder vh) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs whichever row listener is set at tap time, so the avatar follows the row's
                // current conversation.
                vh.rowView.performClick();
            }
        };
    }
}
