package es.fenralio.schoolmates.model2;

/**
 * The value is a boxed Long, so it may be null, and it stays reassignable.
 */
public final class BoxedValue {

    public Long value;

    public BoxedValue (final Long value) {

        this.value = value;
    }

}
