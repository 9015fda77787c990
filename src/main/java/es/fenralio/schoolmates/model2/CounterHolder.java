/*
 * Holds a mutable long count, set by the constructor and publicly reassignable.
 */
package es.fenralio.schoolmates.model2;

public final class CounterHolder {

    public long count = 0L;

    public CounterHolder (final long count) {

        this.count = count;
    }

}
