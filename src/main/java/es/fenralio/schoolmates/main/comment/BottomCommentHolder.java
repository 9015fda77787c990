/*
 * Holder for reply rows below the title; its own type lets SubCommentAdapter's instanceof check
 * match recycled bottom rows.
 */
package es.fenralio.schoolmates.main.comment;

import android.view.View;

import es.fenralio.schoolmates.main.post.CommentViewHolder;
import es.fenralio.schoolmates.video.VideoManager;

public final class BottomCommentHolder extends CommentViewHolder {

    public BottomCommentHolder(View itemView, VideoManager listener) {
        super(itemView, listener);
    }

}
