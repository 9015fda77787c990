/*
 * Turns each Post of an ArrayAdapter list into a feed row. Rows are inflated once and reused, with
 * their PostViewHolder kept as the view tag. On each bind, the cached like state is applied to the
 * post, and PostTypeUtils binds it with secret or real-name styling taken from its post type. The
 * holder is then handed to the VideoManager when there is one.
 */
package es.fenralio.schoolmates.main;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import es.fenralio.R;
import es.fenralio.schoolmates.main.gallery.GalleryActivity;
import es.fenralio.schoolmates.main.post.Post;
import es.fenralio.schoolmates.main.post.PostTypeUtils;
import es.fenralio.schoolmates.main.post.PostViewHolder;
import es.fenralio.schoolmates.utils.AudioPlayer;
import es.fenralio.schoolmates.video.VideoManager;

import java.util.List;

/**
 * Binds a list of posts (a school's posts) to post rows; the list-based counterpart of the
 * cursor-based feed.NewsFeedAdapter. Each post keeps its own secret or real-name styling.
 */
public final class NewsFeedAdapter extends ArrayAdapter<Post> {
    private final GalleryActivity activity;
    private final AudioPlayer audioPlayer;
    private final VideoManager videoManager;

    public NewsFeedAdapter(GalleryActivity activity, AudioPlayer audioPlayer, List<Post> posts, VideoManager videoManager) {
        super(activity, R.layout.layout_news_feed_view, posts);
        this.activity = activity;
        this.audioPlayer = audioPlayer;
        this.videoManager = videoManager;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view whose tag is not a PostViewHolder is inflated again instead of being
        // cast, since the cast below would otherwise throw.
        if (convertView == null || !(convertView.getTag() instanceof PostViewHolder)) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.layout_news_feed_view, parent, false);
            convertView.setTag(PostViewHolder.bind(convertView, null, null, videoManager));
        }
        PostViewHolder holder = (PostViewHolder) convertView.getTag();
        Post post = getItem(position);
        if (post != null) {
            // This runs before binding so that the row is drawn from the post's updated like
            // fields.
            PostTypeUtils.applyCachedLikeState(post);
            PostTypeUtils.bindPostDefault(activity, holder, PostTypeUtils.isAnonymous(post.post_type), post, audioPlayer);
            // With a null VideoManager, rows are bound without any video handling.
            if (videoManager != null) {
                videoManager.attachToPost(holder);
            }
        }
        return convertView;
    }
}
