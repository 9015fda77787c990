/*
 * Callbacks for a loaded UserInfo profile or for a failed load.
 */
package es.fenralio.schoolmates.main.listener;

import es.fenralio.schoolmates.main.profile.UserInfo;

public interface ProfileListener {
    void onProfileLoaded(UserInfo userInfo);

    void onFail();
}
