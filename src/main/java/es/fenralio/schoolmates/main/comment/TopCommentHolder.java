/*
 * Holder for the first row; its own type lets SubCommentAdapter's instanceof check match recycled
 * top rows.
 */
package es.fenralio.schoolmates.main.comment;

import android.view.View;

import es.fenralio.schoolmates.main.post.CommentViewHolder;
import es.fenralio.schoolmates.video.VideoManager;

public final class TopCommentHolder extends CommentViewHolder {
    public TopCommentHolder(View itemView, VideoManager listener) {
        super(itemView, listener);

    }

}
