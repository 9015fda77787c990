/*
 * Presenter contract for a screen that saves state, takes results and back, reloads on
 * conversation changes and follows teardown.
 */
package es.fenralio.schoolmates.pm.presenter;

import android.content.Intent;
import android.os.Bundle;

public interface LifecycleContract extends PresenterBase {
    void onSaveState(Bundle outState);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onBackPressed();

    void onConversationsChanged();

    void onPause();

    void onDestroyView();

    void refresh();
}
