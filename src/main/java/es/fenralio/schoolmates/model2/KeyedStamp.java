package es.fenralio.schoolmates.model2;

import es.fenralio.schoolmates.main.profile.ProfileAdapter.ProfileSection;

public final class KeyedStamp {

    public final ProfileSection section;
    public final Long           uid;

    public KeyedStamp (final ProfileSection section, final long uid) {

        this.section = section;
        // The primitive argument is autoboxed, so uid is never null.
        this.uid = uid;
    }
}
