package es.fenralio.schoolmates.pm.callback;

import es.fenralio.schoolmates.main.profile.UserInfo;

/**
 * Callback for handling clicks on user profiles.
 */
public interface ProfileClickListener {
    /**
     * Called when a profile is clicked.
     *
     * @param user The clicked user.
     */
    void onProfileClicked(UserInfo user);
}
