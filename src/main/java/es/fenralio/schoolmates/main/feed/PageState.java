package es.fenralio.schoolmates.main.feed;

/**
 * Pairs whether a page came from the cache with its timestamp.
 */
public final class PageState {
    public boolean isCached;
    public long timestamp;

    public PageState(boolean isCached, long timestamp) {
        this.isCached = isCached;
        this.timestamp = timestamp;
    }
}
