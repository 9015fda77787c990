/*
 * Told when a list nears its end or shows its first item.
 */
package es.fenralio.schoolmates.pm.callback;

public interface ScrollEndListener {
    void onScrolledNearEnd();

    void onScrolledToTop();
}
