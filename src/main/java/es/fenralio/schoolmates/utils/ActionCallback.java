package es.fenralio.schoolmates.utils;

/**
 * One callback for a primary action, one for a secondary action.
 */
public interface ActionCallback {
    void onPrimary();

    void onSecondary();
}
