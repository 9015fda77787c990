package es.fenralio.schoolmates.main.comment.loader;

import android.content.Context;

import es.fenralio.schoolmates.audio.model.AudioAttachment;
import es.fenralio.schoolmates.main.comment.listener.CommentActionListener;
import es.fenralio.schoolmates.main.post.CommentQuery;
import es.fenralio.schoolmates.main.post.CommentQueryParams;
import es.fenralio.schoolmates.main.post.MediaPostContent;
import es.fenralio.schoolmates.main.post.Mention;
import es.fenralio.schoolmates.main.post.PostImage;
import es.fenralio.schoolmates.network.HttpRequestTask;
import es.fenralio.schoolmates.network.RpcRequest;
import es.fenralio.schoolmates.video.model.VideoMedia;

import java.util.ArrayList;

/**
 * Holds the context and the listener that its request listeners report to. Every callback
 * checks the listener for null.
 */
public final class CommentLoader {
    public final Context context;
    final CommentActionListener listener;
    private final int pageSize = 10;


    public CommentLoader(Context ct, CommentActionListener l) {
        this.context = ct;
        this.listener = l;
    }

    /**
     * First page of the replies under branchId: page_comments [postId, 1, pageSize]. The token is
     * handed back with every callback so the caller can drop answers to older requests.
     */
    public final void loadCommentsPage(Long postId, boolean asc, Long branchId, long token) {
        HttpRequestTask task = new HttpRequestTask(context, false, new PageStartListener(this, token));
        task.listener = new PageResponseListener(this, token);
        CommentQueryParams params = new CommentQueryParams().setReverse(asc)
                .setBranchId(branchId).setIsTopLevelComment(false);
        task.start(new RpcRequest("page_comments", params)
                .addToArgs(postId).addToArgs(1).addToArgs(pageSize));
    }

    /**
     * The replies after lastId: offset_comment [postId, lastId, count], with the count signed by
     * the order (+pageSize ascending, -pageSize descending).
     */
    public final void loadCommentsOffset(Long postId, long lastId, boolean asc, Long branchId, long token) {
        HttpRequestTask task = new HttpRequestTask(context, false, new OffsetStartListener(this, token));
        task.listener = new OffsetResponseListener(this, token);
        CommentQuery params = new CommentQuery().setBranchId(branchId).setIsTopLevelComment(false);
        task.start(new RpcRequest("offset_comment", params)
                .addToArgs(postId).addToArgs(lastId).addToArgs(asc ? pageSize : -pageSize));
    }

    /**
     * Sends a reply: reply_comment [replyTo, type, text] with the attachments as kwargs.
     */
    public final void sendComment(Long replyTo, String type, String text, ArrayList<PostImage> images,
                                  ArrayList<Mention> mentions, ArrayList<AudioAttachment> audios,
                                  ArrayList<VideoMedia> videos) {
        HttpRequestTask task = new HttpRequestTask(context, false, new SendStartListener(this));
        task.listener = new SendResponseListener(this);
        MediaPostContent content = new MediaPostContent(images, audios, mentions, videos);
        task.execute(new RpcRequest("reply_comment", content)
                .addToArgs(replyTo).addToArgs(type).addToArgs(text));
    }
}
