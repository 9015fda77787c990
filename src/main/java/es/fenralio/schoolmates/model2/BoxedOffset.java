package es.fenralio.schoolmates.model2;

/**
 * The conversationId is a boxed Long, so it may be null, and it stays reassignable.
 */
public final class BoxedOffset {

    public Long conversationId;

    public BoxedOffset (final Long conversationId) {

        this.conversationId = conversationId;
    }

}
