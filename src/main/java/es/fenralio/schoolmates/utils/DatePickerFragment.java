package es.fenralio.schoolmates.utils;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import es.fenralio.R;

import java.util.Calendar;
import java.util.Locale;

/**
 * Date picker for a host activity that implements ImageSelectionListener. It opens at the host's
 * date parts (year, month 1-12, day) or at today when the host has none, hands a picked date back
 * as "yyyy-MM-dd" through onDatePicked, and its Clear button calls the host's onDateCleared.
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        Integer[] parts = ((ImageSelectionListener) getActivity()).getInitialDateParts();
        if (parts != null && parts.length >= 3 && parts[0] != null && parts[1] != null && parts[2] != null) {
            year = parts[0];
            month = parts[1] - 1;
            day = parts[2];
        }
        DatePickerDialog dialog = new DatePickerDialog(getActivity(), this, year, month, day);
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.date_picker_clear), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                ((ImageSelectionListener) getActivity()).onDateCleared();
            }
        });
        return dialog;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        ((ImageSelectionListener) getActivity()).onDatePicked(String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, dayOfMonth));
    }
}
