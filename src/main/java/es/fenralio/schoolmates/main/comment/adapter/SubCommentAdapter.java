/*
 * Adapter that lists a comment thread as three kinds of row: the first comment, a title row with a
 * sort toggle, then the remaining comments. getView picks the row kind from the position, inflates
 * a fresh view when the recycled one's tag holds another holder type, and fills comment rows
 * through bindItem. bindItem wires likes, author, avatar, time, parsed text, previews, reply
 * buttons, images, audio and video onto a CommentViewHolder. The adapter never reorders comments:
 * the sort toggle only flips sortAscending, stores it in CommentOrderPrefs and asks sortListener
 * to reload.
 */
package es.fenralio.schoolmates.main.comment.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import es.fenralio.R;
import es.fenralio.schoolmates.AppUtils;
import es.fenralio.schoolmates.CommentOrderPrefs;
import es.fenralio.schoolmates.DateFormats;
import es.fenralio.schoolmates.main.ImageUtils;
import es.fenralio.schoolmates.main.SettingActivity;
import es.fenralio.schoolmates.main.comment.BottomCommentHolder;
import es.fenralio.schoolmates.main.comment.CommentBase;
import es.fenralio.schoolmates.main.comment.TopCommentHolder;
import es.fenralio.schoolmates.main.comment.listener.CommentRefreshListener;
import es.fenralio.schoolmates.main.post.Comment;
import es.fenralio.schoolmates.main.post.CommentViewHolder;
import es.fenralio.schoolmates.main.post.LikeClickListener;
import es.fenralio.schoolmates.main.post.LinkPreviewHelper;
import es.fenralio.schoolmates.main.post.NameBinder;
import es.fenralio.schoolmates.main.post.PostActionCallbacks;
import es.fenralio.schoolmates.main.post.PostTypeUtils;
import es.fenralio.schoolmates.main.post.TextParseResult;
import es.fenralio.schoolmates.main.post.YouTubeBinder;
import es.fenralio.schoolmates.utils.AudioPlayer;
import es.fenralio.schoolmates.utils.CommentClickListener;
import es.fenralio.schoolmates.video.VideoManager;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

public final class SubCommentAdapter extends ArrayAdapter<Comment> {
    /**
     * Also handed to ArrayAdapter as its backing list; getView needs at least one element, since
     * row 0 always reads element 0.
     */
    public final List<Comment> comments;
    public Comment topComment;
    /**
     * Loaded from CommentOrderPrefs in the constructor, flipped by the sort button, and used for
     * that button's label each time the title row is bound.
     */
    public boolean sortAscending = false;
    private CommentRefreshListener sortListener;
    private PostActionCallbacks replyListener;
    private CommentBase parent;
    private int layoutRes;
    private VideoManager videoManager;
    private AudioPlayer audioPlayer;
    /**
     * ListView needs every value from getItemViewType to be below getViewTypeCount, so the types
     * 0, 1 and 2 need a count of 3.
     */
    private final int viewTypeCount = 3;
    private final int typeTop = 0;
    private final int typeTitle = 1;
    private final int typeBottom = 2;

    public SubCommentAdapter(
            final CommentBase parent,
            AudioPlayer audioPlayer,
            final Comment topCmt, final List<Comment> cmts,
            CommentRefreshListener sortListener,
            PostActionCallbacks replyListener,
            VideoManager videoManager) {
        super(parent, R.layout.layout_sub_comment_top, cmts);
        this.parent = parent;
        this.layoutRes = R.layout.layout_sub_comment_top;
        this.topComment = topCmt;
        this.comments = cmts;
        this.sortListener = sortListener;
        this.replyListener = replyListener;
        this.audioPlayer = audioPlayer;
        this.videoManager = videoManager;
        sortAscending = CommentOrderPrefs.isReverseComment(parent);
    }

    @Override
    public int getCount() {
        // One extra row for the title: four comments give five rows, namely comment 0, the title,
        // then comments 1 to 3.
        return this.comments.size() + 1;
    }

    @Override
    public int getViewTypeCount() {
        return this.viewTypeCount;
    }

    @Override
    public int getItemViewType(int pos) {
        if (pos == 0) {
            return typeTop;
        } else if (pos == 1) {
            return typeTitle;
        } else {
            return typeBottom;
        }
    }

