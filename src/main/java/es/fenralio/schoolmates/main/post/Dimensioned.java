package es.fenralio.schoolmates.main.post;

/**
 * Something that reports the top and bottom y of its root view in window coordinates.
 */
public interface Dimensioned {
    public abstract int getRootTopInWindow();

    public abstract int getRootBottomInWindow();
}
