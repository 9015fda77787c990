package es.fenralio.schoolmates.pm.callback;

/**
 * Receives the new title text each time it changes.
 */
public interface TitleUpdateListener {
    void onTitleChanged(String title);
}
