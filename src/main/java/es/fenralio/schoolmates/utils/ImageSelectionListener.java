package es.fenralio.schoolmates.utils;

/**
 * Host of DatePickerFragment: it gives the date parts to open at, receives a picked date as
 * "yyyy-MM-dd", and clears its date on onDateCleared.
 */
public interface ImageSelectionListener {
    void onDatePicked(String date);

    Integer[] getInitialDateParts();

    void onDateCleared();
}
