package es.fenralio.schoolmates.main.post;

/**
 * Something that reports its width and height.
 */
public interface Dimensioned {
    public abstract int getWidth();

    public abstract int getHeight();
}
