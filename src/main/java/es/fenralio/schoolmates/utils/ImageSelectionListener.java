package es.fenralio.schoolmates.utils;

/**
 * Implementers receive text, report the indices chosen so far, and clear that state on reset.
 */
public interface ImageSelectionListener {
    void handleText(String text);

    Integer[] getSelectedIndices();

    void reset();
}
