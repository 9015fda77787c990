/*
 * A MediaPlayer subclass that listens to its own player events and to a seek bar, and keeps an int
 * state in which every change goes through setState. setState redraws the active controller's
 * widgets and starts or stops a 500 ms progress timer. openSource registers the listeners and
 * calls prepareAsync; onPrepared then moves to PREPARED, which calls start() unless a stop was
 * asked for while preparing. Failures are routed to onError with local codes, and the ERROR state
 * leads through stop() into release(). switchToFullscreen makes the fullscreen controller the
 * active one and moves seek-bar listening to it.
 */
package es.fenralio.schoolmates.video;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.SurfaceView;
import android.view.View;
import android.widget.SeekBar;

import es.fenralio.R;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * MediaPlayer that drives an inline and a fullscreen video controller.
 *
 */
final public class VideoPlayer extends MediaPlayer implements
		MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnVideoSizeChangedListener,
		SeekBar.OnSeekBarChangeListener
{
	
	/** The inline controller. */
	final VideoController inlineController;
	
	/** The fullscreen controller. */
	final VideoController fullscreenController;
	
	/** The active controller. */
	VideoController activeController;
	
	/** The progress timer. */
	private Timer progressTimer;
	
	/** The hide timer. */
	private Timer hideTimer;
	
	/** The controls timeout ms. */
	private final int controlsTimeoutMs = 3000;
	
	/** The buffered percent. */
	private int bufferedPercent;
	
	/** The surface. */
	private SurfaceView surface;
	
	/** The io error code. */
	private int ioErrorCode = 6001;
	
	/** The state. */
	int state = PlaybackState.IDLE;
	
	/** The seeking. */
	boolean seeking = false;
	
	/** The stop pending. */
	private boolean stopPending = false;
	
	/**
	 * Instantiates a new video player.
	 *
	 * @param inlineController the inline controller
	 * @param fullscreenController the fullscreen controller
	 */
	public VideoPlayer(final VideoController inlineController,
			final VideoController fullscreenController)
	{
		// init controllers
		this.inlineController = inlineController;
		this.fullscreenController = fullscreenController;
		// init state
		this.surface = inlineController.surfaceView;
		// The inline controller starts as the active one, and its seek bar reports drags to this
		// player through the listener set here.
		this.activeController = inlineController;
		this.activeController.setSeekListener(this);
	}
	
	/**
	 * Video size of the mediaplayer has been changed
	 * 
	 */
	@Override
	public final void onVideoSizeChanged(final MediaPlayer mp, final int width, final int height)
	{
		// Only a CustomVideoView receives the new video size; requestLayout asks for a new layout
		// pass so the view can measure itself with the stored width and height.
		if (this.surface != null && this.surface instanceof CustomVideoView)
		{
			CustomVideoView surfaceView = (CustomVideoView) this.surface;
			surfaceView.videoWidth = width;
			surfaceView.videoHeight = height;
			surfaceView.requestLayout();
		}
	}
	
	/**
	 * Enable HideTimer after seek is finished
	 * 
	 * @param seekBar
	 */
	@Override
	public final void onStopTrackingTouch(final SeekBar seekBar)
	{
		// Clearing the flag lets ProgressTask resume its updates, and restarting the hide timer
		// hides the controls 3000 ms after the finger lifts.
		this.seeking = false;
		this.restartHideTimer();
	}
	
	/**
	 * Disable HideTimer when user starts seeking
	 * 
	 * @param seekBar
	 */
	@Override
	public final void onStartTrackingTouch(final SeekBar seekBar)
	{
		// While this flag is set, ProgressTask skips its updates so they do not move the bar under
		// the user's finger, and the controls stay visible because the hide timer is cancelled.
		this.seeking = true;
		this.cancelHideTimer();
	}
	
	/**
	 * Progress of the seek has changed Update progress in view if user is still
	 * seeking
	 * 
	 * @param seekBar
	 * @param progress
	 * @param fromUser
	 */
	@Override
	public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser)
	{
		if (this.seeking)
		{
			try
			{
				// Maps the bar position to milliseconds: duration 120000, progress 250 and max
				// 1000 give 120000 * 250 / 1000 = 30000.
				int position = (int) ((float)
						(this.getDuration() * progress) / seekBar.getMax());
				this.seekTo(position);
				if (this.activeController != null)
				{
					this.activeController.updateProgress(position, this.getDuration());
				}
			}
			catch (IllegalStateException e)
			{
				// The codes passed to onError are not read there; any of them only moves the
				// player to ERROR.
				this.onError(this, 6006, 0);
			}
		}
	}
	
	/**
	 * Opens the video source
	 * 
	 * @param context
	 * @param src
	 */
	void openSource(final Context context, final String src)
	{
		// register VideoPlayer events
		this.setOnVideoSizeChangedListener(this);
		// The listeners are set before prepareAsync so the asynchronous result reaches onPrepared
		// and the rest of the state flow.
		this.setOnErrorListener(this);
		this.setOnPreparedListener(this);
		this.setOnBufferingUpdateListener(this);
		this.setOnCompletionListener(this);
		// indicate video display
		try
		{
			// If this fails, onError runs, but the method still goes on to the data-source step.
			this.setDisplay(this.inlineController.getSurfaceHolder());
		}
		catch (IllegalStateException e)
		{
			this.onError(this, 6007, 0);
		}
		// try to open video
		try
		{
			this.setDataSource(context, Uri.parse(src));
			// INITIALIZED has no case in setState, so this only records the state.
			this.setState(PlaybackState.INITIALIZED);
			this.setScreenOnWhilePlaying(true);
			// prepareAsync returns at once; PREPARING is shown now, and PREPARED comes later
			// through onPrepared.
			this.prepareAsync();
			this.setState(PlaybackState.PREPARING);
		}
		catch (IOException e)
		{
			this.onError(this, this.ioErrorCode, 0);
		}
		catch (IllegalStateException e)
		{
			this.onError(this, 6002, 0);
		}
	}
	
	/**
	 * Calls MediaPlayer Start()
	 * 
	 */
	@Override
	public final void start()
	{
		try
		{
			// setState(STARTED) shows the pause icon and starts the progress timer;
			// restartHideTimer then shows the controller and schedules its hiding.
			super.start();
			this.setState(PlaybackState.STARTED);
			this.restartHideTimer();
		}
		catch (IllegalStateException e)
		{
			this.onError(this, 6003, 0);
		}
	}
	
	/**
	 * Calls MediaPlayer Pause()
	 * 
	 */
	@Override
	public final void pause()
	{
		// Outside STARTED this does nothing.
		if (this.state == PlaybackState.STARTED)
		{
			try
			{
				super.pause();
				this.setState(PlaybackState.PAUSED);
				this.restartHideTimer();
			}
			catch (IllegalStateException e)
			{
				this.onError(this, 6004, 0);
			}
		}
	}
	
	/**
	 * Calls MediaPlayer stop()
	 * 
	 */
	@Override
	public final void stop()
	{
		// The native stop runs only from the four playable states. During PREPARING the request is
		// stored and carried out when PREPARED arrives. Every other state releases the player
		// instead.
		switch(this.state) {
		case PlaybackState.PAUSED:
		case PlaybackState.STARTED:
		case PlaybackState.COMPLETED:
		case PlaybackState.PREPARED:
			try
			{
				super.stop();
				// setState(STOPPED) calls stop() again; the state is now STOPPED, so that call
				// takes the default branch and releases. Stopping from STARTED therefore ends in
				// RELEASED.
				this.setState(PlaybackState.STOPPED);
				if (this.inlineController != null)
				{
					this.inlineController.hideSurface();
				}
				if (this.fullscreenController != null)
				{
					this.fullscreenController.hideSurface();
					this.fullscreenController.hide();
				}
			}
			catch (IllegalStateException e)
			{
				this.onError(this, 6005, 0);
			}
			break;
		case PlaybackState.PREPARING:
			// Read by the PREPARED case of setState.
			this.stopPending = true;
			break;
		default:
			this.release();
			break;
		}
	}
	
	/**
	 * Releases the MediaPlayer<br>
	 * Sets State to PlaybackState.RELEASED
	 * 
	 */
	@Override
	public final void release()
	{
		try
		{
			// The exception is swallowed so the state and surface reset below still happen.
			super.release();
		}
		catch (IllegalStateException e)
		{
			// ignore
		}
		this.setState(PlaybackState.RELEASED);
		// The progress timer is cancelled by setState(RELEASED), and the hide timer here.
		this.cancelHideTimer();
		if (this.inlineController != null)
		{
			this.inlineController.hideSurface();
		}
		if (this.fullscreenController != null)
		{
			this.fullscreenController.hideSurface();
			this.fullscreenController.hide();
		}
	}
	
	/**
	 * Buffering progress changed Update buffering value
	 * 
	 */
	@Override
	public final void onBufferingUpdate(final MediaPlayer mp, final int percent)
	{
		this.bufferedPercent = percent;
	}
	
	/**
	 * Set state to PlaybackState.PREPARED
	 * 
	 */
	@Override
	public final void onPrepared(final MediaPlayer player)
	{
		this.setState(PlaybackState.PREPARED);
	}
	
	/**
	 * Set state to PlaybackState.COMPLETED<br>
	 * Update progress in view
	 * 
	 */
	@Override
	public final void onCompletion(final MediaPlayer mp)
	{
		this.setState(PlaybackState.COMPLETED);
		if (this.activeController != null)
		{
			// Passing the duration as both position and total draws the bar as full.
			this.activeController.updateProgress(this.getDuration(),
					this.getDuration());
		}
	}
	
	/**
	 * Set state to PlaybackState.ERROR
	 * 
	 */
	@Override
	public final boolean onError(final MediaPlayer mp, final int what, final int extra)
	{
		// Trace: setState(ERROR) calls stop(). ERROR falls to stop's default branch, so release()
		// runs and the final state is RELEASED, not ERROR. Returning true marks the error as
		// handled for MediaPlayer, so the completion listener is not called for it.
		if (this.state != PlaybackState.ERROR)
		{
			this.setState(PlaybackState.ERROR);
		}
		return true;
	}
	
	/**
	 * Changing View for Current PlaybackState
	 * 
	 * @param mstate
	 */
	final void setState(final int mstate)
	{
		// The state is stored before the switch so that start() and stop(), called from inside it,
		// see the new value.
		this.state = mstate;
		switch (this.state)
		{
		case PlaybackState.STARTED:
			if (this.activeController != null)
			{
				if (this.activeController.playButton != null)
				{
					this.activeController.playButton.setImageResource(R.drawable.ic_audio_pause_white);
					this.activeController.playButton.setVisibility(View.VISIBLE);
				}
				this.activeController.hideLoading();
				this.activeController.showTouchPanel();
				this.activeController.showController();
				this.activeController.hideCover();
				this.activeController.hideWaitPlay();
			}
			this.cancelProgressTimer();
			this.progressTimer = new Timer();
			// Cancelling first keeps a single progress timer. The new one runs ProgressTask at
			// once and then every 500 ms on the Timer's own thread.
			this.progressTimer.schedule(new ProgressTask(this), 0, 500);
			break;
		case PlaybackState.PREPARED:
			// A stop asked for during PREPARING is carried out here; with the state now PREPARED,
			// stop() runs the native stop.
			if (this.stopPending)
			{
				if (this.activeController != null)
				{
					this.activeController.showCover();
					this.activeController.showWaitPlay();
					this.activeController.hideTouchPanel();
					this.activeController.hideLoading();
					this.activeController.hideController();
				}
				this.cancelProgressTimer();
				stop();
			}
			else
			{
				if (this.activeController != null)
				{
					this.activeController.hideCover();
					this.activeController.hideLoading();
					this.activeController.hideWaitPlay();
					this.activeController.showTouchPanel();
					this.activeController.showController();
					this.activeController.showPlayButton();
					this.activeController.hideLoading();
					this.activeController.updateProgress(0L, this.getDuration());
				}
				// Playback starts as soon as preparation ends unless a stop is pending.
				start();
			}
			break;
		case PlaybackState.PREPARING:
			if (this.activeController != null)
			{
				this.activeController.showCover();
				this.activeController.hideWaitPlay();
				this.activeController.hideTouchPanel();
				this.activeController.showLoading();
				this.activeController.hideController();
			}
			break;
		case PlaybackState.IDLE:
			if (this.activeController != null)
			{
				this.activeController.showCover();
				this.activeController.hideWaitPlay();
				this.activeController.showLoading();
				this.activeController.hideTouchPanel();
				this.activeController.hideLoading();
				this.activeController.hideController();
			}
			break;
		case PlaybackState.PAUSED:
			if (this.activeController != null)
			{
				this.activeController.showPlayButton();
				this.activeController.hideLoading();
				this.activeController.showTouchPanel();
				this.activeController.showController();
				this.activeController.hideCover();
				this.activeController.showWaitPlay();
			}
			this.cancelProgressTimer();
			break;
		case PlaybackState.ERROR:
		case PlaybackState.STOPPED:
			if (this.activeController != null)
			{
				this.activeController.showCover();
				this.activeController.showWaitPlay();
				this.activeController.hideLoading();
				this.activeController.hideController();
				this.activeController.hideTouchPanel();
			}
			this.cancelProgressTimer();
			// From ERROR or STOPPED, stop() takes its default branch and releases the player.
			stop();
			break;
		case PlaybackState.COMPLETED:
			if (this.activeController != null)
			{
				this.activeController.showPlayButton();
				this.activeController.hideLoading();
				this.activeController.showTouchPanel();
				this.activeController.showController();
				this.activeController.hideCover();
				this.activeController.showWaitPlay();
			}
			this.cancelProgressTimer();
			break;
		case PlaybackState.RELEASED:
			if (this.activeController != null)
			{
				this.activeController.showCover();
				this.activeController.showWaitPlay();
				this.activeController.hideLoading();
				this.activeController.hideTouchPanel();
				this.activeController.hideController();
			}
			this.cancelProgressTimer();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Cancel the progressTimer
	 */
	private void cancelProgressTimer()
	{
		if (this.progressTimer != null)
		{
			this.progressTimer.cancel();
			this.progressTimer = null;
		}
	}
	
	/**
	 * Setup the fullscreen view Set state from inline to full<br>
	 * Continue at fullscreen with the same position as inline
	 * 
	 */
	public final boolean switchToFullscreen()
	{
		// Position and duration are read first, so a failed read returns false before the active
		// controller has been changed.
		final int pos;
		final int dur;
		try {
			pos = this.getCurrentPosition();
			dur = this.getDuration();
		}
		catch (final IllegalStateException e) {
			return false;
		}
		this.activeController = this.fullscreenController;
		if (this.fullscreenController != null) {
			this.fullscreenController.showSurface();
			this.fullscreenController.show();
		}
		// Re-applies the current state so the newly active fullscreen controller shows the same
		// widgets the inline one showed.
		this.setState(this.state);
		if (this.fullscreenController != null) {
			this.fullscreenController.updateProgress(pos, dur);
		}
		if (this.inlineController != null) {
			// The casts require the inline surface to be a CustomVideoView and the fullscreen one
			// a CustomVideoViewFullscreen; copying the video size lets the fullscreen view lay out
			// at the right proportions.
			final CustomVideoView src = (CustomVideoView) this.inlineController.surfaceView;
			if (this.fullscreenController != null) {
				final CustomVideoViewFullscreen dest = (CustomVideoViewFullscreen) this.fullscreenController.surfaceView;
				final int width = src.getVideoWidth();
				dest.videoHeight = src.getVideoHeight();
				dest.videoWidth = width;
				dest.requestLayout();
				// Seek events now come from the fullscreen bar, and the inline bar's listener is
				// cleared just below.
				this.fullscreenController.setSeekListener(this);
			}
		}
		if (this.inlineController != null) {
			this.inlineController.clearSeekListener();
		}
		return true;
	}
	
	/**
	 * Restarts the hide timer
	 */
	private void restartHideTimer()
	{
		// The controller is shown at once; the old timer is cancelled so only the latest restart
		// counts, and the new one hides the controller after controlsTimeoutMs on the timer
		// thread.
		if (this.activeController != null)
		{
			this.activeController.showController();
		}
		this.cancelHideTimer();
		this.hideTimer = new Timer();
		this.hideTimer.schedule(new TimerTask() {
			@Override
			public void run()
			{
				if (VideoPlayer.this.activeController != null)
				{
					VideoPlayer.this.activeController.hideController();
				}
			}
		}, this.controlsTimeoutMs);
	}
	
	private void cancelHideTimer()
	{
		if (this.hideTimer != null)
		{
			this.hideTimer.cancel();
			this.hideTimer = null;
		}
	}
	
	/**
	 * Container for all Possible PlaybackStates
	 * 
	 */
	static final class PlaybackState
	{
		
		/**
		 * These ids are compared with the state field; setState has a case for each one except
		 * INITIALIZED.
		 */
		public static final int IDLE = 1;
		
		public static final int INITIALIZED = 2;
		
		public static final int PREPARING = 3;
		
		public static final int PREPARED = 4;
		
		public static final int STARTED = 5;
		
		public static final int STOPPED = 6;
		
		public static final int PAUSED = 7;
		
		public static final int COMPLETED = 8;
		
		public static final int RELEASED = 9;
		
		public static final int ERROR = 10;
		
		private static final int[] states = new int[] { IDLE, INITIALIZED,
				PREPARING, PREPARED, STARTED, STOPPED, PAUSED, COMPLETED,
				RELEASED, ERROR };
		
		/**
		 * Returns the states.
		 *
		 * @return the states
		 */
		public static int[] getStates()
		{
			// A copy is returned so callers cannot change the shared array.
			return states.clone();
		}
		
		/**
		 * Instantiates a new playback state.
		 */
		protected PlaybackState()
		{
		}
	}
	
}
