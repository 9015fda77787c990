package es.fenralio.schoolmates.model2;

/**
 * The token is fixed at construction and may be null.
 */
public final class TextHolder {

    public final String token;

    public TextHolder (final String token) {

        this.token = token;
    }

}
