package es.fenralio.schoolmates.main.post;

/**
 * Result of parsing comment text: the key of an in-app post link, an optional URL and optional
 * YouTube info.
 */
public final class TextParseResult {
    public String postSlug;
    public String url;
    public YouTubeInfo youTubeInfo;

    /**
     * True when usable YouTube info is present or a URL was found.
     */
    public final boolean hasMedia() {
        return this.youTubeInfo != null && this.youTubeInfo.hasInfo || this.url != null;
    }

    public final boolean hasYouTube() {
        return this.youTubeInfo != null && this.youTubeInfo.hasInfo;
    }

    public final boolean hasUrl() {
        return this.url != null;
    }
}
