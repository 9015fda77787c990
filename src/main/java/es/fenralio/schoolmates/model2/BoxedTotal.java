package es.fenralio.schoolmates.model2;

/**
 * The count is a final boxed Long; it may be null but is never reassigned.
 */
public final class BoxedTotal {

    public final Long count;

    public BoxedTotal (final Long count) {

        this.count = count;
    }

}
