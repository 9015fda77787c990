/*
 * A TextView that sizes itself to a rounded badge around its text and draws the badge over its own
 * content. Every constructor runs initPaint, which copies the view's text size, text colour and
 * hint colour into a private bold, centred Paint. The hint colour becomes the badge fill.
 * onMeasure derives badgeWidth and badgeHeight from the text bounds plus padding and forces them
 * as the view's exact size. onDraw then reuses those two fields to place the badge against the
 * right edge.
 */
package es.fenralio.schoolmates.pm;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import es.fenralio.R;

public class BadgeTextView extends TextView {

    private Paint paint;
    private Rect  textBounds = new Rect();
    private RectF badgeRect = new RectF();
    /**
     * Field initialisers run before the constructor body, so initPaint overwrites this value with
     * the hint colour.
     */
    private int badgeColor = getResources().getColor(R.color.blue_500);
    private int textColor = Color.WHITE;
    /**
     * These sizes hold 32 only until the first onMeasure replaces them.
     */
    private int badgeHeight = 32;
    private int badgeWidth = 32;
    private int padding;

    public BadgeTextView(Context context) {
        super(context);
        initPaint();
    }

    public BadgeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public BadgeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public BadgeTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextAlign(Paint.Align.CENTER);
        // The text size is copied once, so later text size changes do not reach this paint.
        paint.setTextSize(getTextSize());
        // Converts 4dp to pixels, and the cast truncates: at density 2.625 the 10.5 px result
        // becomes 10.
        padding = (int)
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, getContext().getResources().getDisplayMetrics());
        textColor = getCurrentTextColor();
        badgeColor = getCurrentHintTextColor();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        String text = "";
        if (!TextUtils.isEmpty(getText())) {
            text = getText().toString();
        }
        paint.getTextBounds(text, 0, text.length(), textBounds);
        badgeHeight = textBounds.height() + (padding << 1);
        // With zero or one character the badge is square, so the corner radius of half its height
        // draws a circle.
        if (text.length() == 1 || text.length() == 0)
            badgeWidth = badgeHeight;
        else
            badgeWidth = textBounds.width() + (padding << 1);
        // EXACTLY specs make the view take the badge size whatever the parent offers.
        super.onMeasure(MeasureSpec.makeMeasureSpec(badgeWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(badgeHeight,
                MeasureSpec.EXACTLY));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Shift binds more loosely than minus, so this is (height - badgeHeight) / 2: a 40 px view
        // with a 36 px badge gives top 2.
        badgeRect.top = getHeight() - badgeHeight >> 1;
        badgeRect.bottom = badgeRect.top + badgeHeight;
        badgeRect.right = getWidth();
        badgeRect.left = badgeRect.right - badgeWidth;
        paint.setColor(badgeColor);
        canvas.drawRoundRect(badgeRect, badgeHeight >> 1, badgeHeight >> 1, paint);
        if (!TextUtils.isEmpty(getText())) {
            paint.setColor(textColor);
            float x = badgeRect.left + (badgeWidth >> 1);
            // The baseline sits padding above the badge bottom, matching the text bounds when the
            // text has no descender.
            float y = badgeRect.bottom - padding;
            canvas.drawText(getText().toString(), x, y, paint);
        }
    }

}
