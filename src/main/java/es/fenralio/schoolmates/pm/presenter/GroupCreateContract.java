/*
 * Group creation presenter contract for member picker results and form state saving.
 */
package es.fenralio.schoolmates.pm.presenter;

import android.os.Bundle;

public interface GroupCreateContract extends PresenterBase {
    void onPickMemberResult(int requestCode, int resultCode);

    void onSaveState(Bundle outState);
}
