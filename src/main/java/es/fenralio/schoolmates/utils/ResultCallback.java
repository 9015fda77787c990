package es.fenralio.schoolmates.utils;

/**
 * Receives MultipleChoiceDialog's result: which list it was opened for (its KEY_WHICH) and the
 * selection as a hex bitfield.
 */
public interface ResultCallback {
    void onResult(int which, String selection);
}
