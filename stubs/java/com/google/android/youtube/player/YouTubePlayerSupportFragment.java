/*
 * Stand-in for com.google.android.youtube.player.YouTubePlayerSupportFragment of the YouTube
 * Android Player API (not available here). Its view is empty and its player plays nothing;
 * initialize hands that player to the listener on the main thread, unless the fragment is
 * destroyed first.
 */
package com.google.android.youtube.player;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {
    private StandInPlayer player;
    private boolean destroyed;

    @Override
    public void initialize(String developerKey, final YouTubePlayer.OnInitializedListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener == null || destroyed) {
                    return;
                }
                if (player == null || player.released) {
                    player = new StandInPlayer();
                }
                listener.onInitializationSuccess(YouTubePlayerSupportFragment.this, player, false);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        if (player != null) {
            player.release();
        }
        super.onDestroy();
    }

    /** A player that keeps the video it was given and shows nothing. */
    private static final class StandInPlayer implements YouTubePlayer {
        boolean released;
        String videoId;

        @Override
        public void release() {
            released = true;
        }

        @Override
        public void loadVideo(String videoId) {
            if (released) {
                throw new IllegalStateException("This YouTubePlayer has been released");
            }
            this.videoId = videoId;
        }
    }
}
