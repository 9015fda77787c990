/*
 * Installs a recycler listener on a ListView that, as rows scroll off, stops the gallery
 * activity's audio player when the recycled row owns the current audio and releases the video
 * manager when the row shows the active video. Post, comment and chat rows are recognized by the
 * type of their view tag; chat rows also need a non-negative conversation id from the contract.
 * Video release applies only to post and comment rows and only while the toggle is on.
 */
package es.fenralio.schoolmates.views;

import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import es.fenralio.schoolmates.main.gallery.GalleryActivity;
import es.fenralio.schoolmates.main.post.CommentViewHolder;
import es.fenralio.schoolmates.main.post.PostViewHolder;
import es.fenralio.schoolmates.pm.chat.ChatItem;
import es.fenralio.schoolmates.pm.presenter.ComposeContract;
import es.fenralio.schoolmates.utils.AudioPlayer;
import es.fenralio.schoolmates.utils.ToggleCallback;
import es.fenralio.schoolmates.video.VideoManager;

public final class RecyclerHelper {

    public static void attachRecycler (final ListView   listView,
                                       final GalleryActivity activity,
                                       final ToggleCallback toggle,
                                       final VideoManager videoManager) {
        // Passes a null contract, so chat rows attached this way never stop the audio.
        attachRecycler(listView, activity, null, toggle, videoManager);
    }

    public static void attachRecycler (final ListView listView,
                                       final GalleryActivity activity,
                                       final ComposeContract contract,
                                       final ToggleCallback toggle,
                                       final VideoManager videoManager) {

        // A ListView holds one recycler listener, so this replaces any set before.
        listView.setRecyclerListener(new AbsListView.RecyclerListener() {

            @Override
            public void onMovedToScrapHeap (final View view) {

                // Without an activity the whole callback is skipped, video release included.
                if (activity == null) {
                    return;
                }

                // Read on every recycle, so a player later assigned to the activity is still seen.
                final AudioPlayer localAudioPlayer = activity.audioPlayer;

                if (localAudioPlayer != null && localAudioPlayer.mediaTag != -1) {
                    final Object viewTag = view.getTag();
                    if (viewTag != null) {
                        // stop the audio whose view is being recycled
                        if (viewTag instanceof PostViewHolder) {
                            // Post rows check through mediaController, comment rows through
                            // mediaHolder and chat rows through audioHolder, each with hasAudioId
                            // against the current mediaTag.
                            final PostViewHolder viewHolder = (PostViewHolder) viewTag;

                            if (viewHolder.mediaController != null
                                    && viewHolder.mediaController.hasAudioId(localAudioPlayer.mediaTag)) {
                                localAudioPlayer.stopAndRelease();
                            }

                        } else if (viewTag instanceof CommentViewHolder) {
                            final CommentViewHolder viewHolder = (CommentViewHolder) viewTag;

                            if (viewHolder.mediaHolder != null
                                    && viewHolder.mediaHolder.hasAudioId(localAudioPlayer.mediaTag)) {
                                localAudioPlayer.stopAndRelease();
                            }

                        } else if (viewTag instanceof ChatItem) {
                            final ChatItem chatItem = (ChatItem) viewTag;

                            // A null or negative conversation id keeps the chat audio playing; an
                            // id of -1, for example, fails the >= 0 check.
                            if (chatItem.audioHolder != null
                                    && chatItem.audioHolder.hasAudioId(localAudioPlayer.mediaTag)
                                    && contract != null && contract.getConversationId() != null
                                    && contract.getConversationId() >= 0L) {
                                localAudioPlayer.stopAndRelease();
                            }
                        }
                    }
                }

                // Checked independently of the audio branch, so one recycled row can both stop
                // audio and release video.
                if (toggle != null && videoManager != null
                        && view != null
                        && toggle.isToggled()) {
                    final Object viewTag = view.getTag();
                    if (viewTag != null) {
                        if (viewTag instanceof PostViewHolder) {
                            final PostViewHolder viewHolder = (PostViewHolder) viewTag;

                            if ((viewHolder.videoController != null
                                    && videoManager.isVideoView(viewHolder.videoController.rootView))
                                    || (viewHolder.originalPost != null
                                    && viewHolder.originalPost.videoController != null
                                    && videoManager.isVideoView(viewHolder.originalPost.videoController.rootView))) {
                                videoManager.release();
                            }
                        } else if (viewTag instanceof CommentViewHolder) {
                            final CommentViewHolder viewHolder = (CommentViewHolder) viewTag;

                            // Comment rows compare only their own video holder; chat rows never
                            // release video.
                            if ((viewHolder.videoHolder != null
                                    && videoManager.isVideoView(viewHolder.videoHolder.rootView))) {
                                videoManager.release();
                            }
                        }
                    }
                }
            }
        });
    }
}
