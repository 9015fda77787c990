package es.fenralio.schoolmates.model2;

/**
 * No ordering between startTime and endTime is enforced here.
 */
public final class TimedFlag {

    public long    startTime = 0;
    public boolean enabled   = false;
    public long    endTime   = 0;

    public TimedFlag (final long startTime, final boolean enabled, final long endTime) {

        this.startTime = startTime;
        this.enabled = enabled;
        this.endTime = endTime;
    }

}
