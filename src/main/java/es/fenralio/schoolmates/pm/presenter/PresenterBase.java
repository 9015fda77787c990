package es.fenralio.schoolmates.pm.presenter;

import android.view.View;

/**
 * Base presenter interface.
 */
public interface PresenterBase {

    /**
     * Perform initial setup when the presenter is prepared.
     */
    void onPrepare();

    /**
     * Handle view click events.
     *
     * @param v The clicked view.
     */
    void onClick(View v);
}
