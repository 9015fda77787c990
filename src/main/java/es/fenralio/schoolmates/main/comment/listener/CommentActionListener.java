package es.fenralio.schoolmates.main.comment.listener;

import es.fenralio.schoolmates.main.post.Comment;
import es.fenralio.schoolmates.network.HttpResponse;

import java.util.List;

import org.json.JSONObject;

/**
 * Per-comment events carry the comment's long id; the load and append callbacks pass the comments
 * together with a nextId value.
 */
public interface CommentActionListener {
    public void onCommentDeleted(long commentId);

    public void onCommentReported(long commentId);

    public void onCommentLiked(long commentId);

    public void onCommentRemoved(long commentId);

    public void onCommentExpanded(long commentId);

    public void onNetworkResult(HttpResponse response, JSONObject data);

    public void onCommentsCleared();

    public void onCommentsAppended(List<Comment> data, long nextId);

    public void onRefreshDone();

    public void onCommentsLoaded(List<Comment> moreComments, long nextId);
}
