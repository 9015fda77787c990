/*
 * Sends a tap on a member's avatar to a ProfileClickListener built from the same context and uid.
 * It does so only while the ProfileSelectionListener reports that selection mode is off; otherwise
 * the tap does nothing here.
 */
package es.fenralio.schoolmates.main;

import android.content.Context;
import android.view.View;

import es.fenralio.schoolmates.pm.callback.ProfileSelectionListener;

/**
 * A member's avatar: opens the profile, except while members are being selected.
 */
public final class AvatarClickListener implements View.OnClickListener {
    private final ProfileClickListener profileListener;
    private final ProfileSelectionListener selectionListener;

    public AvatarClickListener(Context context, Long uid, ProfileSelectionListener selectionListener) {
        this.profileListener = new ProfileClickListener(context, uid);
        this.selectionListener = selectionListener;
    }

    @Override
    public void onClick(View v) {
        // The mode is checked on each click, so one listener changes behaviour as selection mode
        // turns on and off.
        if (!selectionListener.isSelectionMode()) {
            profileListener.onClick(v);
        }
    }
}
