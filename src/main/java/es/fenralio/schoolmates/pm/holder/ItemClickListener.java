/*
 * Click listener for a member row that passes the row's user and holder to a
 * ProfileSelectionListener, so the listener can update that row's views.
 */
package es.fenralio.schoolmates.pm.holder;

import android.view.View;

import es.fenralio.schoolmates.main.profile.UserInfo;
import es.fenralio.schoolmates.pm.callback.ProfileSelectionListener;

/**
 * A tap toggles the row's user; outside selection mode it also starts that mode.
 */
public final class ItemClickListener implements View.OnClickListener {
    final MemberViewHolder holder;
    final ProfileSelectionListener listener;
    final UserInfo user;

    public ItemClickListener(MemberViewHolder holder, ProfileSelectionListener listener, UserInfo user) {
        this.holder = holder;
        this.listener = listener;
        this.user = user;
    }

    @Override
    public void onClick(View v) {
        // The mode is read at each tap, so one instance serves the row both in and out of
        // selection mode.
        if (listener.isSelectionMode()) {
            listener.onProfileToggled(user, holder);
        } else {
            listener.onProfileSelected(user, holder);
        }
    }
}
