package es.fenralio.schoolmates.main.post;

public final class YouTubeInfo {
    public String link;

    public String videoId;

    /**
     * Stays false until setInfo runs. renderYoutube hides the video block while it is false.
     */
    public boolean mHasInfo = false;

    public final void setInfo(String link, String videoId) {
        this.link = link;
        this.videoId = videoId;
        mHasInfo = true;
    }

    @Override
    public final String toString() {
        return "YouTubeInfo{" +
                "link='" + link + '\'' +
                ", id='" + videoId + '\'' +
                ", mHasInfo=" + mHasInfo +
                '}';
    }

}
