package es.fenralio.schoolmates.main.comment;

import es.fenralio.schoolmates.main.gallery.GalleryActivity;

/**
 * Comment screen that exposes its post id and hears when a comment was edited or deleted.
 */
public abstract class CommentBase extends GalleryActivity {
    public abstract long getPostId();

    public abstract void onCommentEdited(long commentId);

    public abstract void onCommentDeleted(long commentId);
}
