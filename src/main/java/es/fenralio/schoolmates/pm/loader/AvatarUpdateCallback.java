/*
 * Shows an updating-avatar message on the picker's progressView when the upload request starts,
 * unless progressView or host is null.
 */
package es.fenralio.schoolmates.pm.loader;

import es.fenralio.R;
import es.fenralio.schoolmates.network.RequestStartListener;

public final class AvatarUpdateCallback implements RequestStartListener {
    final AvatarPicker picker;

    public AvatarUpdateCallback(AvatarPicker picker) {
        this.picker = picker;
    }

    @Override
    public void onStart() {
        if (picker.progressView != null && picker.host != null) {
            String message = picker.host.getString(R.string.profile_msg_updateing_avatar)+"...";
            picker.progressView.showProgress(message, false);
        }
    }
}
