/*
 * Scales a bitmap into a new ARGB_8888 bitmap by drawing a chosen source rectangle into a chosen
 * destination rectangle. The ScaleType value decides both rectangles.
 */
package es.fenralio.schoolmates.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public final class BitmapUtils {
    /**
     * CENTER_CROP crops the source to the target's aspect ratio and fills width x height. FIT
     * keeps the whole source and shrinks the output to fit inside width x height. Any other value
     * stretches the whole source to width x height. Example: a 400x300 source scaled to 200x200
     * reads Rect(50,0,350,300) under CENTER_CROP and yields a 200x150 bitmap under FIT.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height, int scaleType) {
        Rect src;
        int srcWidth = bitmap.getWidth();
        int srcHeight = bitmap.getHeight();
        // source rectangle: centered crop to the target aspect ratio, or the whole bitmap
        if (scaleType == ScaleType.CENTER_CROP) {
            float ratio = ((float) width) / ((float) height);
            if (((float) srcWidth) / ((float) srcHeight) > ratio) {
                int nw = (int) (((float) srcHeight) * ratio);
                int left = (srcWidth - nw) / 2;
                src = new Rect(left, 0, left + nw, srcHeight);
            } else {
                int nh = (int) (((float) srcWidth) / ratio);
                int top = (srcHeight - nh) / 2;
                src = new Rect(0, top, srcWidth, top + nh);
            }
        } else {
            src = new Rect(0, 0, srcWidth, srcHeight);
        }
        Rect dest;
        // destination rectangle: fitted inside the target keeping the source ratio, or the full target
        if (scaleType == ScaleType.FIT) {
            float ratio = ((float) srcWidth) / ((float) srcHeight);
            if (ratio > ((float) width) / ((float) height)) {
                dest = new Rect(0, 0, width, (int) (((float) width) / ratio));
            } else {
                dest = new Rect(0, 0, (int) (((float) height) * ratio), height);
            }
        } else {
            dest = new Rect(0, 0, width, height);
        }
        // The output is sized to dest, so under FIT it can be smaller than requested in one
        // dimension.
        Bitmap output = Bitmap.createBitmap(dest.width(), dest.height(), Bitmap.Config.ARGB_8888);
        // Paint.FILTER_BITMAP_FLAG filters pixels while scaling.
        new Canvas(output).drawBitmap(bitmap, src, dest, new Paint(Paint.FILTER_BITMAP_FLAG));
        return output;
    }

    /**
     * Only 1 and 2 are named here; any other int falls through to the stretch case in scaleBitmap.
     */
    public static final class ScaleType {
        public static final int CENTER_CROP;
        public static final int FIT;

        static {
            CENTER_CROP = 1;
            FIT = 2;
        }

        protected ScaleType() {
        }
    }
}
