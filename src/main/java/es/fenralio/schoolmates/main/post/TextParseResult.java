package es.fenralio.schoolmates.main.post;

/**
 * Result of parsing comment text: the key of an in-app post link, an optional URL and optional link
 * info.
 */
public final class TextParseResult {
    public String postSlug;
    public String url;
    public YouTubeInfo linkInfo;

    /**
     * True when usable link info is present or a URL was found.
     */
    public final boolean hasMedia() {
        return this.linkInfo != null && this.linkInfo.hasInfo || this.url != null;
    }

    public final boolean hasImage() {
        return this.linkInfo != null && this.linkInfo.hasInfo;
    }

    public final boolean hasUrl() {
        return this.url != null;
    }
}
