/*
 * Reports whether the implementing object is enabled.
 */
package es.fenralio.schoolmates.main.listener;

public interface Checkable {
    boolean isEnabled();
}
