/*
 * Shows upload progress as a percentage in the item's text, so 42 becomes "42%". Values of 100 or
 * more are ignored, which leaves the final text to UploadResultCallback.
 */
package es.fenralio.schoolmates.utils;

import android.content.Context;
import android.widget.TextView;

import es.fenralio.schoolmates.network.ProgressListener;

final class UploadProgressCallback implements ProgressListener {
    final Context context;
    final TextView progressText;

    UploadProgressCallback(Context context, TextView progressText) {
        this.context = context;
        this.progressText = progressText;
    }

    @Override
    public final void onProgress(Long progress) {
        if (context != null && progressText != null) {
            if (progress < 100) {
                progressText.setText(progress + "%");
            }
        }
    }
}
