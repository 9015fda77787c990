/*
 * Holds the views of one comment row so an adapter can bind a comment without looking views up
 * again. The constructor finds each view by id in the given row once, builds a nested reply holder
 * for the reply sub-layout, passes the holder and the row to bindViews, and then wraps the media
 * and video areas in their own controller objects. Every field is public and set only in the
 * constructor, so a row layout that lacks one of the ids leaves that field null.
 */
package es.fenralio.schoolmates.main.post;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import es.fenralio.R;
import es.fenralio.schoolmates.main.LinkPreviewHolder;
import es.fenralio.schoolmates.utils.PhotoArrangeLayout;
import es.fenralio.schoolmates.video.VideoController;
import es.fenralio.schoolmates.video.VideoManager;

public class CommentViewHolder extends LinkPreviewHolder {
    public TextView authorNameView;

    public TextView commentTimeView;

    public TextView messageView;

    public TextView likeCountView;

    public ImageView likeIconView;

    public View likeButton;

    public PhotoArrangeLayout imageContainer;

    public View replyButton;

    public TextView replyView;

    public VideoController videoHolder;

    public AudioControls mediaHolder;

    public View youtubeLayout;

    public TextView youtubeTextView;

    public ImageView youtubeImageView;

    public TextView remainView;

    public ImageView avatarView;

    public ReplyViewHolder subHolder;

    public CommentViewHolder(View v, VideoManager videoManager) {
        super();

        avatarView = (ImageView) v.findViewById(R.id.imgAvatar);
        authorNameView = (TextView) v.findViewById(R.id.txtAuthorName);
        commentTimeView = (TextView) v.findViewById(R.id.txtCommentTime);
        messageView = (TextView) v.findViewById(R.id.txtMessage);
        likeCountView = (TextView) v.findViewById(R.id.txtCommentLikeCount);
        likeButton = v.findViewById(R.id.btnCommentLike);
        likeIconView = (ImageView) v.findViewById(R.id.imgCommentLike);
        imageContainer = (PhotoArrangeLayout) v.findViewById(R.id.imageContainer);
        replyButton = v.findViewById(R.id.btnReply);
        replyView = (TextView) v.findViewById(R.id.txtReply);
        youtubeTextView = (TextView) v.findViewById(R.id.txtYoutube);
        youtubeLayout = v.findViewById(R.id.layoutYoutube);
        youtubeImageView = (ImageView) v.findViewById(R.id.imgYoutube);
        remainView = (TextView) v.findViewById(R.id.txtCommentRemain);

        // ReplyViewHolder accepts a null view, so a row without the reply sub-layout still gets a
        // holder, with all of its fields null.
        subHolder = new ReplyViewHolder(v.findViewById(R.id.layoutSubHolder));

        bindViews(this, v);

        mediaHolder = new AudioControls(v.findViewById(R.id.layoutMedia), null, null);
        // The shared VideoManager is passed through so this row's player is built against it; the
        // two trailing arguments are left null here, as they are for the audio controls.
        videoHolder = new VideoController(videoManager, v.findViewById(R.id.videoPlayer), null, null);
    }
}
