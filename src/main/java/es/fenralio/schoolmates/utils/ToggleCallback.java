/*
 * Callback that reports a toggle's current state and receives each change.
 */
package es.fenralio.schoolmates.utils;

public interface ToggleCallback {
    boolean isToggled();

    void onToggle(boolean on);
}
