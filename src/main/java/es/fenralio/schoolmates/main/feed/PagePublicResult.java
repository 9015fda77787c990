package es.fenralio.schoolmates.main.feed;

/**
 * Carries one PublicPostsTask page result to onPostExecute: whether posts were found, whether the
 * page was empty, and whether it was page 1.
 */
public final class PagePublicResult {
    boolean success;
    boolean isNoMore;
    boolean isGrabNew;

    @Override
    public String toString() {
        return "PagePublicResult{" +
                "success=" + success +
                ", isNoMore=" + isNoMore +
                ", isGrabNew=" + isGrabNew +
                '}';
    }

    public PagePublicResult(boolean success, boolean isNoMore, boolean isGrabNew) {
        this.success = success;
        this.isNoMore = isNoMore;
        this.isGrabNew = isGrabNew;
    }
}
