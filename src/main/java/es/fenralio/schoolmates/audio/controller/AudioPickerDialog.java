/*
 * Runs a record-then-play audio screen: a MediaRecorder writes a fresh file, a MediaPlayer plays
 * it back with a seek bar, and save, delete and cancel go to an AudioActionListener. onClick
 * dispatches the view's buttons. btnRecord starts recording when state is 0 and the view is in
 * RECORD or STOP, stops it when state is 1, and toggles playback in PLAY or PAUSE. While
 * recording, a background thread runs recordTimer, which posts messages to ProgressHandler on the
 * UI thread to refresh the elapsed time from startTime. stopRecording ends that loop by resetting
 * state and then prepares the player on the recorded file. During playback, progressTask reposts
 * itself on handler to push duration, position and progress into the view until pausePlayback or a
 * seek touch removes it.
 */
package es.fenralio.schoolmates.audio.controller;

import android.app.Activity;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.SeekBar;

import es.fenralio.R;
import es.fenralio.schoolmates.AppUtils;
import es.fenralio.schoolmates.DialogUtils;
import es.fenralio.schoolmates.audio.AudioUtils;
import es.fenralio.schoolmates.audio.callback.AudioActionListener;
import es.fenralio.schoolmates.audio.view.AudioFragment;
import es.fenralio.schoolmates.audio.view.contract.AudioView;
import es.fenralio.schoolmates.base.DialogHost;
import es.fenralio.schoolmates.base.PermissionActivity;
import es.fenralio.schoolmates.main.comment.view.SubCommentActivity;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

