package es.fenralio.schoolmates.model2;

/**
 * Posted after a post is published, telling the feeds which kind of post it was.
 */
public final class FeedStateEvent {

    public enum PublishType {ANONYMOUS, REALNAME}

    public final PublishType publishType;

    public FeedStateEvent (final PublishType publishType) {

        this.publishType = publishType;
    }
}
