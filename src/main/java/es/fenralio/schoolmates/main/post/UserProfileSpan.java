/*
 * A clickable text span for one user that records each click in static fields and, unless it only
 * records, opens ProfileActivity with the user's id. updateDrawState draws the span without
 * underline, in a normal typeface and a fixed opaque gray.
 */
package es.fenralio.schoolmates.main.post;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import es.fenralio.schoolmates.main.profile.ProfileActivity;

public final class UserProfileSpan extends ClickableSpan {

    /**
     * Set on every click, including clicks on a span that only records the click, before any
     * profile navigation.
     */
    public static boolean clicked = false;
    /**
     * Static and shared by all spans; this class sets it on each click and never clears it.
     */
    public static Long lastClickedUserId;

    private final Context context;
    private final long userId;
    private boolean recordClickOnly;

    public UserProfileSpan(Context context, long userId, boolean recordClickOnly) {
        this.context = context;
        this.userId = userId;
        this.recordClickOnly = recordClickOnly;
    }

    @Override
    public final void onClick(View widget) {
        clicked = true;
        lastClickedUserId = userId;
        if (recordClickOnly) {
            // the click is only recorded; CommentClickListener opens the profile
        } else {
            // With a null context the click is still recorded, but nothing is opened.
            if (context != null) {
                Intent intent = new Intent(context, ProfileActivity.class);
                intent.putExtra("KEY_USER_ID", userId);
                context.startActivity(intent);
            }
        }
    }

    @Override
    public final void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setUnderlineText(false);
        // Typeface.create derives the NORMAL style from the current typeface, so a bold or italic
        // paint is drawn regular for this span.
        ds.setTypeface(Typeface.create(ds.getTypeface(),
                        Typeface.NORMAL)
        );
        ds.setColor(Color.argb(0xff, 99, 96, 96));
    }
}
