/*
 * Click listener that hands the user captured at construction to a ProfileClickListener, leaving
 * what the tap does to that listener.
 */
package es.fenralio.schoolmates.pm.holder;

import android.view.View;

import es.fenralio.schoolmates.main.profile.UserInfo;
import es.fenralio.schoolmates.pm.callback.ProfileClickListener;

/**
 * The row's action button: hands the row's user to the listener.
 */
public final class ItemActionListener implements View.OnClickListener {
    final ProfileClickListener listener;
    final UserInfo user;

    public ItemActionListener(MemberViewHolder holder, ProfileClickListener listener, UserInfo user, int position) {
        this.listener = listener;
        this.user = user;
    }

    @Override
    public void onClick(View v) {
        // The same user is passed on every tap; it is fixed when the listener is built.
        listener.onProfileClicked(user);
    }
}
