/*
 * Reacts to a list row being recycled by stopping the shared audio player when that row's media
 * controller owns the current audio, and by releasing the video manager when the row holds the
 * active video and the toggle is on. After the audio check it refreshes the host whenever an audio
 * player exists that is neither preparing nor playing. A null host, toggle or video manager only
 * turns off its own part.
 */
package es.fenralio.schoolmates.views;

import android.view.View;
import android.widget.AbsListView;

import es.fenralio.schoolmates.main.listener.ViewPagerHost;
import es.fenralio.schoolmates.main.post.PostViewHolder;
import es.fenralio.schoolmates.utils.AudioPlayer;
import es.fenralio.schoolmates.utils.ToggleCallback;
import es.fenralio.schoolmates.video.VideoManager;

public final class PostListRecyclerListener implements AbsListView.RecyclerListener {
    final ViewPagerHost host;
    final ToggleCallback toggle;
    final VideoManager videoManager;

    public PostListRecyclerListener(ViewPagerHost host, ToggleCallback toggle, VideoManager videoManager) {
        this.host = host;
        this.toggle = toggle;
        this.videoManager = videoManager;
    }

    @Override
    public final void onMovedToScrapHeap (final View view) {

        if (host != null) {
            final AudioPlayer localAudioPlayer = host.getAudioPlayer();

            // Only rows whose media controller reports hasAudioId for the player's mediaTag stop
            // it; other rows leave playback running.
            if (localAudioPlayer != null && localAudioPlayer.mediaTag != -1) {
                final Object viewTag = view.getTag();
                if (viewTag != null) {
                    if (viewTag instanceof PostViewHolder) {
                        final PostViewHolder viewHolder = (PostViewHolder) viewTag;

                        if (viewHolder.mediaController != null
                                && viewHolder.mediaController.hasAudioId(localAudioPlayer.mediaTag)) {
                            localAudioPlayer.stopAndRelease();
                        }
                    }
                }
            }

            /* refresh the host when no media is preparing or playing */
            if (localAudioPlayer != null
                    && !localAudioPlayer.preparing
                    && !localAudioPlayer.isPlaying()) {
                // Runs for every recycled row, not just one that stopped audio, and is evaluated
                // after any stop above.
                host.refresh();
            }

        }

        if (toggle != null && videoManager != null
                && view != null
                && toggle.isToggled()) {
            final Object viewTag = view.getTag();
            if (viewTag != null) {
                if (viewTag instanceof PostViewHolder) {
                    final PostViewHolder viewHolder = (PostViewHolder) viewTag;
                    // A match on either the post's own video controller or its originalPost's
                    // controller against the manager's current view triggers release.
                    if ((viewHolder.videoController != null
                            && videoManager.isVideoView(viewHolder.videoController.rootView))
                            || (viewHolder.originalPost != null
                            && viewHolder.originalPost.videoController != null
                            && videoManager.isVideoView(viewHolder.originalPost.videoController.rootView))) {
                        videoManager.release();
                    }
                }
            }
        }
    }
}
