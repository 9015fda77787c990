/*
 * Stand-in for com.jni.bitmap_operations.JniBitmapHolder of the JniBitmapOperations library,
 * whose native part can't be had. It keeps its own copy of the stored bitmap, as the library keeps
 * the pixels in native memory, and does the same transforms in Java with android.graphics.Matrix.
 */
package com.jni.bitmap_operations;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class JniBitmapHolder {
    private Bitmap stored;

    public JniBitmapHolder() {
    }

    public void storeBitmap(final Bitmap bitmap) {
        if (stored != null) {
            freeBitmap();
        }
        stored = bitmap.copy(bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888, true);
    }

    public void rotateBitmapCcw90() {
        transform(rotation(-90));
    }

    public void rotateBitmapCw90() {
        transform(rotation(90));
    }

    public void rotateBitmap180() {
        transform(rotation(180));
    }

    public void flipBitmapHorizontal() {
        Matrix matrix = new Matrix();
        matrix.setScale(-1, 1);
        transform(matrix);
    }

    public void flipBitmapVertical() {
        Matrix matrix = new Matrix();
        matrix.setScale(1, -1);
        transform(matrix);
    }

    /** The stored bitmap, which the holder then lets go of. */
    public Bitmap getBitmapAndFree() {
        Bitmap bitmap = stored;
        stored = null;
        return bitmap;
    }

    public void freeBitmap() {
        if (stored != null) {
            stored.recycle();
            stored = null;
        }
    }

    private static Matrix rotation(float degrees) {
        Matrix matrix = new Matrix();
        matrix.setRotate(degrees);
        return matrix;
    }

    private void transform(Matrix matrix) {
        if (stored == null) {
            return;
        }
        Bitmap result = Bitmap.createBitmap(stored, 0, 0, stored.getWidth(), stored.getHeight(), matrix, false);
        if (result != stored) {
            stored.recycle();
            stored = result;
        }
    }
}
