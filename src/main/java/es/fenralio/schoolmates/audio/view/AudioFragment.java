/*
 * Drives a screen that records, previews or plays one audio file, acting as the view for an
 * AudioPickerDialog that holds the media player and recording. onCreateView finds the widgets,
 * reads the mode and file path from the arguments and lays out the controls for that mode.
 * onResume then creates the dialog once, and every button click is forwarded to it. The AudioView
 * methods switch icons, time labels and control visibility, and playState tracks which icon the
 * record button shows. onPause and onDetach halt recording and playback and turn keep-screen-on
 * off, while the banner ads are loaded, bound and paused alongside.
 */
package es.fenralio.schoolmates.audio.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import es.fenralio.R;
import es.fenralio.schoolmates.AppUtils;
import es.fenralio.schoolmates.ads.AdsManager;
import es.fenralio.schoolmates.audio.AudioUtils;
import es.fenralio.schoolmates.audio.controller.AudioPickerDialog;
import es.fenralio.schoolmates.audio.view.contract.AudioView;
import es.fenralio.schoolmates.base.BaseFragment;
import es.fenralio.schoolmates.utils.AdsListAdapter;

public class AudioFragment extends BaseFragment implements View.OnClickListener,
        AudioView {

    /**
     * Argument key for the screen mode: 0 records, 1 previews and 2 plays; when the key is absent,
     * onCreateView falls back to 2.
     */
    public static String KEY_TYPE = "KEY_TYPE";

    private View adsTop, adsBottom;

    private ImageButton recordButton;
    private TextView durationTime;
    private TextView currentTime;
    private TextView timeDisplay;
    private SeekBar seekBar;
    private View doneButton;
    private View returnButton;
    private View deleteButton;
    private TextView titleView;

    /**
     * Created in onResume and kept across pauses; while it is null, clicks are ignored and
     * onPause, onDetach and stopPlayback do nothing.
     */
    private AudioPickerDialog player;

    /**
     * Last state passed to applyPlayState and returned by getState; it starts at RECORD before any
     * mode is applied.
     */
    private int playState = PlayState.RECORD;

    private String filePath;

    /**
     * Set by markCompleted and never cleared within this class.
     */
    private boolean completed = false;

    /**
     * Mode applied by setMode and handed to the dialog; overwritten from the arguments in
     * onCreateView.
     */
    private int mode = 2;

    /**
     * Int constants for the record button's icon state; with a protected constructor on a final
     * class, only code in the same package can construct it.
     */
    public static final class PlayState {

        protected PlayState() {
        }

        public static final int RECORD = 1;

        public static final int STOP = 2;

        public static final int PLAY = 3;

        public static final int PAUSE = 4;

    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstance) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_audio, container,
                false);

        // Both banner containers start hidden before loadBanners is given them with this screen's
        // ad unit; they are bound again on each resume.
        adsTop = rootView.findViewById(R.id.adsTop);
        adsBottom = rootView.findViewById(R.id.adsBottom);

        adsTop.setVisibility(View.GONE);
        adsBottom.setVisibility(View.GONE);

        AdsManager.loadBanners(getActivity(), adsTop, adsBottom, R.string.adUnit_audio);

        returnButton = (View) rootView.findViewById(R.id.btnReturn);
        deleteButton = (View) rootView.findViewById(R.id.btnDelete);
        doneButton = (View) rootView.findViewById(R.id.btnDone);
        recordButton = (ImageButton) rootView.findViewById(R.id.btnRecord);
        timeDisplay = (TextView) rootView.findViewById(R.id.txtTimeDisplay);
        currentTime = (TextView) rootView.findViewById(R.id.txtCurrentTime);
        durationTime = (TextView) rootView.findViewById(R.id.txtDurationTime);
        titleView = (TextView) rootView.findViewById(R.id.txtTitle);
        seekBar = (SeekBar) rootView.findViewById(R.id.seekBar);
        // setProgress passes values straight to the bar, so they are read against this maximum;
        // progress and secondary progress both start at zero.
        seekBar.setMax(AudioUtils.millisPerSecond);
        setProgress(0);
        resetSecondaryProgress();

        // Without KEY_TYPE the screen plays; the path under KEY_FILE_PATH may be null, and both
        // are handed to the dialog in onResume.
        mode = getArguments().getInt(KEY_TYPE,
                2);

        filePath = getArguments().getString("KEY_FILE_PATH");

        // Runs after every widget is found, so areViewsReady passes and the first layout matches
        // the mode.
        setMode(mode);

        // Listeners are attached only when every widget exists; if any is missing, none of the
        // buttons reacts.
        if (areViewsReady()) {
            returnButton.setOnClickListener(this);
            deleteButton.setOnClickListener(this);
            doneButton.setOnClickListener(this);
            recordButton.setOnClickListener(this);
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Created once per fragment instance, after the views exist; this fragment is passed in
        // two argument positions together with the file path and mode.
        if (player == null) {
            player = new AudioPickerDialog(getActivity(), this, filePath, this,
                    mode);
        }

        AdsListAdapter.bindAds(getActivity(), adsTop, null, AdsManager.TOP_AD_ID);
        AdsListAdapter.bindAds(getActivity(), adsBottom, null, AdsManager.BOTTOM_AD_ID);
    }

    private void setTitle(String title) {
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Lays out the controls for mode 0 (record: delete hidden, done shown but disabled, only the
     * clock visible), 1 (preview: delete shown, done hidden, seek bar and times visible) or 2
     * (play: like preview but without delete). Any other value changes nothing, and nothing
     * happens until all views exist.
     */
    @Override
    public final void setMode(int mode) {
        if (areViewsReady()) {
            switch (mode) {
                case 0: // record
                    deleteButton.setVisibility(View.GONE);
                    recordButton.setVisibility(View.VISIBLE);
                    doneButton.setVisibility(View.VISIBLE);
                    doneButton.setEnabled(false);
                    timeDisplay.setVisibility(View.VISIBLE);
                    currentTime.setVisibility(View.INVISIBLE);
                    this.durationTime.setVisibility(View.INVISIBLE);
                    this.setTitle(getString(R.string.audio_sound_record));
                    this.seekBar.setVisibility(View.INVISIBLE);

                    // Recording starts from a zeroed clock with the record icon.
                    applyPlayState(PlayState.RECORD);
                    setDisplayTime(0);

                    break;
                case 1: // preview
                    deleteButton.setVisibility(View.VISIBLE);
                    doneButton.setVisibility(View.GONE);
                    recordButton.setVisibility(View.VISIBLE);
                    timeDisplay.setVisibility(View.VISIBLE);
                    currentTime.setVisibility(View.VISIBLE);
                    this.durationTime.setVisibility(View.VISIBLE);
                    seekBar.setVisibility(View.VISIBLE);
                    this.setTitle(getString(R.string.audio_preview_audio));

                    applyPlayState(PlayState.PLAY);

                    break;

                case 2: // play
                    deleteButton.setVisibility(View.GONE);
                    doneButton.setVisibility(View.GONE);
                    recordButton.setVisibility(View.VISIBLE);
                    timeDisplay.setVisibility(View.VISIBLE);
                    currentTime.setVisibility(View.VISIBLE);
                    this.durationTime.setVisibility(View.VISIBLE);
                    seekBar.setVisibility(View.VISIBLE);
                    this.setTitle(getString(R.string.audio_play_audio));

                    applyPlayState(PlayState.PLAY);
                    break;
            }
        }
    }

    /**
     * Enables delete and done and shows the play icon; visibility is left as it is.
     */
    @Override
    public final void onPlay() {
        if (areViewsReady()) {
            deleteButton.setEnabled(true);
            doneButton.setEnabled(true);
            applyPlayState(PlayState.PLAY);
        }
    }

    /**
     * Disables delete and done and shows the pause icon; visibility is left as it is.
     */
    @Override
    public final void disableControls() {
        if (areViewsReady()) {
            deleteButton.setEnabled(false);
            doneButton.setEnabled(false);
            applyPlayState(PlayState.PAUSE);
        }
    }

    /**
     * Returns to a pre-recording layout: the clock reads 00:00:00, the times, seek bar and delete
     * button are hidden, done is disabled and the icon shows stop.
     */
    @Override
    public final void reset() {
        if (areViewsReady()) {
            resetSecondaryProgress();

            setDisplayTime(0);
            currentTime.setVisibility(View.INVISIBLE);
            durationTime.setVisibility(View.INVISIBLE);
            deleteButton.setVisibility(View.GONE);
            doneButton.setEnabled(false);
            seekBar.setVisibility(View.INVISIBLE);

            applyPlayState(PlayState.STOP);
        }
    }

    /**
     * Prepares the screen for a loaded clip: progress and current time go to zero, the duration
     * label is filled from duration, and the delete button, time labels and seek bar become
     * visible with done enabled.
     */
    @Override
    public final void onPrepared(int duration) {
        if (areViewsReady()) {
            setProgress(0);
            setCurrentTime(0);
            setDuration(duration);
            deleteButton.setVisibility(View.VISIBLE);
            currentTime.setVisibility(View.VISIBLE);
            this.durationTime.setVisibility(View.VISIBLE);
            this.doneButton.setEnabled(true);
            this.seekBar.setVisibility(View.VISIBLE);

            applyPlayState(PlayState.PLAY);
        }
    }

    @Override
    public final void setProgress(int ms) {
        if (seekBar != null) {
            seekBar.setProgress(ms);
        }
    }

    @Override
    public final void resetSecondaryProgress() {
        if (seekBar != null) {
            seekBar.setSecondaryProgress(0);
        }
    }

    /**
     * The value goes through formatTime, which treats it as whole seconds; for example, 125 shows
     * as 02:05.
     */
    @Override
    public final void setDuration(long ms) {
        if (durationTime != null) {
            durationTime.setText(formatTime(ms));
        }
    }

    @Override
    public final void setCurrentTime(long ms) {
        if (currentTime != null) {
            currentTime.setText(formatTime(ms));
        }
    }

    /**
     * Uses formatClock, which treats the value as milliseconds.
     */
    @Override
    public final void setDisplayTime(long ms) {
        if (timeDisplay != null) {
            timeDisplay.setText(formatClock(ms));
        }
    }

    // Formats milliseconds as mm:ss:cc
    private static String formatClock(long milli) {
        // Fields are built right to left by inserting at index 0. For 83450, hundredths (8345 %
        // 100) give :45, seconds (83 % 60) give :23:45 and minutes (1 % 60) give 01:23:45. Minutes
        // wrap at 60, so hours are dropped: 3600000 shows as 00:00:00.
        StringBuilder builder = new StringBuilder();

        long time = (milli / 10) % 100;
        if (time < 10) {
            String timeStr = "0" + time;
            builder.insert(0, ":" + timeStr);
        } else {
            builder.insert(0, ":" + time);
        }

        time = (milli / 1000) % 60;
        if (time < 10) {
            String timeStr = "0" + time;
            builder.insert(0, ":" + timeStr);
        } else {
            builder.insert(0, ":" + time);
        }

        time = (milli / (60 * 1000)) % 60;
        if (time < 10) {
            String timeStr = "0" + time;
            builder.insert(0, timeStr);
        } else {
            builder.insert(0, String.valueOf(time));
        }

        return builder.toString();
    }

    // Formats seconds as mm:ss
    private static String formatTime(long seconds) {
        // Built right to left as in formatClock. For 3725, seconds 3725 % 60 = 5 give :05 and
        // minutes 62 % 60 = 2 give 02:05, so hours are dropped.
        StringBuilder builder = new StringBuilder();

        long time = seconds % 60;
        if (time < 10) {
            String timeStr = "0" + time;
            builder.insert(0, ":" + timeStr);
        } else {
            builder.insert(0, ":" + time);
        }

        time = (seconds / 60) % 60;
        if (time < 10) {
            String timeStr = "0" + time;
            builder.insert(0, timeStr);
        } else {
            builder.insert(0, String.valueOf(time));
        }

        return builder.toString();
    }

    @Override
    public final void setSeekListener(SeekBar.OnSeekBarChangeListener listener) {
        if (seekBar != null) {
            seekBar.setOnSeekBarChangeListener(listener);
        }
    }

    /**
     * Reports the icon state last applied, not a state read from the player.
     */
    @Override
    public final int getState() {
        return playState;
    }

    /**
     * Each registered button routes here, and the dialog decides what the click means from the
     * view passed in.
     */
    @Override
    public void onClick(View v) {
        if (player != null) {
            player.onClick(v);
        }
    }

    /**
     * Clears the dialog's view field, stops and then releases its media player, and turns
     * keep-screen-on off before detaching; the dialog itself stays referenced in player.
     */
    @Override
    public void onDetach() {
        if (player != null) {
            player.view = null;
            if (player.player != null) {
                player.player.stop();
                player.player.release();
            }
            AppUtils.setKeepScreenOn(player.activity, false);
        }

        super.onDetach();
    }

    /**
     * Stops any recording, pauses playback only if audio is playing, and turns keep-screen-on off
     * before pausing the ads and the superclass.
     */
    @Override
    public void onPause() {
        if (player != null) {
            player.stopRecording();
            if (player.player != null && player.player.isPlaying()) {
                player.pausePlayback();
            }
            AppUtils.setKeepScreenOn(player.activity, false);
        }

        AdsListAdapter.pauseAds(adsTop);
        AdsListAdapter.pauseAds(adsBottom);
        super.onPause();
    }

    /**
     * True only once all nine widgets have been found; the layout-changing methods check this
     * first.
     */
    private boolean areViewsReady() {
        return doneButton != null && deleteButton != null
                && recordButton != null && returnButton != null
                && currentTime != null && durationTime != null
                && timeDisplay != null && titleView != null && seekBar != null;
    }

    /**
     * Stores the state for getState and swaps the record button icon; an unknown value is stored
     * but leaves the icon unchanged, and recordButton must already be set.
     */
    private void applyPlayState(int state) {
        this.playState = state;
        switch (state) {
            case PlayState.RECORD:
                recordButton.setImageResource(R.drawable.ic_audio_record_state);
                break;

            case PlayState.STOP:
                recordButton.setImageResource(R.drawable.ic_audio_stop_state);
                break;

            case PlayState.PLAY:
                recordButton.setImageResource(R.drawable.ic_audio_play_state);
                break;

            case PlayState.PAUSE:
                recordButton.setImageResource(R.drawable.ic_audio_pause_state);
                break;
        }
    }

    /**
     * Hands over to the dialog's back handling; this does nothing before onResume has created the
     * dialog.
     */
    @Override
    public final void stopPlayback() {
        if (player != null) {
            player.handleBack();
        }
    }

    @Override
    public final void markCompleted() {
        completed = true;
    }

    @Override
    public final boolean isCompleted() {
        return completed;
    }
}
