package es.fenralio.schoolmates.utils;

/**
 * Receives one int and one string together.
 */
public interface ResultCallback {
    void onResult(int i, String str);
}
