/*
 * The fullscreen counterpart of VideoController, built without swipe-conflict handling and showing
 * the exit-fullscreen icon. When its surface changes it takes over the player's display, seeks in
 * place, and hides the inline surface so only one surface shows the video. It starts with both
 * surface and view hidden until fullscreen is entered.
 */
package es.fenralio.schoolmates.video;

import android.view.SurfaceHolder;
import android.view.View;

import es.fenralio.R;

public final class FullscreenVideoController extends VideoController {

    public FullscreenVideoController(final VideoManager manager, View rootView) {
        super(manager, rootView, null, null);
        fullscreenButton.setImageResource(R.drawable.ic_video_fullscreen_exit_blue);
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {

            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                if (manager != null && manager.player != null) {
                    VideoPlayer player = manager.player;
                    try {
                        player.setDisplay(holder);
                        if (player.state == VideoPlayer.PlaybackState.STARTED || player.state == VideoPlayer.PlaybackState.PAUSED || player.state == VideoPlayer.PlaybackState.COMPLETED) {
                            // Seeks to the same position after moving the display, only in states
                            // where the player has a position to keep.
                            player.seekTo(player.getCurrentPosition());
                        }
                        if (player.inlineController != null) {
                            player.inlineController.hideSurface();
                        }
                    } catch (IllegalStateException e) {
                        // Failures while switching displays go to the player's error handling
                        // instead of propagating.
                        player.onError(player, 6008, 0);
                    }
                }
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {

            }
        });
        getSurfaceHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // The surface callback above only runs once this surface is made visible again.
        hideSurface();
        hide();
    }
}
