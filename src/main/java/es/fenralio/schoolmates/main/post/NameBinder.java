/*
 * Binds comment text and author names into list views that may be recycled. bindText shows the
 * text, shortening long text while keeping the full string in the view's tag, then linkifies it
 * and returns the parse result. bindNameViews picks the label and color by whether the post is
 * anonymous and whether the author owns the post, and wires or clears profile click listeners;
 * bindCommentName feeds a Comment's fields into it with clicks enabled.
 */
package es.fenralio.schoolmates.main.post;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import es.fenralio.R;
import es.fenralio.schoolmates.AppUtils;
import es.fenralio.schoolmates.main.ProfileClickListener;

public final class NameBinder {
    public static TextParseResult bindText(Context context, TextView textView, String text, boolean clickable) {
        TextParseResult parseResult;
        // Cleared first so a recycled view never keeps the full text of an earlier item in its
        // tag.
        textView.setTag(null);

        if (text != null && !text.isEmpty()) {
            PostTypeUtils.TruncatedText truncatedText = PostTypeUtils.truncateText(text,
                    4, 100);
            // When truncateText, called with limits 4 and 100, reports the text as cut, the
            // shortened text is shown and the full text is kept in the tag.
            if (truncatedText.truncated) {
                textView.setTag(text);
                textView.setText(truncatedText.text);
                parseResult = AppUtils.linkifyAndTrack(context, textView);
            } else {
                textView.setText(text);
                parseResult = AppUtils.linkifyAndTrack(context, textView);
            }
            textView.setVisibility(View.VISIBLE);
        } else {
            textView.setVisibility(View.GONE);
            // Null or empty text hides the view and returns an empty result rather than null.
            parseResult = new TextParseResult();
        }

        // Runs after linkifying, turning off click, long click, focus and the movement method on
        // the already bound view.
        if (!clickable) {
            if (textView != null) {
                textView.setClickable(false);
                textView.setLongClickable(false);

                textView.setFocusable(false);
                textView.setFocusableInTouchMode(false);
                textView.setMovementMethod(null);
            }
        }

        return parseResult;
    }

    public static void bindCommentName(Context context, final Comment c, TextView nameView, ImageView avatarView) {

        bindNameViews(context, nameView, avatarView, c.uid, c.name, c.comment_type, c.is_post_owner, true);
    }

    static void bindNameViews(Context context, TextView nameView, ImageView avatarView, Long userId, String userName, String postType, Boolean isPostOwner, boolean enableClick) {
        final Resources res = context.getResources();
        // A null post type is handled like an anonymous post, so no real name or profile link is
        // shown; a null isPostOwner counts as false.
        if (postType == null || PostTypeUtils.isAnonymous(postType)) {
            if (isPostOwner != null && isPostOwner) {
                nameView.setTextColor(res.getColor(R.color.comment_name_text_host_color));
                nameView.setText(context.getString(R.string.name_for_post_owner));
            } else {
                nameView.setTextColor(res.getColor(R.color.comment_name_text_anonymous_color));
                nameView.setText(context.getString(R.string.name_for_secret_comment));
            }

            // Listeners are cleared on anonymous rows so a recycled view cannot still open the
            // profile of a previous author.
            if (enableClick) {
                if (nameView != null) {
                    nameView.setOnClickListener(null);
                    nameView.setBackgroundResource(R.color.transparent);
                }

                if (avatarView != null) {
                    avatarView.setOnClickListener(null);
                }
            }
        } else {
            if (isPostOwner != null && isPostOwner) {
                nameView.setTextColor(res.getColor(R.color.comment_name_text_owner_color));
            } else {
                nameView.setTextColor(res.getColor(R.color.comment_name_text_others_color));
            }

            nameView.setText(userName);

            if (enableClick) {
                // One listener is shared by the name and the avatar, so both open the same user's
                // profile; with enableClick false any earlier listeners are left as they were.
                ProfileClickListener listener = new ProfileClickListener(context, userId);
                if (nameView != null) {
                    nameView.setOnClickListener(listener);
                    nameView.setBackgroundResource(R.drawable.simple_white_bg_state);
                }

                if (avatarView != null) {
                    avatarView.setOnClickListener(listener);
                }
            }
        }
    }
}
