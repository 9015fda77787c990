/*
 * Caches the avatar, name and message views of a reply sub-layout. With a null view every field,
 * layout included, stays null, so callers need to check layout before binding.
 */
package es.fenralio.schoolmates.main.post;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import es.fenralio.R;

public final class ReplyViewHolder {

    public TextView nameView;

    public TextView messageView;

    public ImageView avatarView;

    public View layout;

    public ReplyViewHolder(View v) {
        if (v != null) {
            layout = v;
            avatarView = (ImageView) v.findViewById(R.id.imgAvatar);
            nameView = (TextView) v.findViewById(R.id.txtAuthorName);
            messageView = (TextView) v.findViewById(R.id.txtMessage);
        }
    }
}
