package es.fenralio.schoolmates.utils;

/**
 * Reports whether a request succeeded or failed.
 */
public interface ActionCallback {
    void onSuccess();

    void onFailure();
}
