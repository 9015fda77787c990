/*
 * An ImageView that, in MATRIX scale mode, rescales its drawable every time its frame is set so
 * that the image covers the whole view from the top-left corner. It also offers a static check
 * that a width and height stay within a 1.8 long-to-short ratio.
 */
package es.fenralio.schoolmates.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Matrix;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CustomImageView extends ImageView {

    public CustomImageView(Context context) {
        super(context);
    }

    public CustomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public CustomImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CustomImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {

        float widthDiff = r - l;
        float heightDiff = b - t;

        if (getDrawable() != null && getScaleType() == ScaleType.MATRIX) {

            float imageWidth = getDrawable().getIntrinsicWidth();
            float imageHeight = getDrawable().getIntrinsicHeight();
            float scale = 1.0f;

            // Both branches take the larger of the two ratios, so the image always fills the frame
            // and overflows on one axis. Example: frame 400x300 and image 200x200 give max(2.0,
            // 1.5) = 2.0, so the image is 400x400 and 100 pixels fall below the view.
            if (widthDiff < imageWidth || heightDiff < imageHeight) {
                float scaleWidth = (widthDiff / imageWidth);
                float scaleHeight = (heightDiff / imageHeight);
                scale = Math.max(scaleWidth, scaleHeight);
            } else if (widthDiff >= imageWidth && heightDiff >= imageHeight) {
                float scaleWidth = (widthDiff / imageWidth);
                float scaleHeight = (heightDiff / imageHeight);
                scale = Math.max(scaleWidth, scaleHeight);
            }

            Matrix matrix = getImageMatrix();
            // Scaling about (0, 0) anchors the image at the top-left, so any overflow is cut from
            // the right or bottom.
            matrix.setScale(scale, scale, 0, 0);
            setImageMatrix(matrix);
        }

        return super.setFrame(l, t, r, b);
    }

    /**
     * Zero or negative sizes count as within the ratio. Otherwise the long side is divided by the
     * short one: 1920x1080 gives about 1.78 and passes, while 2000x1000 gives 2.0 and fails.
     */
    public static boolean isWithinAspectRatio(float actualWidth, float actualHeight) {
        if ((actualWidth <= 0) || (actualHeight <= 0)) {
            return true;
        }

        float aspectRatio = actualHeight;
        float wantedAspectRatio = actualWidth;

        if (actualWidth >= actualHeight) {
            aspectRatio = actualWidth;
            wantedAspectRatio = actualHeight;
        }

        float ratio = (aspectRatio / wantedAspectRatio);

        if (ratio <= 1.8) {
            return true;
        } else {
            return false;
        }
    }

}
