package es.fenralio.schoolmates.model2;

/**
 * The value is a boxed Long, so it may be null, and it stays reassignable.
 */
public final class BoxedOffset {

    public Long value;

    public BoxedOffset (final Long value) {

        this.value = value;
    }

}
