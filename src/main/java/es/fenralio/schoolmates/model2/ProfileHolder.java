/*
 * Holds a UserInfo profile in a final field set once by the constructor.
 */
package es.fenralio.schoolmates.model2;

import es.fenralio.schoolmates.main.profile.UserInfo;

public final class ProfileHolder {

    public final UserInfo profile;

    public ProfileHolder (final UserInfo profile) {

        this.profile = profile;
    }

}
