/*
 * Owns the single active VideoPlayer and routes user actions to it. Controllers call
 * togglePlayback and toggleFullscreen, and a cover tap calls release before creating a new player,
 * so one player is held at a time. isFullscreen tracks which controller shows the video, and
 * exitFullscreen hands display, progress and seek listener back to the inline controller. The
 * attach methods restore controls on a list view bound to the playing video.
 */
package es.fenralio.schoolmates.video;

import android.content.Context;
import android.view.View;

import es.fenralio.R;
import es.fenralio.schoolmates.AppUtils;
import es.fenralio.schoolmates.main.post.CommentViewHolder;
import es.fenralio.schoolmates.main.post.PostViewHolder;
import es.fenralio.schoolmates.views.MediaBinding;

public final class VideoManager {

    Context context;
    /**
     * Package-visible: VideoController replaces it when a cover is tapped; null when nothing
     * plays.
     */
    VideoPlayer player;
    public VideoController controller;
    /**
     * Other media, which VideoController pauses and stops before a video starts.
     */
    public MediaBinding playerHolder;
    public boolean isFullscreen = false;

    public VideoManager(Context context) {
        this.context = context;
    }

    /**
     * Leaves fullscreen before stopping so the inline controller is active again, then drops the
     * player; nothing happens without a player.
     */
    public final void release() {
        if (player != null) {
            if (isFullscreen) {
                exitFullscreen();
            }
            player.stop();
            player = null;
        }
    }

    public final void toggleFullscreen() {
        if (isFullscreen) {
            exitFullscreen();
        } else {
            // Set before switching so it already reads true during the switch, and stays false
            // with no player; on failure it is reset and a toast is shown.
            isFullscreen = player != null;
            if (player != null && !player.switchToFullscreen()) {
                isFullscreen = false;
                AppUtils.showToast(context, R.string.error_fullscreen);
            }
        }
    }

    public final void togglePlayback() {
        if (player != null) {
            VideoPlayer player = this.player;
            // Playing pauses; idle, paused and completed start; any other state is ignored.
            switch (player.state) {
                case VideoPlayer.PlaybackState.STARTED:
                    player.pause();
                    return;
                case VideoPlayer.PlaybackState.IDLE:
                case VideoPlayer.PlaybackState.PAUSED:
                case VideoPlayer.PlaybackState.COMPLETED:
                    player.start();
                    return;
                default:
                    return;
            }
        }
    }

    public final boolean isVideoView(View v) {
        if (player != null) {
            VideoPlayer player = this.player;
            // Compares by identity: true only for the current player's own inline root view.
            if (!(player.inlineController == null || player.inlineController.rootView == null || v != player.inlineController.rootView)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Exit from fullscreen
     */
    private void exitFullscreen() {
        isFullscreen = false;
        if (player != null) {
            VideoPlayer player = this.player;
            if (!(player.inlineController == null || player.fullscreenController == null)) {
                // The order matters: the inline controller becomes active before setState
                // re-applies the state, then progress is copied, the inline surface is shown and
                // the display moved back, and last the seek listener moves and the fullscreen view
                // hides.
                player.activeController = player.inlineController;
                player.setState(player.state);
                try {
                    // Failures reading position or duration go to the player's error handling.
                    player.inlineController.updateProgress(player.getCurrentPosition(), player.getDuration());
                } catch (IllegalStateException e) {
                    player.onError(player, 6007, 0);
                }
                player.inlineController.showSurface();
                try {
                    player.setDisplay(player.inlineController.surfaceView.getHolder());
                    if (player.state == VideoPlayer.PlaybackState.STARTED || player.state == VideoPlayer.PlaybackState.PAUSED || player.state == VideoPlayer.PlaybackState.COMPLETED) {
                        player.seekTo(player.getCurrentPosition());
                    }
                } catch (IllegalStateException e2) {
                    player.onError(player, 6007, 0);
                }
                player.inlineController.setSeekListener(player);
                player.fullscreenController.clearSeekListener();
                player.fullscreenController.hideSurface();
                player.fullscreenController.hide();
            }
        }
    }

    /**
     * Restores controls on a view bound to the playing video, matched by root-view identity; other
     * views are left alone.
     */
    private void reattach(View v) {
        if (player != null) {
            VideoPlayer player = this.player;
            // In fullscreen the seek listener stays on the fullscreen bar.
            boolean isFullscreen = this.isFullscreen;
            if (!(player.inlineController == null || player.inlineController.rootView == null || player.inlineController.rootView != v)) {
                player.setState(player.state);
                if (!isFullscreen) {
                    player.inlineController.setSeekListener(player);
                }
            }
        }
    }

    public final void attachToPost(PostViewHolder holder) {
        if (holder.videoController != null) {
            reattach(holder.videoController.rootView);
        }
        // A post's embedded original post may hold the playing video, so both are checked.
        if (holder.originalPost != null && holder.originalPost.videoController != null) {
            reattach(holder.originalPost.videoController.rootView);
        }
    }

    public final void attachToPostItem(CommentViewHolder holder) {
        if (holder.videoHolder != null) {
            reattach(holder.videoHolder.rootView);
        }
    }
}
