package es.fenralio.schoolmates.model2;

import es.fenralio.schoolmates.main.profile.ProfileAdapter.ProfileSection;

public final class KeyedStamp {

    public final ProfileSection key;
    public final Long           stamp;

    public KeyedStamp (final ProfileSection key, final long stamp) {

        this.key = key;
        // The primitive argument is autoboxed, so stamp is never null.
        this.stamp = stamp;
    }
}
