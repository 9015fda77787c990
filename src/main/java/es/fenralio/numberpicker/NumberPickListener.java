package es.fenralio.numberpicker;

/**
 * Answer of NumberPickerDialog: a picked number, or the value cleared.
 */
public interface NumberPickListener {
    void onCleared();

    void onPicked(int number);
}
