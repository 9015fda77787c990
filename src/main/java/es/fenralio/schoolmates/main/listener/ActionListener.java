package es.fenralio.schoolmates.main.listener;

/**
 * Two outcomes of a choice: onConfirm or onCancel.
 */
public interface ActionListener {
    void onConfirm();

    void onCancel();
}
