/*
 * Image span that carries a comment id and draws its drawable centred on the line's height instead
 * of resting on the baseline.
 */
package es.fenralio.schoolmates.main.comment;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

public class CommentImageSpan extends ImageSpan {
    public final long commentId;
    private final String commentText;

    public CommentImageSpan(Drawable b, long commentId, String commentText) {
        super(b);
        this.commentId = commentId;
        this.commentText = commentText;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top,
                     int y, int bottom, Paint paint) {
        // image to draw
        Drawable b = getDrawable();
        canvas.save();
        // Centres the drawable between top and bottom: for a line from 0 to 60 and a drawable 40
        // high, transY = (60 - 0 - 40) / 2 + 0 = 10.
        int transY = (bottom - top - b.getBounds().bottom) / 2 + top;
        canvas.translate(x, transY);
        b.draw(canvas);
        canvas.restore();
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        Drawable d = getDrawable();
        Rect rect = d.getBounds();

        if (fm != null) {
            Paint.FontMetricsInt fmPaint = paint.getFontMetricsInt();
            int fontHeight = (fmPaint.bottom - fmPaint.top);
            int drHeight = rect.bottom - rect.top;
            // The line metrics split the drawable's height around the baseline, shifted by a
            // quarter of the font height: a 40-high drawable and a 20-high font give ascent -25
            // and descent 15, together 40.
            int bottomOffset = drHeight / 2 - fontHeight / 4;
            int topOffset = drHeight / 2 + fontHeight / 4;
            fm.ascent = -topOffset;
            fm.top = -topOffset;
            fm.bottom = bottomOffset;
            fm.descent = bottomOffset;
        }
        return rect.right;
    }
}
