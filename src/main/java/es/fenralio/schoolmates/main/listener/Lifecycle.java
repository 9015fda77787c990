/*
 * Callbacks to start, stop and reset an implementing object.
 */
package es.fenralio.schoolmates.main.listener;

public interface Lifecycle {
    void start();

    void stop();

    void reset();
}