    @Override
    public View getView(int position, View cv, ViewGroup parent) {
        if (getItemViewType(position) == typeTop) {
            // A recycled view is reused only if its tag holds the right holder type; otherwise a
            // new view and holder replace it.
            if (cv == null || cv.getTag() == null ||
                    !(cv.getTag() instanceof TopCommentHolder)) {
                cv = LayoutInflater.from(getContext())
                        .inflate(R.layout.layout_sub_comment_top, parent, false);
                cv.setTag(new TopCommentHolder(cv, videoManager));
            }

            TopCommentHolder topCmt = (TopCommentHolder) cv.getTag();
            // The top row always shows the first list entry, with isTopComment true so its reply
            // label carries the reply count.
            bindItem(topCmt, comments.get(0), true);

            if (this.videoManager != null) {
                this.videoManager.attachToPostItem(topCmt);
            }

        } else if (getItemViewType(position) == typeTitle) {
            if (cv == null || cv.getTag() == null ||
                    !(cv.getTag() instanceof SubTitleHolder)) {
                cv = LayoutInflater.from(getContext()).inflate(
                        R.layout.layout_comment_sub_title, parent, false);
                cv.setTag(new SubTitleHolder(cv));
            }

            SubTitleHolder holder = (SubTitleHolder) cv.getTag();
            holder.titleText.setText(getContext().getString(R.string.comment_latest_comment));
            String sortStr = sortAscending ? this.parent.getString(R.string.comment_sort_asc) : this.parent.getString(R.string.comment_sort_desc);
            holder.sortButton.setText(sortStr);
            holder.sortButton.setVisibility(View.VISIBLE);

            // A new listener is set on every bind, replacing the one left from the row's previous
            // use.
            holder.sortButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without network the click does nothing; otherwise the order is saved before
                    // onSortOrderChanged, so a reload started there sees it in both the field and
                    // the prefs.
                    if (AppUtils.checkNetwork(SubCommentAdapter.this.parent)) {
                        sortAscending = !sortAscending;
                        CommentOrderPrefs.setReverseComment(SubCommentAdapter.this.parent, sortAscending);
                        if (sortListener != null) {
                            sortListener.onSortOrderChanged();
                        }
                    }
                }
            });
        } else {
            if (cv == null || cv.getTag() == null ||
                    !(cv.getTag() instanceof BottomCommentHolder)) {
                cv = LayoutInflater.from(getContext())
                        .inflate(R.layout.layout_sub_comment_bottom, parent, false);
                cv.setTag(new BottomCommentHolder(cv, videoManager));
            }

            BottomCommentHolder holder = (BottomCommentHolder) cv.getTag();
            // Positions past the title shift back by one: position 2 shows comments.get(1),
            // position 3 shows comments.get(2).
            bindItem(holder, comments.get(position - 1), false);

            if (this.videoManager != null) {
                this.videoManager.attachToPostItem(holder);
            }
        }

        return cv;
    }

    private void bindItem(final CommentViewHolder holder, final Comment item, boolean isTopComment) {
        holder.likeCountView.setText(AppUtils.formatCount(item.like_count) + "");

        // is_like is a Boolean that may be null; null counts as not liked.
        if (item.is_like != null && item.is_like) {
            holder.likeIconView.setImageResource(R.drawable.ic_liked);
        } else {
            holder.likeIconView.setImageResource(R.drawable.ic_not_like);
        }

        holder.likeButton.setOnClickListener(new LikeClickListener(getContext(), item,
                holder.likeCountView, holder.likeIconView));

        NameBinder.bindCommentName(getContext(), item, holder.authorNameView, holder.avatarView);

        int iconRes;
        // A missing or anonymous comment_type gets the secret avatar icon; only a non-null,
        // non-anonymous type gets the social icon.
        if (item.comment_type != null && !PostTypeUtils.isAnonymous(item.comment_type)) {
            iconRes = R.drawable.ic_avatar_social;
        } else {
            iconRes = R.drawable.ic_avatar_secret;
        }

        //display avatar
        if (item.avatar_host != null && item.avatar_url != null) {
            // Both branches pass the icon chosen above; unless host and url are both present, an
            // empty address goes in place of a built one.
            ImageUtils.displayAvatar(ImageUtils.buildHttpUrl(item.avatar_host, item.avatar_url),
                    holder.avatarView, true, iconRes);
        } else {
            ImageUtils.displayAvatar("", holder.avatarView, true, iconRes);
        }

        DateFormat df = DateFormats.dateTimeFormat;
        // create_time is in seconds; multiplying by 1000L turns it into milliseconds in long
        // arithmetic, so 1,700 becomes 1,700,000.
        holder.commentTimeView.setText(df.format(new Date(item.create_time * 1000L)));

        //parse comment text
        TextParseResult parseResult = NameBinder.bindText(
                parent, holder.messageView, item.text, true);

        // Holders are reused across rows, so the preview state is reset before this comment's own
        // preview is chosen.
        holder.resetPreview();

        // A YouTube link takes precedence: the link preview task is cleared and its view hidden.
        if (parseResult.hasYouTube()) {
            YouTubeBinder.bindCommentYoutube(parent, parseResult.youTubeInfo, holder);
            holder.setPreviewTask(null);
            holder.setPreviewVisible(false);
        } else {
            // The binder is called with null on this branch, so every bind goes through it whether
            // or not a video was found.
            YouTubeBinder.bindCommentYoutube(parent, null, holder);

            // A link preview loads only when the parsed text has media and the link preview
            // setting is on.
            if (parseResult.hasMedia() && SettingActivity.linkPreviewEnabled) {
                new StringBuilder("2 - ").append(parseResult.url);
                LinkPreviewHelper.loadLinkPreview(parent, parseResult, holder);
            } else {
                holder.setPreviewTask(null);
                holder.setPreviewVisible(false);
            }
        }

        //linkify tags
        PostTypeUtils.linkifyTags(parent, holder.messageView, item);

        holder.messageView.setOnClickListener(new CommentClickListener(
                parent, item, replyListener));

        // The reply button is optional in the layout; with a null replyListener, taps on it do
        // nothing.
        if (holder.replyButton != null) {
            holder.replyButton.setClickable(true);

            if (isTopComment) {
                holder.replyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (replyListener != null) {
                            replyListener.onReplyTo(item);
                        }
                    }
                });
            } else {
                holder.replyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (replyListener != null) {
                            replyListener.onReplyTo(item);
                        }
                    }
                });
            }
        }

        if (holder.replyView != null) {
            if (isTopComment) {
                // The top row appends its formatted branch_comment_count in parentheses after the
                // reply text; other rows show the reply text alone.
                holder.replyView.setText(this.parent.getString(R.string.reply) + " ("
                        + AppUtils.formatCount(item.branch_comment_count) + ")");
            } else {
                holder.replyView.setText(this.parent.getString(R.string.reply));
            }
        }

        ImageUtils.showPostImages(
                parent, holder.imageContainer, item.img_list, item);

        // The flag setupAudio returns alone sets the media holder's visibility; setupVideo's flag
        // likewise shows or hides the video holder.
        boolean bAudioPlayed = PostTypeUtils.setupAudio(
                getContext(), audioPlayer, holder.mediaHolder, item.media_list, null);

        holder.mediaHolder.setVisible(bAudioPlayed);

        boolean bVideoPlayed = PostTypeUtils.setupVideo(
                holder.videoHolder, item.media_list, item.video_thumbnail_list);

        if (bVideoPlayed) {
            holder.videoHolder.show();
        } else {
            holder.videoHolder.hide();
        }

        // For a comment that has audio or video but null or empty text, the message view is
        // emptied and kept visible.
        if ((bAudioPlayed || bVideoPlayed) && (item.text == null || item.text.isEmpty())) {
            holder.messageView.setText("");
            holder.messageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Views of the title row, looked up once when the row is inflated and kept in the view's tag.
     */
    private final class SubTitleHolder {
        final TextView titleText;
        final TextView sortButton;

        SubTitleHolder(View root) {
            titleText = (TextView) root.findViewById(R.id.txtSubTitle);
            sortButton = (TextView) root.findViewById(R.id.btnSort);
        }
    }
}
