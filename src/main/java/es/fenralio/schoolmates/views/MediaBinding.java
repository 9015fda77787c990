/*
 * Holds an audio player and a video manager in final fields, both annotated non-null and set once
 * by the constructor.
 */
package es.fenralio.schoolmates.views;

import android.support.annotation.NonNull;

import es.fenralio.schoolmates.utils.AudioPlayer;
import es.fenralio.schoolmates.video.VideoManager;

public final class MediaBinding {

    @NonNull
    public final AudioPlayer playback;
    @NonNull
    public final VideoManager video;

    public MediaBinding (@NonNull final AudioPlayer playback, @NonNull final VideoManager video) {

        this.playback = playback;
        this.video = video;
    }
}
