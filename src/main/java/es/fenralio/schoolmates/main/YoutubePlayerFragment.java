package es.fenralio.schoolmates.main;

import android.os.Bundle;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;

import es.fenralio.R;
import es.fenralio.schoolmates.AppUtils;

/**
 * Embedded YouTube player for one video, shown in youtube_container under the tag "youtube".
 * youtubePlayer is set once the player service has initialised; hosts release it before popping
 * the fragment.
 */
public final class YoutubePlayerFragment extends YouTubePlayerSupportFragment
        implements YouTubePlayer.OnInitializedListener {

    public YouTubePlayer youtubePlayer;
    private String videoId;

    public static YoutubePlayerFragment newInstance(String videoId) {
        YoutubePlayerFragment fragment = new YoutubePlayerFragment();
        Bundle args = new Bundle();
        args.putString("KEY_VIDEO_ID", videoId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            videoId = getArguments().getString("KEY_VIDEO_ID");
        }
        // The same placeholder key URLUtils uses for the YouTube data API.
        initialize("YOUR_API_KEY", this);
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
        youtubePlayer = player;
        if (!wasRestored && videoId != null) {
            player.loadVideo(videoId);
        }
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
        youtubePlayer = null;
        if (getActivity() != null) {
            AppUtils.showToast(getActivity(), R.string.youtube_player_failed);
        }
    }
}
