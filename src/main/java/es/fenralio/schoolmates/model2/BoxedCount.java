package es.fenralio.schoolmates.model2;

/**
 * The postId is a boxed Long, so it may be null, and it stays reassignable.
 */
public final class BoxedCount {

    public Long postId;

    public BoxedCount (final Long postId) {

        this.postId = postId;
    }

}
