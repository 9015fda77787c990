package es.fenralio.schoolmates.main.comment.listener;

import es.fenralio.schoolmates.main.post.Comment;
import es.fenralio.schoolmates.network.HttpResponse;

import java.util.List;

import org.json.JSONObject;

/**
 * Reports the stages of CommentLoader's requests. The page and offset load callbacks carry the
 * token the load was started with, so answers to older requests can be told apart.
 */
public interface CommentActionListener {
    public void onOffsetLoadFailed(long requestToken);

    public void onPageLoadStarted(long requestToken);

    public void onCommentEdited(long commentId);

    public void onOffsetLoadStarted(long requestToken);

    public void onPageLoadFailed(long requestToken);

    public void onSendFailed(HttpResponse response, JSONObject data);

    public void onSendStarted();

    public void onOffsetLoaded(List<Comment> data, long requestToken);

    public void onCommentSent();

    public void onPageLoaded(List<Comment> moreComments, long requestToken);
}
