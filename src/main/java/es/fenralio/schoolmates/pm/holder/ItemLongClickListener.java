/*
 * Long-click listener for a member row that passes the row's user and holder to a
 * ProfileSelectionListener.
 */
package es.fenralio.schoolmates.pm.holder;

import android.view.View;

import es.fenralio.schoolmates.main.profile.UserInfo;
import es.fenralio.schoolmates.pm.callback.ProfileSelectionListener;

/**
 * A long press toggles the row's user and starts selection mode.
 */
public final class ItemLongClickListener implements View.OnLongClickListener {
    final MemberViewHolder holder;
    final ProfileSelectionListener listener;
    final UserInfo user;

    public ItemLongClickListener(MemberViewHolder holder, ProfileSelectionListener listener, UserInfo user) {
        this.holder = holder;
        this.listener = listener;
        this.user = user;
    }

    @Override
    public boolean onLongClick(View v) {
        listener.onProfileSelected(user, holder);
        // Returning true consumes the long press, so the row's click listener is not also fired.
        return true;
    }
}
