/*
 * Dialog click listener that ends the picker's session through finishRecording; the dialog and the
 * button pressed are both ignored.
 */
package es.fenralio.schoolmates.audio.controller;

import android.content.DialogInterface;

final class RecordCancelListener implements DialogInterface.OnClickListener {
    final AudioPickerDialog picker;

    RecordCancelListener(AudioPickerDialog picker) {
        this.picker = picker;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        picker.finishRecording();
    }
}
