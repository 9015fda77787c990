/*
 * Builds a year-picking alert dialog around a NumberPicker and routes its three buttons to a
 * NumberPickListener. OK reports the shown year, Clear reports a cleared value, and Cancel only
 * closes. Button colours are applied once shown, and a host, when given, displays it.
 */
package es.fenralio.numberpicker;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.NumberPicker;

import java.util.Calendar;

import es.fenralio.R;
import es.fenralio.schoolmates.DialogUtils;
import es.fenralio.schoolmates.base.DialogHost;

/**
 * Year picker dialog: OK reports the number shown, Clear reports onCleared, Cancel does nothing.
 */
public final class NumberPickerDialog {

    private static final int MIN_YEAR = 1900;

    private NumberPickerDialog() {
    }

    /**
     * value starts the picker (kept within 1900 to the current year). host shows the dialog.
     */
    public static void show(Activity activity, String title, int value, final NumberPickListener listener,
                            DialogHost host) {
        final NumberPicker picker = new NumberPicker(activity);
        // The upper bound is read from the clock on every call, so it moves with the current year.
        int maxYear = Calendar.getInstance().get(Calendar.YEAR);
        picker.setMinValue(MIN_YEAR);
        picker.setMaxValue(maxYear);
        // Clamps the start value into range: 1850 or 0 starts at 1900, and a future year starts at
        // the current year.
        picker.setValue(Math.max(MIN_YEAR, Math.min(maxYear, value)));
        // Stops scrolling past 1900 from wrapping round to the current year.
        picker.setWrapSelectorWheel(false);

        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(picker)
                .setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // Losing focus makes the picker take in a year typed by hand before
                        // getValue reads it.
                        picker.clearFocus();
                        listener.onPicked(picker.getValue());
                    }
                })
                .setNeutralButton(activity.getString(R.string.clear), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        listener.onCleared();
                    }
                })
                .setNegativeButton(activity.getString(R.string.cancel), null)
                .create();
        // Colours are set on show, since the dialog's buttons exist only once it is shown.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                DialogUtils.applyButtonColors(activity, dialog);
            }
        });
        // Without a host the dialog shows itself.
        if (host != null) {
            host.showDialog(dialog);
        } else {
            dialog.show();
        }
    }
}
