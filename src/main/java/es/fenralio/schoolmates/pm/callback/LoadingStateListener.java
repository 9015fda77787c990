package es.fenralio.schoolmates.pm.callback;

/**
 * Asks the listener to show or hide its loading indicator.
 */
public interface LoadingStateListener {
    void onShowLoading();

    void onHideLoading();
}
