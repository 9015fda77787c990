package es.fenralio.schoolmates.main.feed;

/**
 * Pairs whether the user likes a post with the post's like count.
 */
public final class PageState {
    public boolean isLiked;
    public long likeCount;

    public PageState(boolean isLiked, long likeCount) {
        this.isLiked = isLiked;
        this.likeCount = likeCount;
    }
}
