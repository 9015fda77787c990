package es.fenralio.schoolmates.main.post;

/**
 * Callbacks for a tap on the post's comment button and on a comment's reply button.
 */
public interface PostActionCallbacks {
    void onCommentButtonClicked();

    void onReplyTo(Comment comment);
}
