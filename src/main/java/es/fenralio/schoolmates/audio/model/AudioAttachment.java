/*
 * Carries the media id of an audio attachment as a PlaceholderMarker subtype.
 */
package es.fenralio.schoolmates.audio.model;

import es.fenralio.schoolmates.PlaceholderMarker;

public final class AudioAttachment extends PlaceholderMarker {
    public long media_id;
    public AudioAttachment(long id) {
        media_id = id;
    }
}
