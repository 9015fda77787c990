/*
 * Holds a YouTube link and video id; hasInfo stays false until setInfo stores both, and
 * renderYoutube shows a preview only when it is true. toString prints all three fields.
 */
package es.fenralio.schoolmates.main.post;

public final class YouTubeInfo {
    public String link;

    public String videoId;

    public boolean hasInfo = false;

    public final void setInfo(String link, String videoId) {
        this.link = link;
        this.videoId = videoId;
        hasInfo = true;
    }

    @Override
    public final String toString() {
        return "YouTubeInfo{" +
                "link='" + link + '\'' +
                ", id='" + videoId + '\'' +
                ", hasInfo=" + hasInfo +
                '}';
    }

}
