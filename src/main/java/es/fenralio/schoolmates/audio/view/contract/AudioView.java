/*
 * Callbacks for updating an audio screen: play-state icons, layout by mode, seek bar progress,
 * time labels and a completion flag. AudioFragment implements them.
 */
package es.fenralio.schoolmates.audio.view.contract;

import android.widget.SeekBar;

public interface AudioView {

    void stopPlayback();

    void onPlay();

    void reset();

    void disableControls();

    void onPrepared(int duration);

    void setProgress(int ms);

    void resetSecondaryProgress();

    void setDuration(long ms);

    void setCurrentTime(long ms);

    void setDisplayTime(long ms);

    void setSeekListener(SeekBar.OnSeekBarChangeListener listener);

    int getState();

    void setMode(int mode);

    void markCompleted();

    boolean isCompleted();

}
