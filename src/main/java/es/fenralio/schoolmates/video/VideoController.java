/*
 * Binds one video layout (surface, cover, play and fullscreen buttons, seek bar, time labels,
 * loading and wait indicators) to a VideoManager. The play button and touch panel toggle playback,
 * the fullscreen button toggles fullscreen, and a tap on the visible cover stops other media,
 * releases the manager's current player and starts a new VideoPlayer on this controller. Because
 * the source can only open once the surface exists, surfaceListener carries that step from the
 * cover tap to surface creation. The show and hide helpers let the player and manager reflect
 * playback state; three of them post to the main thread.
 */
package es.fenralio.schoolmates.video;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import es.fenralio.R;
import es.fenralio.schoolmates.main.ImageUtils;
import es.fenralio.schoolmates.views.MediaBinding;
import es.fenralio.schoolmates.views.SwipeConflictListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class VideoController {

    public View rootView;
    /**
     * May be null; each click handler checks it before use.
     */
    VideoManager manager;
    final SurfaceView surfaceView;
    final ImageView coverView;
    final View controllerView;
    private final View loadingView, touchPanel, waitPlayView;
    final ImageView playButton;
    protected final ImageView fullscreenButton;
    final SeekBar seekBar;
    final TextView timeView, durationView;
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean isPrepared;

    /**
     * One-shot hook run when this surface is created and dropped when the surface is destroyed, so
     * a later surface does not reopen the source.
     */
    SurfaceReadyListener surfaceListener;

    /**
     * viewPager and swipeRefreshLayout are optional; only when both are given does the seek bar
     * get a touch listener for gesture conflicts with them.
     */
    public VideoController(VideoManager manager, View rootView, ViewPager viewPager, SwipeRefreshLayout swipeRefreshLayout) {
        this.manager = manager;
        this.rootView = rootView;
        // All views come from rootView; the surface, buttons and touch panel are used below
        // without null checks, so the layout needs those ids.
        this.surfaceView = (SurfaceView) rootView.findViewById(R.id.surfaceView);
        isPrepared = false;
        this.coverView = (ImageView) rootView.findViewById(R.id.imgCover);
        this.controllerView = rootView.findViewById(R.id.videoController);
        this.playButton = (ImageView) rootView.findViewById(R.id.btnPlay);
        this.seekBar = (SeekBar) rootView.findViewById(R.id.seekBar);
        this.timeView = (TextView) rootView.findViewById(R.id.txtTime);
        this.durationView = (TextView) rootView.findViewById(R.id.txtDuration);
        this.loadingView = rootView.findViewById(R.id.loading);
        this.touchPanel = rootView.findViewById(R.id.touchPanel);
        this.fullscreenButton = (ImageView) rootView.findViewById(R.id.btnFullscreen);
        this.waitPlayView = rootView.findViewById(R.id.imgWaitPlay);
        this.fullscreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (VideoController.this.manager != null) {
                    VideoController.this.manager.toggleFullscreen();
                }
            }
        });
        this.playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (VideoController.this.manager != null) {
                    VideoController.this.manager.togglePlayback();
                }
            }
        });
        this.touchPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (VideoController.this.manager != null) {
                    VideoController.this.manager.togglePlayback();
                }
            }
        });
        if (viewPager != null && swipeRefreshLayout != null) {
            this.seekBar.setOnTouchListener(new SwipeConflictListener(viewPager, swipeRefreshLayout));
        }
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // Fires only if a listener was set before the surface was created.
                if (surfaceListener != null) {
                    surfaceListener.onSurfaceReady();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                if (surfaceListener != null) {
                    surfaceListener = null;
                }
            }
        });
    }

    /**
     * Resets the view to its idle look for a new video: gray cover or the thumbnail,
     * enter-fullscreen icon, controls and loading hidden, wait icon shown, seek listener removed.
     * Playback starts only when the cover is tapped.
     */
    public final void setVideo(String url, String thumbUrl) {
        if (coverView != null) {
            // The gray fill stays when thumbUrl is null or empty, and shows until a thumbnail
            // loads.
            coverView.setImageResource(R.color.gray_900);
            if (thumbUrl != null && !thumbUrl.isEmpty()) {
                ImageUtils.displaySimpleImage(thumbUrl, coverView);
            }
        }
        if (fullscreenButton != null) {
            fullscreenButton.setImageResource(R.drawable.ic_video_fullscreen_blue);
        }
        hideController();
        hideLoading();
        showCover();
        showWaitPlay();
        // Drops any seek listener left from earlier playback on this view.
        clearSeekListener();
        if (coverView != null) {
            final String videoPath = url;
            coverView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps count only while the cover is showing, so a tap during playback does
                    // not restart it.
                    if (VideoController.this.coverView.getVisibility() == View.VISIBLE && VideoController.this.manager != null) {
                        // pause and stop the attached media player
                        if (manager.playerHolder != null) {
                            // Other media bound to the manager is paused, then stopped; an
                            // IllegalStateException from either call is ignored so it cannot block
                            // the video.
                            MediaBinding binding = manager.playerHolder;
                            if (binding.playback != null) {
                                try {
                                    binding.playback.pausePlayback();
                                } catch (IllegalStateException e) {
                                    // ignored
                                }
                                try {
                                    binding.playback.stop();
                                } catch (IllegalStateException e) {
                                    // ignored
                                }
                            }
                        }
                        // Stops any current video, leaving fullscreen first, before this
                        // controller gets its new player.
                        manager.release();
                        VideoController inlineController = VideoController.this;
                        VideoManager videoManager = manager;
                        final String path = videoPath;
                        // inlineController is this controller, so only a null url skips creating a
                        // player.
                        if (!(inlineController == null || path == null)) {
                            videoManager.player = new VideoPlayer(inlineController, videoManager.controller);
                            final VideoPlayer player = videoManager.player;
                            final Context context = videoManager.context;
                            boolean ready = false;
                            // A visible surface counts as ready, so the source opens at once.
                            if (player.inlineController.surfaceView != null && player.inlineController.surfaceView.getVisibility() == View.VISIBLE) {
                                ready = true;
                            }
                            if (ready) {
                                player.openSource(context, path);
                            } else {
                                // open the source once the surface exists
                                player.inlineController.surfaceListener = new SurfaceReadyListener() {
                                    @Override
                                    public void onSurfaceReady() {
                                        player.openSource(context, path);
                                    }
                                };
                                // Making the surface visible leads to surfaceCreated, which runs
                                // the listener above and opens the source.
                                player.inlineController.showSurface();
                            }
                        }
                    }
                }
            });
        }
    }

    public final void show() {
        if (rootView != null) {
            rootView.setVisibility(View.VISIBLE);
        }
    }

    public final void hide() {
        if (rootView != null) {
            rootView.setVisibility(View.GONE);
        }
    }

    public final void showSurface() {
        if (surfaceView != null) {
            surfaceView.setVisibility(View.VISIBLE);
        }
    }

    public final void hideSurface() {
        if (surfaceView != null) {
            surfaceView.setVisibility(View.GONE);
        }
    }

    public final SurfaceHolder getSurfaceHolder() {
        return surfaceView != null ? surfaceView.getHolder() : null;
    }

    public final void hideController() {
        // Posted to the main looper, so this can be called from any thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (controllerView != null) {
                    controllerView.setVisibility(View.GONE);
                }
            }
        });
    }

    public final void showController() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (controllerView != null) {
                    controllerView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Unlike the posted helpers, this and the other direct visibility setters must run on the main
     * thread.
     */
    public final void showLoading() {
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }
    }

    public final void hideLoading() {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
    }

    public final void showTouchPanel() {
        if (touchPanel != null) {
            touchPanel.setVisibility(View.VISIBLE);
        }
    }

    public final void hideTouchPanel() {
        if (touchPanel != null) {
            touchPanel.setVisibility(View.GONE);
        }
    }

    public final void showWaitPlay() {
        if (waitPlayView != null) {
            waitPlayView.setVisibility(View.VISIBLE);
        }
    }

    public final void hideWaitPlay() {
        if (waitPlayView != null) {
            waitPlayView.setVisibility(View.GONE);
        }
    }

    /**
     * Resets the icon to play as well as showing it.
     */
    public final void showPlayButton() {
        if (playButton != null) {
            playButton.setImageResource(R.drawable.ic_audio_play_white);
            playButton.setVisibility(View.VISIBLE);
        }
    }

    public final void showCover() {
        if (coverView != null) {
            coverView.setVisibility(View.VISIBLE);
        }
    }

    public final void hideCover() {
        if (coverView != null) {
            coverView.setVisibility(View.GONE);
        }
    }

    /**
     * Update seekbar and time labels accordingly to the given position and the total duration
     */
    public final void updateProgress(final long currentPosition, final long totalDuration) {
        // Example: at 30,000 ms of 120,000 ms with a seek bar max of 100, the labels read 00:30
        // and 02:00 and progress is 30000*100/120000 = 25. The product is taken in long
        // arithmetic; a zero or negative duration leaves progress at 0.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (durationView != null && timeView != null && seekBar != null) {
                    // UTC, so zones with a non-whole-hour offset don't shift the minutes.
                    SimpleDateFormat format = new SimpleDateFormat("mm:ss", Locale.US);
                    format.setTimeZone(TimeZone.getTimeZone("UTC"));
                    durationView.setText(format.format(new Date(totalDuration)));
                    timeView.setText(format.format(new Date(currentPosition)));
                    seekBar.setProgress(totalDuration > 0 && seekBar != null ? (int) (currentPosition * seekBar.getMax() / totalDuration) : 0);
                }
            }
        });
    }

    /**
     * Set the given listener for the seekbar widget
     */
    public final void setSeekListener(SeekBar.OnSeekBarChangeListener listener) {
        // VideoManager passes its VideoPlayer here, moving it between the inline and fullscreen
        // seek bars.
        if (seekBar != null) {
            seekBar.setOnSeekBarChangeListener(listener);
        }
    }

    public final void clearSeekListener() {
        if (seekBar != null) {
            seekBar.setOnSeekBarChangeListener(null);
        }
    }

    /**
     * Implemented by the cover-tap handler to open the source once the surface exists.
     */
    public interface SurfaceReadyListener {
        void onSurfaceReady();
    }
}
