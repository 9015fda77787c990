/*
 * A ScrollView whose own height is capped by a maximum read from its layout attributes whenever
 * that maximum is positive; content taller than the cap scrolls inside it.
 */
package es.fenralio.schoolmates.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

import es.fenralio.R;

public class ScrollViewWithMaxHeight extends ScrollView {
    
    /**
     * A value of 0 means no limit; onMeasure clamps only when the value is positive.
     */
    private int maxHeight = 0;

    public ScrollViewWithMaxHeight(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }
    
    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ScrollViewWithMaxHeight);
        int N = typedArray.getIndexCount();
        for (int i = 0; i < N; i++) {
            int attr = typedArray.getIndex(i);
            switch (attr) {
                // Index 0 of the styleable is the maximum height, in pixels after dimension
                // conversion.
                case 0:
                    maxHeight = typedArray.getDimensionPixelSize(attr, 0);
                    break;
            }
        }
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (maxHeight > 0) {
            int size = MeasureSpec.getSize(heightMeasureSpec);
            int mode = MeasureSpec.getMode(heightMeasureSpec);

            // EXACTLY and AT_MOST keep their mode with the smaller size, so AT_MOST 800 with a
            // maximum of 300 becomes AT_MOST 300. UNSPECIFIED becomes AT_MOST the maximum, so the
            // view can still be shorter than it.
            switch (mode) {
                case MeasureSpec.EXACTLY:
                    size = Math.min(size, maxHeight);
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
                    break;
                case MeasureSpec.AT_MOST:
                    size = Math.min(size, maxHeight);
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.AT_MOST);
                    break;
                case MeasureSpec.UNSPECIFIED:
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
                    break;
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
