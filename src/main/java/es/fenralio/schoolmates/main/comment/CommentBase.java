package es.fenralio.schoolmates.main.comment;

import es.fenralio.schoolmates.main.gallery.GalleryActivity;

/**
 * Screen that exposes a current comment id and accepts a reply target id.
 */
public abstract class CommentBase extends GalleryActivity {
    public abstract long getCommentId();

    public abstract void setCommentId(long commentId);

    public abstract void setReplyTo(long commentId);
}
