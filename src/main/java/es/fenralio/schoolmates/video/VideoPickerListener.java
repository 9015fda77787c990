/*
 * Dialog click handler that sends a source choice to VideoAttachHelper through a fragment, so
 * picker and capture results go to that fragment.
 */
package es.fenralio.schoolmates.video;

import android.content.DialogInterface;
import android.support.v4.app.Fragment;

public final class VideoPickerListener implements DialogInterface.OnClickListener {
    final Fragment fragment;

    public VideoPickerListener(Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Index 0 picks from the gallery and 1 records, the same order as showVideoSourceDialog;
        // other indexes do nothing.
        switch (i) {
            case 0: {
                VideoAttachHelper.pickVideoFromGallery(this.fragment, null);
                return;
            }
            case 1: {
                VideoAttachHelper.recordVideo(this.fragment, null);
                return;
            }
        }
    }
}
