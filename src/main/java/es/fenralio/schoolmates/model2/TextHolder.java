package es.fenralio.schoolmates.model2;

/**
 * The text is fixed at construction and may be null.
 */
public final class TextHolder {

    public final String text;

    public TextHolder (final String text) {

        this.text = text;
    }

}
