package es.fenralio.schoolmates.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.SeekBar;

import es.fenralio.R;
import es.fenralio.schoolmates.AppUtils;
import es.fenralio.schoolmates.audio.AudioUtils;
import es.fenralio.schoolmates.main.gallery.GalleryActivity;
import es.fenralio.schoolmates.main.post.AudioControls;
import es.fenralio.schoolmates.views.MediaBinding;

import java.io.IOException;

/**
 * The one audio player of a GalleryActivity. It holds the track of one AudioControls at a time,
 * known by mediaTag, and keeps those controls' icon, times and seek bar up to date.
 */
public final class AudioPlayer {

    public final Context context;
    /**
     * audioId of the controls whose track is loaded; -1 when none is.
     */
    public long mediaTag = -1;
    /**
     * True from preparePlayer until the track is prepared or fails.
     */
    public boolean preparing = false;
    /**
     * The activity's media pair; its video is released when audio starts.
     */
    public MediaBinding trackItem;
    private MediaPlayer player;
    private String url;
    private AudioControls controls;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            handler.postDelayed(this, 500);
        }
    };

    public AudioPlayer(GalleryActivity activity) {
        this.context = activity;
    }

    /**
     * The loaded track's URL, or null when nothing is loaded.
     */
    public String getUrl() {
        return url;
    }

    public boolean isPlaying() {
        try {
            return player != null && player.isPlaying();
        } catch (IllegalStateException e) {
            return false;
        }
    }

    /**
     * Drops the current track, then loads the controls' audioSource asynchronously. The listeners
     * get the prepared or error event once the player has noted it.
     */
    public void preparePlayer(final AudioControls audioControls,
                              final MediaPlayer.OnPreparedListener preparedListener,
                              final MediaPlayer.OnErrorListener errorListener) {
        stopAndRelease();
        controls = audioControls;
        url = audioControls.audioSource;
        mediaTag = audioControls.audioId != null ? audioControls.audioId : -1;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                preparing = false;
                updateProgress();
                if (preparedListener != null) {
                    preparedListener.onPrepared(mp);
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                preparing = false;
                return errorListener == null || errorListener.onError(mp, what, extra);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                handler.removeCallbacks(progressTask);
                if (controls != null) {
                    controls.resetPlayback();
                    controls.setSeekEnabled(true);
                }
                AppUtils.setAudioActive(context, false);
            }
        });
        if (audioControls.seekBar != null) {
            audioControls.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Only the controls of the loaded track seek it.
                    if (player != null && !preparing && audioControls == controls) {
                        try {
                            player.seekTo(AudioUtils.computeProgress(seekBar.getProgress(), player.getDuration()));
                            updateProgress();
                        } catch (IllegalStateException e) {
                            // not seekable in this state
                        }
                    }
                }
            });
        }
        try {
            player.setDataSource(context, Uri.parse(url));
            preparing = true;
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            preparing = false;
            if (errorListener != null) {
                errorListener.onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
        }
    }

    /**
     * Plays the loaded track; a playing video of the same activity is released first.
     */
    public void startPlayback() {
        if (player != null && !preparing) {
            if (trackItem != null && trackItem.video != null) {
                trackItem.video.release();
            }
            AppUtils.setAudioActive(context, true);
            player.start();
            if (controls != null && controls.playPauseButton != null) {
                controls.stopAnimation();
                controls.playPauseButton.setImageResource(R.drawable.ic_audio_pause_white);
            }
            handler.removeCallbacks(progressTask);
            handler.post(progressTask);
        }
    }

    public void pausePlayback() {
        handler.removeCallbacks(progressTask);
        if (isPlaying()) {
            player.pause();
        }
        if (controls != null) {
            controls.showPlayIcon();
        }
        AppUtils.setAudioActive(context, false);
    }

    /**
     * Stops the player; throws IllegalStateException in a state that can't stop.
     */
    public void stop() {
        handler.removeCallbacks(progressTask);
        if (player != null) {
            player.stop();
        }
        if (controls != null) {
            controls.resetPlayback();
        }
    }

    /**
     * Resets the player to idle and forgets the track.
     */
    public void reset() {
        if (player != null) {
            player.reset();
        }
        url = null;
        mediaTag = -1;
        preparing = false;
    }

    public void setVolume(float left, float right) {
        if (player != null) {
            player.setVolume(left, right);
        }
    }

    public void setMuted(boolean muted) {
        setVolume(muted ? 0 : 1, muted ? 0 : 1);
    }

    /**
     * Stops and frees the track, and returns its controls to their idle look. Nothing is loaded
     * afterwards.
     */
    public void stopAndRelease() {
        handler.removeCallbacks(progressTask);
        if (controls != null) {
            controls.resetPlayback();
            controls = null;
        }
        release();
        url = null;
        mediaTag = -1;
        preparing = false;
        AppUtils.setAudioActive(context, false);
    }

    /**
     * Frees the MediaPlayer; safe to call when there is none.
     */
    public void release() {
        handler.removeCallbacks(progressTask);
        if (player != null) {
            try {
                player.release();
            } catch (IllegalStateException e) {
                // already released
            }
            player = null;
        }
    }

    /**
     * Shows position and length (in seconds) and the progress in thousandths on the controls.
     */
    private void updateProgress() {
        if (player != null && controls != null && !preparing) {
            try {
                long position = player.getCurrentPosition();
                long duration = player.getDuration();
                controls.setCurrentTime(position / 1000);
                controls.setDuration(duration / 1000);
                controls.setProgress(duration > 0 ? AudioUtils.computeProgress(position, duration) : 0);
            } catch (IllegalStateException e) {
                // not playable in this state
            }
        }
    }
}
