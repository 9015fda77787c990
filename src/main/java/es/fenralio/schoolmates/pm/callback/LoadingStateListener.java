package es.fenralio.schoolmates.pm.callback;

/**
 * Tells the listener that selection mode started or ended.
 */
public interface LoadingStateListener {
    void onSelectionStarted();

    void onSelectionEnded();
}
