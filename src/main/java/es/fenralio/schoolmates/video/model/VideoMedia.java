/*
 * Holds a posted video's media id and image id; only media_id can be read from outside the class.
 */
package es.fenralio.schoolmates.video.model;

import es.fenralio.schoolmates.PlaceholderMarker;

public final class VideoMedia extends PlaceholderMarker {
    public long media_id;
    private long img_id;


    public VideoMedia(long media_id, long img_id){
        this.media_id = media_id;
        this.img_id = img_id;
    }
}
