/*
 * Stand-in for com.google.android.youtube.player.YouTubeApiServiceUtil of the YouTube Android
 * Player API (not available here). The stand-in service is always available; its player
 * (YouTubePlayerSupportFragment) shows nothing.
 */
package com.google.android.youtube.player;

import android.content.Context;

public final class YouTubeApiServiceUtil {
    private YouTubeApiServiceUtil() {
    }

    public static YouTubeInitializationResult isYouTubeApiServiceAvailable(Context context) {
        return YouTubeInitializationResult.SUCCESS;
    }
}
