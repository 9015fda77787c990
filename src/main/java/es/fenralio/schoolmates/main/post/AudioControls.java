/*
 * Drives one set of player controls found under a root view: a play/pause button, current-time and
 * duration labels, a seek bar and a mute button. Each view is looked up once and may be null, so
 * every method checks before touching it and does nothing when the view is absent. The constructor
 * ends in reset, which shows the play icon, zeroes progress, disables seeking, marks sound off and
 * puts "--:--" in both time labels. audioId is read only by hasAudioId, which is false while it is
 * null.
 */
package es.fenralio.schoolmates.main.post;

import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import es.fenralio.R;
import es.fenralio.schoolmates.audio.AudioUtils;
import es.fenralio.schoolmates.views.SwipeConflictListener;

public final class AudioControls {
    public String audioSource;
    public Long audioId;
    private final View rootView;
    public final ImageButton playPauseButton;
    private final TextView currentTimeText;
    public final SeekBar seekBar;
    private final TextView durationText;
    final ImageButton muteButton;

    public AudioControls(View view, ViewPager viewPager, SwipeRefreshLayout swipeRefreshLayout) {
        this.rootView = view;
        this.playPauseButton = (ImageButton) view.findViewById(R.id.btnPlayPause);
        this.currentTimeText = (TextView) view.findViewById(R.id.txtCurrentTime);
        this.seekBar = (SeekBar) view.findViewById(R.id.seekBar);
        this.durationText = (TextView) view.findViewById(R.id.txtDurationTime);
        this.muteButton = (ImageButton) view.findViewById(R.id.btnMute);
        if (this.seekBar != null) {
            // The bar's maximum is AudioUtils.millisPerSecond, so values given to setProgress are
            // measured against that scale rather than in seconds.
            this.seekBar.setMax(AudioUtils.millisPerSecond);
            this.seekBar.setOnTouchListener(new SwipeConflictListener(viewPager, swipeRefreshLayout));
        }
        // reset must come after every view field is assigned, since it reads all of them.
        reset();
    }

    public final void showPlayIcon() {
        if (this.playPauseButton != null) {
            stopAnimation();
            this.playPauseButton.setImageResource(R.drawable.ic_audio_play_white);
        }
    }

    public final void stopAnimation() {
        if (this.playPauseButton != null) {
            Animation animation = this.playPauseButton.getAnimation();
            if (animation != null && animation.hasStarted()) {
                this.playPauseButton.clearAnimation();
            }
        }
    }

    final void reset() {
        resetPlayback();
        setSoundEnabled(false);
        if (this.durationText != null) {
            this.durationText.setText("--:--");
        }
    }

    /**
     * The long argument is boxed for Long.equals; a null audioId gives false instead of an
     * exception.
     */
    public final boolean hasAudioId(long id) {
        return this.audioId != null && this.audioId.equals(id);
    }

    // The mute button is shown selected while the sound is off.
    public final void setSoundEnabled(boolean z) {
        if (this.muteButton != null) {
            this.muteButton.setSelected(!z);
        }
    }

    public final boolean isSoundEnabled() {
        // Sound counts as off when the mute button is missing as well as when it is selected.
        return !(this.muteButton == null || this.muteButton.isSelected());
    }

    /**
     * Unlike reset, this leaves the mute state and the duration label alone, so the shown length
     * survives a playback reset.
     */
    public final void resetPlayback() {
        showPlayIcon();
        setProgress(0);
        if (this.currentTimeText != null) {
            this.currentTimeText.setText("--:--");
        }
        setSeekEnabled(false);
    }

    public final void setProgress(int i) {
        if (this.seekBar != null) {
            this.seekBar.setProgress(i);
        }
    }

    public final void setVisible(boolean z) {
        if (this.rootView != null) {
            // 0 and 8 are View.VISIBLE and View.GONE, so hiding removes the controls from layout
            // rather than leaving blank space.
            this.rootView.setVisibility(z ? 0 : 8);
        }
    }

    public final void setSeekEnabled(boolean z) {
        if (this.seekBar != null) {
            this.seekBar.setEnabled(z);
        }
    }

    public final void setDuration(long seconds) {
        if (this.durationText != null) {
            this.durationText.setText(formatTime(seconds));
        }
    }

    public final void setCurrentTime(long seconds) {
        if (this.currentTimeText != null) {
            this.currentTimeText.setText(formatTime(seconds));
        }
    }

    // Formats a number of seconds as mm:ss.
    private static String formatTime(long time) {
        CharSequence secondsText;
        // Example: 754 seconds gives 754 % 60 = 34 seconds and (754 / 60) % 60 = 12 minutes,
        // printed as "12:34".
        long secondsPart = time % 60;
        // Single-digit parts get a leading zero, so 7 becomes "07".
        if (secondsPart < 10) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("0");
            stringBuilder.append(secondsPart);
            secondsText = stringBuilder.toString();
        } else {
            secondsText = String.valueOf(secondsPart);
        }
        // Minutes wrap at 60 and hours are dropped: 3725 seconds gives 62 minutes, wrapped to 2,
        // with 5 seconds, shown as "02:05".
        time = (time / 60) % 60;
        String minutesText;
        if (time < 10) {
            StringBuilder minutesBuilder = new StringBuilder();
            minutesBuilder.append("0");
            minutesBuilder.append(time);
            minutesText = minutesBuilder.toString();
        } else {
            minutesText = String.valueOf(time);
        }
        StringBuilder result = new StringBuilder();
        result.append(minutesText);
        result.append(":");
        result.append(secondsText);
        return result.toString();
    }
}
