/*
 * Holds the child views of one friend request row so that a recycled row can be rebound without
 * looking them up again.
 */
package es.fenralio.schoolmates.main.friendrequest;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public final class FriendRequestViewHolder {
    View itemView;
    ImageView avatar;
    TextView message;
    TextView time;
    View acceptButton;
    View rejectButton;
}
