/*
 * Binds rows of a feed Cursor to post views in a list, where column 1 of each row holds one post's
 * JSON. newView inflates the row layout and stores a PostViewHolder as the view's tag. getView
 * uses that tag to decide whether a recycled view can be reused. bindView parses the JSON into a
 * Post, applies the cached like state, and fills the holder. The Context must be a
 * GalleryActivity, because bindView casts it.
 */
package es.fenralio.schoolmates.main.feed;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonSyntaxException;

import es.fenralio.R;
import es.fenralio.schoolmates.main.gallery.GalleryActivity;
import es.fenralio.schoolmates.main.post.Post;
import es.fenralio.schoolmates.main.post.PostTypeUtils;
import es.fenralio.schoolmates.main.post.PostViewHolder;
import es.fenralio.schoolmates.utils.AudioPlayer;
import es.fenralio.schoolmates.video.VideoManager;

public final class NewsFeedAdapter extends CursorAdapter {
    private final String tag = getClass().getSimpleName();
    Context context;
    private ViewPager viewPager;
    private SwipeRefreshLayout refreshLayout;
    private AudioPlayer audioPlayer;
    private boolean secret;
    private final VideoManager videoManager;

    public NewsFeedAdapter(Context context, ViewPager pager, SwipeRefreshLayout swipeRefresh, AudioPlayer audioPlayer, Cursor c, boolean secret, VideoManager videoManager) {
        // The false argument turns off automatic requery of the cursor.
        super(context, c, false);
        this.context = context;
        this.viewPager = pager;
        this.refreshLayout = swipeRefresh;
        this.audioPlayer = audioPlayer;
        this.secret = secret;
        this.videoManager = videoManager;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (!mDataValid) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }

        if (!mCursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }

        // A recycled view is rebuilt unless its tag is a PostViewHolder, so bindView's cast of the
        // tag cannot fail.
        if (convertView == null || convertView.getTag() == null || !(convertView.getTag() instanceof PostViewHolder)) {
            convertView = newView(mContext, mCursor, parent);
        }
        // Both new and reused views are bound on every call.
        bindView(convertView, mContext, mCursor);
        return convertView;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        new StringBuilder("bindView - position = ").append(cursor.getPosition());

        PostViewHolder viewHolder = (PostViewHolder) view.getTag();
        Post post = parsePost(cursor);
        // When parsing fails, nothing is bound and the view keeps whatever it showed before.
        if (post != null) {
            PostTypeUtils.applyCachedLikeState(post);

            // Bind to view holder
            PostTypeUtils.bindPostDefault((GalleryActivity) context, viewHolder, secret, post, audioPlayer);

            if (videoManager != null) {
                videoManager.attachToPost(viewHolder);
            }
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        new StringBuilder("newView - position = ").append(cursor.getPosition());
        View view = LayoutInflater.from(context).inflate(R.layout.layout_news_feed_view, parent, false);
        view.setTag(PostViewHolder.bind(view, viewPager, refreshLayout, videoManager));
        return view;
    }

    /**
     * Returns null when column 1 is null or Post.fromJson throws JsonSyntaxException.
     */
    private static Post parsePost(Cursor cursor) {
        // Column index 1 holds the post JSON.
        String postJson = cursor.getString(1);
        if (postJson != null) {
            try {
                return Post.fromJson(postJson);
            } catch (JsonSyntaxException e) {
            }
        }
        return null;
    }

}
