package es.fenralio.schoolmates;

import android.view.View;

/**
 * Shared contract for screens: clicks, error messages, clearing selection.
 */
public interface ViewController {
    void onClick(View v);
    void showError(String message);
    void clearSelection();
}