public final class AudioPickerDialog implements
        MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener,
        MediaRecorder.OnInfoListener, SeekBar.OnSeekBarChangeListener,
        AudioController {

    public final Activity activity;
    /**
     * Null until the first preparePlayer call; the button and seek handlers check it before each
     * use.
     */
    public MediaPlayer player;
    public AudioActionListener callback;
    /**
     * Set by stopRecording just before it prepares the recorded file, and cleared by onPrepared,
     * by onError, or when that prepare fails. While it is true, onPrepared and onError report on
     * the recording instead of on playback.
     */
    boolean recording = false;
    private DialogHost dialogHelper;
    private MediaRecorder recorder;
    /**
     * With 0, Back and Delete both ask before discarding. With 1, Delete asks before reporting
     * onAudioDeleted. With any other value, Back finishes at once and Delete does nothing.
     */
    private int mode;
    // 1 while the recorder is running, 0 otherwise
    private int state = 0;
    public AudioView view;
    /**
     * The no-argument Handler binds to the constructing thread's Looper, so progressTask runs on
     * that thread.
     */
    private Handler handler = new Handler();
    /**
     * Thread running recordTimer. stopRecording interrupts it only to cut a sleep short; the loop
     * exits because state is already 0.
     */
    private Thread recordThread;
    /**
     * Set by the timer thread on its first tick, not when the recorder starts. ProgressHandler and
     * stopRecording subtract it from the current time.
     */
    private long startTime = 0;
    /**
     * Time of stop minus 10 ms; used only in stopRecording to compute the interim display time.
     */
    private long stopTime = 0;
    /**
     * Starts as the constructor path and is replaced by a fresh path each time recording starts.
     * It is the path Done saves, Delete removes and the player loads.
     */
    private String filePath;
    // Ticks every 10 ms while recording so the elapsed time gets refreshed on the UI thread
    private Runnable recordTimer = new Runnable() {
        private boolean started = false;

        @Override
        public final void run() {
            // The same Runnable instance serves every recording thread, so the flag is reset per
            // run and each recording sets its own startTime.
            started = false;
            while (state == 1) {
                try {
                    Thread.sleep(10);
                    if (!started) {
                        started = true;
                        // startTime lands 100 ms after the first tick. For roughly the first 100
                        // ms the elapsed time is negative, and ProgressHandler clamps it to 0.
                        startTime = System.currentTimeMillis() + 100;
                    }
                    if (uiHandler != null) {
                        // The what value 1 is never inspected; each message triggers one refresh
                        // of the elapsed time.
                        uiHandler.sendEmptyMessage(1);
                    } else return;
                } catch (InterruptedException e) {
                    // An interrupt from stopRecording lands here. The loop then rechecks state and
                    // ends, since it is already 0.
                    e.printStackTrace();
                }
            }
        }
    };
    /**
     * Created on the constructing thread, so the timer thread only enqueues messages and all view
     * updates run there.
     */
    private ProgressHandler uiHandler = new ProgressHandler(this);
    /**
     * Repeats every 10 ms for as long as player, view and handler are non-null, so it stops only
     * through removeCallbacks in pausePlayback or the seek handlers.
     */
    private Runnable progressTask = new Runnable() {
        @Override
        public final void run() {
            if (player != null && view != null && handler != null) {
                // getDuration or getCurrentPosition can throw IllegalStateException when the
                // player is not in a usable state; that tick is skipped and the loop still
                // reposts.
                try {
                    long max = player.getDuration();
                    long progress = player.getCurrentPosition();
                    // Duration and current time go to the view in whole seconds, the display time
                    // in ms capped by limitDuration. For example, a position of 7500 ms gives
                    // current time 7 and display 7500.
                    view.setDuration(max / 1000);
                    view.setCurrentTime(progress / 1000);
                    view.setDisplayTime(limitDuration(progress));
                    view.setProgress(AudioUtils.computeProgress(progress, max));
                } catch (IllegalStateException ignored) {
                }
                handler.postDelayed(this, 10);
            }
        }
    };

    /**
     * Takes the callback from the activity itself, or from a SubCommentActivity's presenter.
     * Otherwise callback stays null and save, delete and cancel go unreported. A non-empty path is
     * prepared at once for playback.
     */
    public AudioPickerDialog(Activity act, AudioView view, String path, DialogHost dialogHelper, int mode) {
        activity = act;
        this.dialogHelper = dialogHelper;
        this.mode = mode;
        if (activity != null) {
            if (activity instanceof AudioActionListener) {
                callback = (AudioActionListener) activity;
            } else if (activity instanceof SubCommentActivity) {
                SubCommentActivity subCommentActivity = (SubCommentActivity) activity;
                callback = subCommentActivity.presenter != null
                        && subCommentActivity.presenter instanceof AudioActionListener
                        ? (AudioActionListener) subCommentActivity.presenter : null;
            }
        }
        this.view = view;
        // Registers the seek listener up front so a player prepared below can be scrubbed right
        // away.
        attachView();
        filePath = path;
        if (filePath != null && !filePath.isEmpty())
            preparePlayer(filePath);
    }

    /**
     * Hides the keyboard, then adds a new AudioFragment to R.id.fragment_container on the back
     * stack. The mode goes under AudioFragment.KEY_TYPE and the path under the literal key
     * "KEY_FILE_PATH", so the fragment must read those same keys.
     */
    public static void showRecorderFragment(
            final Activity activity, FragmentManager supportFragmentManager,
            final int mode, final String path) {
        AppUtils.hideKeyboard(activity);
        FragmentTransaction t = supportFragmentManager.beginTransaction();
        final AudioFragment dialogFragment = new AudioFragment();
        final Bundle bundle = new Bundle();
        bundle.putInt(AudioFragment.KEY_TYPE, mode);
        bundle.putString("KEY_FILE_PATH", path);
        dialogFragment.setArguments(bundle);
        t.add(R.id.fragment_container, dialogFragment, dialogFragment.getClass().getName());
        t.addToBackStack(null);
        t.commit();
    }

    /**
     * Also called after a failed recorder start and from onPrepared, because btnRecord clears the
     * seek listener while the recorder runs.
     */
    private void attachView() {
        if (view != null) {
            view.setSeekListener(this);
        }
    }

    /**
     * Outside a recording (state not 1) it only clears keep-screen-on. Otherwise, resetting state
     * first ends the timer loop. For example, startTime 1000 and a stop at 5010 give stopTime 5000
     * and an interim display of 4000 ms. That display is then replaced by the player's duration,
     * or, on a stop error or failed prepare, by a permission warning and view mode 0.
     */
    public final void stopRecording() {
        if (state == 1) {
            state = 0;
            stopTime = System.currentTimeMillis() - 10;
            boolean error = false;
            if (recorder != null) {
                try {
                    // MediaRecorder.stop throws a RuntimeException when no valid data was
                    // captured, for instance on a stop right after start. It is counted as an
                    // error, and the finally block still releases the recorder.
                    recorder.stop();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    error = true;
                } finally {
                    recorder.release();
                }
            }
            // The interrupt only wakes a sleeping timer thread; with state already 0 its loop
            // exits.
            if (recordThread != null) {
                recordThread.interrupt();
            }
            if (view != null) {
                long duration = stopTime - startTime;
                duration = duration >= 0 ? duration : 0;
                view.setDisplayTime(limitDuration(duration));
                // Set before preparePlayer so that onPrepared and onError treat the player's
                // callbacks as the result of this recording.
                recording = true;
                // A false return from preparePlayer (no activity, or an IOException) takes the
                // same failure branch as a stop error and clears recording again.
                if (!error && (preparePlayer(filePath) && player != null)) {
                    int totalTime = player.getDuration();
                    if (view != null) {
                        view.setDisplayTime((long) totalTime);
                    }
                } else {
                    recording = false;
                    if (view != null) {
                        view.onPrepared(0);
                    }
                    AppUtils.showToast(activity, R.string.warn_grant_permission_audio);
                    if (view != null) {
                        view.setMode(0);
                    }
                }
            }
        }
        // Runs on every call, whether or not a recording was active.
        AppUtils.setKeepScreenOn(activity, false);
    }

    /**
     * Releases any previous MediaPlayer, then creates a new one for the path and prepares it
     * synchronously. Returns false when there is no activity or on IOException; other exceptions
     * from setDataSource or prepare propagate.
     */
    private boolean preparePlayer(final String path) {
        if (view != null)
            view.resetSecondaryProgress();
        final Uri uri = Uri.parse(path);
        if (player != null) player.release();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnBufferingUpdateListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnPreparedListener(this);
        try {
            if (activity != null) {
                player.setDataSource(activity.getApplicationContext(), uri);
                player.prepare();
            } else return false;
        } catch (IOException ex) {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Whether or not the player was playing, it switches the view back to its play control,
     * removes pending progressTask runs and clears keep-screen-on. onCompletion ends playback
     * through it too.
     */
    public final void pausePlayback() {
        if (player != null && player.isPlaying()) {
            player.pause();
        }
        if (view != null) {
            view.onPlay();
        }
        if (handler != null && progressTask != null) {
            handler.removeCallbacks(progressTask);
        }
        AppUtils.setKeepScreenOn(activity, false);
    }

    /**
     * In mode 0 with the view in PLAY, PAUSE or STOP, Back only shows a confirm dialog whose
     * listener, RecordCancelListener, calls finishRecording. In any other state or mode it
     * finishes at once.
     */
    public final void handleBack() {
        boolean needFinish = false;
        if (mode == 0) {
            int playState = view.getState();
            switch (playState) {
                case AudioFragment.PlayState.PLAY:
                case AudioFragment.PlayState.PAUSE:
                case AudioFragment.PlayState.STOP:
                    if (activity != null) {
                        DialogUtils.createConfirmDialog(activity, true,
                                activity.getString(R.string.audio_cancel_recording) + "?",
                                new RecordCancelListener(this)).show();
                    }
                    break;
                default:
                    needFinish = true;
                    break;
            }
        } else {
            needFinish = true;
        }
        if (needFinish) {
            finishRecording();
        }
    }

    /**
     * Calls view.markCompleted before stopping, and onPrepared skips its success toast when
     * view.isCompleted() is true. Then it stops any running recording and reports
     * onRecordingCancelled. Package-private so RecordCancelListener can reach it.
     */
    final void finishRecording() {
        if (view != null)
            view.markCompleted();
        stopRecording();
        if (callback != null) {
            callback.onRecordingCancelled();
        }
    }

    /**
     * Dispatches by button id. Done marks the view completed and reports onAudioSaved for a
     * non-empty path. Return runs handleBack. Delete confirms according to mode. Record starts,
     * stops or toggles according to the view's play state. Other ids do nothing.
     */
    @Override
    public final void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnDone:
                if (this.view != null) {
                    this.view.markCompleted();
                }
                if (callback != null && filePath != null && !filePath.isEmpty()) {
                    callback.onAudioSaved(filePath);
                }
                break;
            case R.id.btnReturn:
                handleBack();
                break;
            case R.id.btnDelete:
                switch (mode) {
                    // Confirming the discard only puts the view back in mode 0; no callback is
                    // made and the file at filePath is left as is.
                    case 0:
                        if (dialogHelper != null && activity != null) {
                            dialogHelper.showDialog(DialogUtils.createConfirmDialog(activity,
                                    true, activity.getString(R.string.audio_discard_record) + "?",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (AudioPickerDialog.this.view != null) {
                                                AudioPickerDialog.this.view.setMode(0);
                                            }
                                        }
                                    }));
                        }
                        break;
                    // Confirming the removal reports onAudioDeleted. Without a callback or a
                    // non-empty path, a toast says the audio can't be deleted.
                    case 1:
                        if (dialogHelper != null && activity != null) {
                            dialogHelper.showDialog(DialogUtils.createConfirmDialog(activity,
                                    true, activity.getString(R.string.audio_remove_audio) + "?",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (callback != null && filePath != null
                                                    && !filePath.isEmpty()) {
                                                callback.onAudioDeleted(filePath);
                                            } else {
                                                AppUtils.showToast(activity, R.string.audio_unable_delete);
                                            }
                                        }
                                    }));
                        }
                        break;
                }
                break;
            case R.id.btnRecord:
                if (this.view != null) {
                    int playState = this.view.getState();
                    switch (playState) {
                        case AudioFragment.PlayState.RECORD:
                        case AudioFragment.PlayState.STOP:
                            // With state 0 no recorder runs, so the tap starts one; with state 1
                            // the same button goes to stopRecording.
                            if (state == 0) {
                                // When the permission check returns false, the tap does nothing
                                // more.
                                if (PermissionActivity.ensurePermissionsFor(activity, 2000)) {
                                    // Each recording gets a fresh path, so after this line
                                    // filePath no longer refers to any earlier audio.
                                    filePath = AudioUtils.createAudioFilePath();
                                    File f = new File(filePath);
                                    if (!f.exists()) {
                                        try {
                                            f.createNewFile();
                                        } catch (IOException ex) {
                                            ex.printStackTrace();
                                            AppUtils.showToast(activity, R.string.audio_cannot_access_file);
                                            // Leaves the play-state switch with state still 0 and
                                            // no recorder created.
                                            break;
                                        }
                                    }
                                    // Removes the seek listener so seek-bar moves don't reach this
                                    // object while recording. attachView restores it after a
                                    // failed start or in onPrepared once the recorded file is
                                    // prepared.
                                    if (this.view != null)
                                        this.view.setSeekListener(null);
                                    recorder = new MediaRecorder();
                                    recorder.setOutputFile(filePath);
                                    recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                                    recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                                    recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                                    // 44.1 kHz AAC at 64 kbps in an MPEG-4 container. The max
                                    // duration is in ms, so a maxDuration of 360 gives 360000.
                                    // Reaching it fires onInfo, which stops the recording.
                                    recorder.setAudioSamplingRate(44100);
                                    recorder.setAudioEncodingBitRate(64000);
                                    recorder.setMaxDuration(AudioUtils.maxDuration * 1000);
                                    recorder.setOnInfoListener(this);
                                    // Set before prepare and start so the timer loop runs. A
                                    // failure there releases the recorder, resets the state and
                                    // leaves the inner switch.
                                    state = 1;
                                    try {
                                        recorder.prepare();
                                        recorder.start();
                                    } catch (IOException | RuntimeException e) {
                                        e.printStackTrace();
                                        recorder.release();
                                        state = 0;
                                        attachView();
                                        AppUtils.showToast(activity, R.string.warn_grant_permission_audio);
                                        break;
                                    }
                                    // Started only after recorder.start succeeded, so the timer
                                    // loop and startTime exist only for a running recorder.
                                    recordThread = new Thread(recordTimer);
                                    recordThread.start();
                                    if (this.view != null) {
                                        this.view.reset();
                                    }
                                    // Cleared again by stopRecording and pausePlayback.
                                    AppUtils.setKeepScreenOn(activity, true);
                                }
                            } else {
                                stopRecording();
                            }
                            break;
                        case AudioFragment.PlayState.PLAY:
                        case AudioFragment.PlayState.PAUSE:
                            // Without a player, the tap only prepares filePath; playback starts on
                            // the next tap.
                            if (player == null) {
                                preparePlayer(filePath);
                            } else {
                                if (player.isPlaying()) {
                                    pausePlayback();
                                } else {
                                    // Reattaches the seek listener, which a previous recording may
                                    // have cleared, before starting and scheduling the progress
                                    // loop.
                                    if (this.view != null && player != null && !player.isPlaying()) {
                                        attachView();
                                        this.view.disableControls();
                                        player.start();
                                        scheduleProgress();
                                    }

                                    AppUtils.setKeepScreenOn(activity, true);
                                }
                            }
                        default:
                            break;
                    }
                }
            default:
                break;
        }
    }

    @Override
    public final void onInfo(MediaRecorder mr, int what, int extra) {
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
            stopRecording();
        }
    }

    // - MEDIA PLAYER OVERRIDES ---------------------------------------------------------------------------------------
    @Override
    public final void onBufferingUpdate(MediaPlayer mp, int percent) {
    }

    @Override
    public final void onCompletion(MediaPlayer mp) {
        if (player != null && view != null) {
            int totalTime = player.getDuration();
            final long totalDisplayTime = limitDuration(totalTime);
            view.setDisplayTime(totalDisplayTime);
        }
        pausePlayback();
    }

    @Override
    public final boolean onError(MediaPlayer mp, int what, int extra) {
        if (recording) {
            recording = false;
            if (view != null) {
                view.onPrepared(0);
            }
            AppUtils.showToast(activity, R.string.error_record_fail);
            return true;
        }
        return true;
    }

    @Override
    public final void onPrepared(MediaPlayer mp) {
        if (this.view != null && player != null) {
            if (recording) {
                int totalTime = player.getDuration();
                int totalTimeSeconds = totalTime / 1000;
                view.onPrepared(totalTimeSeconds);
                attachView();
                if (!view.isCompleted())
                    AppUtils.showToast(activity, R.string.error_record_success);
            } else {
                long totalTime = player.getDuration();
                long totalTimeSeconds = totalTime / 1000;
                long currentPos = player.getCurrentPosition();
                view.setDuration(totalTimeSeconds);
                view.setCurrentTime(currentPos / 1000);
            }
        }
        if (recording) {
            recording = false;
        }
    }

    // - SEEK BAR OVERRIDES -------------------------------------------------------------------------------------------
    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (player != null && view != null) {
            int totalTime = player.getDuration();
            int currentSeekTime = AudioUtils.computeProgress(
                    seekBar.getProgress(), totalTime);
            view.setCurrentTime((long) (currentSeekTime / 1000));
            final long totalDisplayTime = limitDuration(currentSeekTime);
            view.setDisplayTime(totalDisplayTime);
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
        if (handler != null && progressTask != null) {
            handler.removeCallbacks(progressTask);
        }
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        if (handler != null && progressTask != null && player != null) {
            handler.removeCallbacks(progressTask);
            final int totalDuration = player.getDuration();
            final int currentPosition = AudioUtils.computeProgress(
                    seekBar.getProgress(), totalDuration);
            player.seekTo(currentPosition);
            if (player.isPlaying()) {
                scheduleProgress();
            }
        }
    }

    /**
     * The first run comes after 10 ms, and progressTask keeps reposting itself from there.
     */
    private void scheduleProgress() {
        if (handler != null && progressTask != null) {
            handler.postDelayed(progressTask, 10);
        }
    }

    /**
     * Caps at AudioUtils.maxDuration seconds in ms. With maxDuration 360, 375000 becomes 360000
     * and 30000 stays.
     */
    @Override
    public final long limitDuration(long duration) {
        return duration > (AudioUtils.maxDuration * 1000) ? (AudioUtils.maxDuration * 1000) : duration;
    }

    @Override
    public final AudioView getView() {
        return view;
    }

    @Override
    public final int getState() {
        return state;
    }

    /**
     * Zero until the timer thread's first tick of the first recording.
     */
    @Override
    public final long getStartTime() {
        return startTime;
    }

    /**
     * Handles the timer thread's messages on the thread that created it. It holds the controller
     * only through a WeakReference, so once the controller is collected, messages are dropped.
     * Each message sets the display to now minus startTime, clamped to 0 and capped; for example,
     * 2500 ms after startTime it shows 2500.
     */
    static final class ProgressHandler extends Handler {
        WeakReference<AudioController> controllerRef;

        ProgressHandler(AudioController recorderView) {
            super();
            controllerRef = new WeakReference<>(recorderView);
        }

        @Override
        public final void handleMessage(Message msg) {
            AudioController controller = controllerRef.get();
            if (controller != null) {
                final AudioView view = controller.getView();
                if (view != null) {
                    final int state = controller.getState();
                    // state is reread for each message, so ticks still queued when stopRecording
                    // resets it are ignored and cannot overwrite the final time.
                    if (state == 1) {
                        long duration = System.currentTimeMillis() - controller.getStartTime();
                        duration = duration >= 0 ? duration : 0;
                        view.setDisplayTime(controller.limitDuration(duration));
                    }
                }
            }
        }
    }
}
