package es.fenralio.schoolmates.model2;

/**
 * The value is a final boxed Long; it may be null but is never reassigned.
 */
public final class BoxedTotal {

    public final Long value;

    public BoxedTotal (final Long value) {

        this.value = value;
    }

}
