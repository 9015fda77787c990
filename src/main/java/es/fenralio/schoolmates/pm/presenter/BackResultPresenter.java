/*
 * A presenter that also receives activity results and the back key from its host.
 */
package es.fenralio.schoolmates.pm.presenter;

import android.content.Intent;

public interface BackResultPresenter extends PresenterBase {
    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onBackPressed();
}
