/*
 * Looks up a user row's views once by id, so binding code can reach them through fields instead of
 * searching the row again. fromView builds the holder from an inflated row, and hideUnblockButton
 * hides the one optional action.
 */
package es.fenralio.schoolmates.main;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import es.fenralio.R;

/**
 * Views of a user row: avatar, name, schools, introduction, the follow and friend buttons and, in
 * the blocked list, the unblock button. Any of them may be null when the row's layout lacks it.
 */
public class UserViewHolder {
    public View itemView;
    public ImageView avatar;
    public TextView name;
    public TextView schools;
    public TextView introduction;
    public View followButton;
    public TextView followText;
    public ImageView followIcon;
    public View addFriendButton;
    public TextView addFriendText;
    public ImageView addFriendIcon;
    public View unblockButton;

    /**
     * findViewById returns null for an id the row lacks, which is why the fields may be null. A
     * view with the id but of another type fails its cast with ClassCastException.
     */
    public static UserViewHolder fromView(View view) {
        UserViewHolder holder = new UserViewHolder();
        holder.itemView = view;
        holder.avatar = (ImageView) view.findViewById(R.id.imgAvatar);
        holder.name = (TextView) view.findViewById(R.id.txtName);
        holder.schools = (TextView) view.findViewById(R.id.txtSchools);
        holder.introduction = (TextView) view.findViewById(R.id.txtIntroduction);
        holder.followButton = view.findViewById(R.id.btnFollow);
        holder.followText = (TextView) view.findViewById(R.id.txtFollow);
        holder.followIcon = (ImageView) view.findViewById(R.id.imgFollow);
        holder.addFriendButton = view.findViewById(R.id.btnAddFriend);
        holder.addFriendText = (TextView) view.findViewById(R.id.txtAddFriend);
        holder.addFriendIcon = (ImageView) view.findViewById(R.id.imgAddFriend);
        holder.unblockButton = view.findViewById(R.id.btnUnblock);
        return holder;
    }

    /**
     * The null check lets this run on rows whose layout has no unblock button. Clearing the
     * listener also drops any handler set on the button earlier.
     */
    public void hideUnblockButton() {
        if (unblockButton != null) {
            unblockButton.setVisibility(View.GONE);
            unblockButton.setOnClickListener(null);
        }
    }
}
