/*
 * Defines the callback that receives results of activities started for a result.
 */
package es.fenralio.schoolmates.pm.presenter;

import android.content.Intent;

public interface ActivityResultHandler extends PresenterBase {
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
