/*
 * Holds the views of one feed post row, looked up once by bind from an inflated layout. A repost
 * shows a second post inside the first, so bind also fills a nested PostViewHolder, originalPost,
 * from the views with Original ids. Each of the two holders gets its own AudioControls and
 * VideoController. Both share the same ViewPager, SwipeRefreshLayout and VideoManager. The
 * inherited bindViews runs for each holder once its own fields are set.
 */
package es.fenralio.schoolmates.main.post;

import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import es.fenralio.R;
import es.fenralio.schoolmates.main.LinkPreviewHolder;
import es.fenralio.schoolmates.utils.PhotoArrangeLayout;
import es.fenralio.schoolmates.utils.RoundCircleImageView;
import es.fenralio.schoolmates.video.VideoController;
import es.fenralio.schoolmates.video.VideoManager;

import org.apmem.tools.layouts.FlowLayout;

public final class PostViewHolder extends LinkPreviewHolder {
    public AudioControls mediaController;
    public VideoController videoController;
    /**
     * Filled only on the outer holder; the nested holder leaves its own originalPost null.
     */
    public PostViewHolder originalPost;
    View content;
    RoundCircleImageView avatar;
    TextView authorName;
    TextView postTime;
    TextView messageText;
    FlowLayout tagFromLayout;
    FlowLayout tagToLayout;
    View tagFromContainer;
    View tagToContainer;
    PhotoArrangeLayout mediaContainer;
    View readMoreButton;
    View likeLayout;
    View shareLayout;
    View commentLayout;
    ImageView likeButton;
    ImageView shareButton;
    ImageView commentButton;
    TextView likeCount;
    TextView commentCount;
    TextView statusText;
    TextView youtubeText;
    View youtubeLayout;
    ImageView youtubeImage;
    View originalFeedLayout;
    /**
     * Set only on the nested holder, as the root that its views sit under.
     */
    View originalHolder;
    ImageButton deleteButton;
    /**
     * Set only on the outer holder; originalHolder plays this part for the nested one.
     */
    View mainHolder;
    View mask;
    View socialButtonContainer;

    /**
     * Builds the outer holder and its nested original-post holder in one pass. A view id missing
     * from the layout leaves its field null, since findViewById returns null.
     */
    public static PostViewHolder bind(View v, ViewPager viewPager, SwipeRefreshLayout swipeRefreshLayout, VideoManager videoManager) {
        PostViewHolder holder = new PostViewHolder();
        holder.mainHolder = v.findViewById(R.id.mainHolder);
        holder.content = v.findViewById(R.id.content);
        holder.avatar = v.findViewById(R.id.imgAvatar);
        holder.authorName = v.findViewById(R.id.txtAuthorName);
        holder.postTime = v.findViewById(R.id.txtPostTime);
        holder.messageText = v.findViewById(R.id.txtMessageContainer);
        holder.tagFromLayout = v.findViewById(R.id.layoutTagFrom);
        holder.tagToLayout = v.findViewById(R.id.layoutTagTo);
        holder.tagFromContainer = v.findViewById(R.id.tagFromContainer);
        holder.tagToContainer = v.findViewById(R.id.tagToContainer);
        holder.mediaContainer = v.findViewById(R.id.mediaContainer);
        holder.readMoreButton = v.findViewById(R.id.btnReadMore);
        holder.likeLayout = v.findViewById(R.id.layoutLike);
        holder.shareLayout = v.findViewById(R.id.layoutShare);
        holder.commentLayout = v.findViewById(R.id.layoutComment);
        holder.likeButton = v.findViewById(R.id.btnLike);
        holder.shareButton = v.findViewById(R.id.btnShare);
        holder.commentButton = v.findViewById(R.id.btnComment);
        holder.likeCount = v.findViewById(R.id.txtLikeCount);
        holder.commentCount = v.findViewById(R.id.txtCommentCount);
        holder.youtubeText = v.findViewById(R.id.txtYoutube);
        holder.youtubeLayout = v.findViewById(R.id.layoutYoutube);
        holder.youtubeImage = v.findViewById(R.id.imgYoutube);
        holder.deleteButton = v.findViewById(R.id.btnDelete);
        holder.mask = v.findViewById(R.id.mask);
        holder.statusText = v.findViewById(R.id.txtStatus);
        // Passes the whole row view, so the inherited lookups search all of it, not just one
        // block.
        bindViews(holder, v);
        holder.mediaController = new AudioControls(v.findViewById(R.id.layoutMedia), viewPager, swipeRefreshLayout);
        holder.videoController = new VideoController(videoManager, v.findViewById(R.id.videoPlayer), viewPager, swipeRefreshLayout);
        holder.socialButtonContainer = v.findViewById(R.id.socialButtonContainer);
        // The original feed that is reposted by the current feed.
        holder.originalFeedLayout = v.findViewById(R.id.layoutOriginalFeed);
        // The nested holder never gets content, like, share, comment, count, delete, mask or
        // social views, so those fields stay null for the original post.
        holder.originalPost = new PostViewHolder();
        holder.originalPost.originalHolder = v.findViewById(R.id.originalMainHolder);
        holder.originalPost.avatar = v.findViewById(R.id.imgAvatarOriginal);
        holder.originalPost.authorName = v.findViewById(R.id.txtAuthorNameOriginal);
        holder.originalPost.postTime = v.findViewById(R.id.txtPostTimeOriginal);
        holder.originalPost.messageText = v.findViewById(R.id.txtMessageContainerOriginal);
        holder.originalPost.tagToLayout = v.findViewById(R.id.layoutTagToOriginal);
        holder.originalPost.tagFromLayout = v.findViewById(R.id.layoutTagFromOriginal);
        holder.originalPost.tagFromContainer = v.findViewById(R.id.tagFromContainerOriginal);
        holder.originalPost.tagToContainer = v.findViewById(R.id.tagToContainerOriginal);
        holder.originalPost.mediaContainer = v.findViewById(R.id.mediaContainerOriginal);
        holder.originalPost.readMoreButton = v.findViewById(R.id.btnReadMoreOriginal);
        holder.originalPost.statusText = v.findViewById(R.id.txtStatusOriginal);
        holder.originalPost.youtubeText = v.findViewById(R.id.txtYoutubeOriginal);
        holder.originalPost.youtubeLayout = v.findViewById(R.id.layoutYoutubeOriginal);
        holder.originalPost.youtubeImage = v.findViewById(R.id.imgYoutubeOriginal);
        // Scoped to originalHolder rather than the row, so the inherited lookups find views only
        // inside the reposted block.
        bindViews(holder.originalPost, holder.originalPost.originalHolder);
        // The repost's audio and video controls use the Original view ids but share the pager,
        // refresh layout and video manager with the outer post.
        holder.originalPost.mediaController = new AudioControls(v.findViewById(R.id.layoutMediaOriginal),
                viewPager,
                swipeRefreshLayout);
        holder.originalPost.videoController = new VideoController(videoManager, v.findViewById(R.id.videoPlayerOriginal), viewPager, swipeRefreshLayout);
        return holder;
    }
}
