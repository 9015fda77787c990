package es.fenralio.schoolmates.main.listener;

/**
 * Two outcomes of a request: onSuccess or onFailure.
 */
public interface ActionListener {
    void onSuccess();

    void onFailure();
}
