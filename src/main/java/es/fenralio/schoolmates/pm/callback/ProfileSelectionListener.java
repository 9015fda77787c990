package es.fenralio.schoolmates.pm.callback;

import es.fenralio.schoolmates.main.profile.UserInfo;
import es.fenralio.schoolmates.pm.holder.MemberViewHolder;

/**
 * Callback for profile selection states.
 */
public interface ProfileSelectionListener {

    /**
     * Check whether selection mode is active.
     *
     * @return true if selection mode is on.
     */
    boolean isSelectionMode();

    /**
     * Called when a profile is tapped in selection mode; it toggles its selection.
     *
     * @param user The tapped user.
     * @param holder The view holder for the profile.
     */
    void onProfileToggled(UserInfo user, MemberViewHolder holder);

    /**
     * Called when a profile is selected.
     *
     * @param user The selected user.
     * @param holder The view holder for the profile.
     */
    void onProfileSelected(UserInfo user, MemberViewHolder holder);
}
