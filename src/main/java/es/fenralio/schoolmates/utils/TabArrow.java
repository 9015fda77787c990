/*
 * Draws an open chevron pointing left or right, styled from layout attributes, and can act as a
 * previous/next button for a MyTabPageIndicator. When an indicator id is given, onAttachedToWindow
 * finds the indicator under the parent and installs a click listener that selects the neighbouring
 * tab. onMeasure copies the indicator's measured height. readAttributes runs in every constructor
 * and configures the single stroke paint that onDraw uses.
 */
package es.fenralio.schoolmates.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import es.fenralio.R;

public class TabArrow extends View {

    private final Paint paint = new Paint();
    private boolean hideTopBorder = false;
    private boolean show = true;
    private boolean arrowPointsLeft = true;
    /**
     * The default stroke comes from the indicator's tab padding, treated as dp and scaled by
     * density in readAttributes.
     */
    private int strokeWidth = MyTabPageIndicator.tabPadding;
    private int arrowColor = Color.GRAY;
    private int arrowBackground = Color.argb(0, 0, 0, 0);
    private int strokeColor = Color.GRAY;
    private int indicatorId = -1;
    /**
     * Distance in pixels from the view's bottom, used to derive the drawing height in onDraw. The
     * attribute default is also 18 pixels.
     */
    private int bottomOffset = 18;
    /**
     * Fractions of the drawing height and width that the chevron spans.
     */
    private float arrowHeightRatio = 0.3125f;
    private float arrowWidthRatio = 0.8f;

    public TabArrow(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public TabArrow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public TabArrow(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        readAttributes(context, attrs);
    }

    public void setIsShow(boolean isShow){
        show = isShow;
        // Hiding only skips drawing; the click listener, if one is set, still works.
        invalidate();
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        float density = context.getResources().getDisplayMetrics().density;
        // Scaling happens before the attributes are read, so an explicit stroke attribute, already
        // in pixels, replaces the scaled default.
        strokeWidth = (int) (strokeWidth * density);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TabArrow);
        int N = typedArray.getIndexCount();
        // Only attributes present in the XML are visited, so absent ones keep the field defaults.
        // The cases are the styleable's positions; for example, 7 is the arrow direction.
        for (int i = 0; i < N; i++) {
            int attr = typedArray.getIndex(i);
            switch (attr) {
                case 0:
                    hideTopBorder = typedArray.getBoolean(attr, false);
                    break;
                case 1:
                    arrowColor = typedArray.getColor(attr, Color.GRAY);
                    break;
                case 2:
                    strokeWidth = typedArray.getDimensionPixelSize(attr, 10);
                    break;
                case 3:
                    bottomOffset = typedArray.getDimensionPixelSize(attr, 18);
                    break;
                case 4:
                    arrowBackground = typedArray.getColor(attr, Color.argb(0, 0, 0, 0));
                    break;
                case 5:
                    strokeColor = typedArray.getColor(attr, Color.GRAY);
                    break;
                case 6:
                    indicatorId = typedArray.getResourceId(attr, -1);
                    break;
                case 7:
                    arrowPointsLeft = typedArray.getBoolean(attr, true);
                    break;
                case 8:
                    arrowHeightRatio = typedArray.getFloat(attr, 0.3125f);
                    break;
                case 9:
                    arrowWidthRatio = typedArray.getFloat(attr, 0.8f);
                    break;
            }
        }
        typedArray.recycle();

        // The paint is set up after the loop so that it reflects any attribute overrides. It uses
        // the stroke colour, and the ROUND join rounds the chevron's tip.
        paint.setStrokeWidth(strokeWidth);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(strokeColor);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (indicatorId != -1 && getParent() instanceof ViewGroup) {
            // findViewById on the parent searches the parent's whole subtree, so the indicator may
            // be a sibling or nested deeper.
            View indicatorView = ((ViewGroup)getParent()).findViewById(indicatorId);
            if (indicatorView != null && indicatorView instanceof MyTabPageIndicator) {
                setIndicator((MyTabPageIndicator) indicatorView);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (indicatorId != -1 && getParent() instanceof ViewGroup) {
            View indicatorView = ((ViewGroup)getParent()).findViewById(indicatorId);
            if (indicatorView != null && indicatorView instanceof MyTabPageIndicator) {
                int width = widthMeasureSpec;
                // The width spec passes through unchanged. The height is forced to the indicator's
                // current measured height, which is 0 if the indicator has not been measured yet.
                int height = MeasureSpec.makeMeasureSpec(indicatorView.getMeasuredHeight(),
                        MeasureSpec.EXACTLY);
                super.onMeasure(width, height);
                return;
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // bottomOffset is measured from the bottom of the view.
        // With height 120, offset 18 and stroke 6, top is 108 and canvasHeight is 105.
        int top = getHeight() - bottomOffset + strokeWidth;

        if (show) {
            int canvasHeight = top - strokeWidth / 2;

            int canvasWidth = getWidth();

            // Continuing the example above with width 60: arrowHeight = (int)(105*0.3125) = 32 and
            // arrowWidth = 48.
            int arrowHeight = (int) (canvasHeight * arrowHeightRatio);
            int arrowWidth = (int) (canvasWidth * arrowWidthRatio);

            Path path = new Path();

            if (arrowPointsLeft) {
                // Left-pointing chevron from (54, 33) to the tip at (6, 52) and back to (54, 71).
                // The vertical spread adds one stroke width to arrowHeight.
                path.moveTo((canvasWidth + arrowWidth) / 2, (canvasHeight - arrowHeight - strokeWidth) / 2);
                path.lineTo((canvasWidth - arrowWidth) / 2, canvasHeight / 2);
                path.lineTo((canvasWidth + arrowWidth) / 2, (canvasHeight + arrowHeight + strokeWidth) / 2);
            } else {
                // Mirror image: it starts at (6, 33) and has its tip on the right at (54, 52).
                path.moveTo((canvasWidth - arrowWidth) / 2, (canvasHeight - arrowHeight - strokeWidth) / 2);
                path.lineTo((canvasWidth + arrowWidth) / 2, canvasHeight / 2);
                path.lineTo((canvasWidth - arrowWidth) / 2, (canvasHeight + arrowHeight + strokeWidth) / 2);
            }

            canvas.drawPath(path, paint);
        }
    }

    public void setHideTopBorder(boolean hideTopBorder) {
        this.hideTopBorder = hideTopBorder;
    }
    private void setIndicator(final MyTabPageIndicator indicator) {
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (indicator != null) {
                    if (arrowPointsLeft) {
                        // The neighbouring index is passed unchecked, so on tab 0 a left arrow
                        // asks for -1.
                        indicator.selectTab(indicator.getSelectedTabIndex() - 1);
                    } else {
                        indicator.selectTab(indicator.getSelectedTabIndex() + 1);

                    }
                }
            }
        });
    }
}
