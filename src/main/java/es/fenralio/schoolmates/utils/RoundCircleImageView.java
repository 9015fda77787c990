/*
 * Shows an image clipped to a circle or to a rounded rectangle, with an optional stroked border.
 * Every image setter converts its drawable to a Bitmap, and updateShader builds a BitmapShader
 * scaled to center-crop that bitmap into the content area. onSizeChanged and the border setters
 * rerun updateShader, while onDraw only paints the precomputed shapes with the image paint and the
 * border paint. The constructors finish with initialize, which runs any updateShader call that was
 * deferred because it came before construction ended. The scale type is pinned to CENTER_CROP, and
 * adjustViewBounds cannot be enabled.
 */
package es.fenralio.schoolmates.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

import es.fenralio.R;

public class RoundCircleImageView extends ImageView {

    private static final ScaleType DEFAULT_SCALE_TYPE = ScaleType.CENTER_CROP;
    private static final Bitmap.Config BITMAP_CONFIG = Bitmap.Config.ARGB_8888;

    private final RectF contentRect = new RectF();
    private final RectF bounds = new RectF();
    private final Matrix shaderMatrix = new Matrix();
    private final Paint bitmapPaint = new Paint();
    private final Paint borderPaint = new Paint();

    private int borderColor = Color.BLACK;
    private int borderWidth = 0;
    /**
     * Corner radius in pixels, used only for the rounded-rectangle shape. The attribute-reading
     * constructor defaults it to 4dp converted to pixels.
     */
    private int cornerRadius = 4;

    private Bitmap bitmap;
    private BitmapShader shader;
    private int bitmapWidth;
    private int bitmapHeight;

    private float contentRadius;
    private float borderRadius;

    private ColorFilter colorFilter;

    private boolean initialized;
    /**
     * Set when updateShader is called before initialize has run. An overridden image setter called
     * from the superclass constructor runs before this class's field initializers and constructor
     * body.
     */
    private boolean pendingSetup;

    private RectF viewRect = new RectF();

    private RectF roundRect = new RectF();

    private boolean borderOverlay;
    /**
     * 1 draws a rounded rectangle; any other value draws a circle.
     */
    private int shapeType;

    public RoundCircleImageView(Context context) {
        super(context);
        initialize();
    }

    public RoundCircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Attributes are read by index: 0 border width, 1 border color, 2 overlay flag, 3 corner
        // radius, and 4 shape type, which defaults to 2, a circle.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundCircleImageView, defStyle, 0);
        borderWidth = a.getDimensionPixelSize(0, 0);
        borderColor = a.getColor(1, Color.BLACK);
        borderOverlay = a.getBoolean(2, false);
        shapeType = a.getInt(4, 2);
        cornerRadius = a.getDimensionPixelSize(3,
                (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics()));
        a.recycle();
        initialize();
    }

    public RoundCircleImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void initialize() {
        // Calls the superclass setter directly, because the overridden setScaleType only validates
        // its argument and never stores it.
        super.setScaleType(DEFAULT_SCALE_TYPE);
        initialized = true;

        if (pendingSetup) {
            updateShader();
            pendingSetup = false;
        }
    }

    @Override
    public ScaleType getScaleType() {
        return DEFAULT_SCALE_TYPE;
    }

    @Override
    public void setScaleType(ScaleType scaleType) {
        // Only CENTER_CROP is accepted, and accepting it changes nothing, since getScaleType
        // already reports it.
        if (scaleType != DEFAULT_SCALE_TYPE) {
            throw new IllegalArgumentException(String.format("ScaleType %s not supported.", scaleType));
        }
    }

    @Override
    public void setAdjustViewBounds(boolean adjustViewBounds) {
        if (adjustViewBounds) {
            throw new IllegalArgumentException("adjustViewBounds not supported.");
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (getDrawable() == null) {
            return;
        }

        if (shapeType == 1) {
            // The fill and the border share roundRect and cornerRadius, so the stroke is centred
            // on the image's edge.
            canvas.drawRoundRect(roundRect, cornerRadius, cornerRadius, bitmapPaint);
            if (borderWidth != 0) {
                canvas.drawRoundRect(roundRect, cornerRadius, cornerRadius, borderPaint);
            }
        } else {
            // The circle's centre uses integer halves of the view size. contentRadius bounds the
            // image, and borderRadius is the centre line of the stroke.
            canvas.drawCircle(getWidth() / 2, getHeight() / 2, contentRadius, bitmapPaint);
            if (borderWidth != 0) {
                canvas.drawCircle(getWidth() / 2, getHeight() / 2, borderRadius, borderPaint);
            }
        }
    }
    public void setType(int type) {
        if (shapeType != type) {
            shapeType = type;
            // Values other than 1 and 2 become 2, which draws a circle.
            if (shapeType != 1 && shapeType != 2) {
                shapeType = 2;
            }
            requestLayout();
        }
    }
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // All the geometry depends on the view size, so it is recomputed here. Before the first
        // size change, getWidth and getHeight are 0.
        updateShader();
    }

    public int getBorderColor() {
        return borderColor;
    }

    public void setBorderColor(int borderColor) {
        if (borderColor == this.borderColor) {
            return;
        }

        this.borderColor = borderColor;
        // Only the paint colour changes, so a repaint is enough and the shader is not rebuilt.
        borderPaint.setColor(this.borderColor);
        invalidate();
    }

    public void setBorderColorResource(int borderColorRes) {
        setBorderColor(getContext().getResources().getColor(borderColorRes));
    }

    public int getBorderWidth() {
        return borderWidth;
    }

    public void setBorderWidth(int borderWidth) {
        if (borderWidth == this.borderWidth) {
            return;
        }

        this.borderWidth = borderWidth;
        updateShader();
    }

    public void setBorderOverlay(boolean borderOverlay) {
        if (borderOverlay == this.borderOverlay) {
            return;
        }

        this.borderOverlay = borderOverlay;
        updateShader();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        bitmap = bm;
        updateShader();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // The bitmap is kept separately because the shader needs a Bitmap rather than a Drawable.
        bitmap = drawableToBitmap(drawable);
        updateShader();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        bitmap = drawableToBitmap(getDrawable());
        updateShader();
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        bitmap = drawableToBitmap(getDrawable());
        updateShader();
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        // Compares by reference. The filter goes on the image paint only, not on the border.
        if (cf == this.colorFilter) {
            return;
        }

        this.colorFilter = cf;
        bitmapPaint.setColorFilter(this.colorFilter);
        invalidate();
    }

    private static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        } else if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        try {
            Bitmap bitmap;

            if (drawable instanceof ColorDrawable) {
                // A colour has no intrinsic size, so a 2x2 bitmap filled with it is enough; the
                // shader matrix scales it over the content area.
                bitmap = Bitmap.createBitmap(2, 2, BITMAP_CONFIG);
            } else {
                // A drawable with no intrinsic size reports -1, which makes createBitmap throw
                // IllegalArgumentException. That exception and running out of memory both yield
                // null, and updateShader then returns without changing the paints.
                bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), BITMAP_CONFIG);
            }

            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            return bitmap;
        } catch (OutOfMemoryError | IllegalArgumentException e) {
            return null;
        }
    }

    private void updateShader() {
        // Defers the work until initialize has run; see pendingSetup.
        if (!initialized) {
            pendingSetup = true;
            return;
        }

        if (bitmap == null) {
            return;
        }

        // CLAMP repeats the edge pixels wherever the scaled image does not cover the shape.
        shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setShader(shader);

        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setAntiAlias(true);
        borderPaint.setColor(borderColor);
        borderPaint.setStrokeWidth(borderWidth);

        bitmapHeight = bitmap.getHeight();
        bitmapWidth = bitmap.getWidth();

        bounds.set(0, 0, getWidth(), getHeight());
        // The stroke is centred on its radius, so subtracting the border width keeps the outer
        // edge inside the view. At 200x160 with border 8 the radius is min(76, 96) = 76, and the
        // stroke reaches 80, half the height.
        borderRadius = Math.min((bounds.height() - borderWidth) / 2, (bounds.width() - borderWidth) / 2);


        viewRect.set(0, 0, getWidth(), getHeight());
        roundRect.set(viewRect);
        if (!borderOverlay) {
            // Integer division: a border of 8 insets the rectangle by 2 on each side, and a border
            // of 3 insets it by nothing.
            roundRect.inset(borderWidth/4, borderWidth/4);
        }
        /**
         set background circle layer
         the background circle image is inside the border image
         **/
        contentRect.set(bounds);

        if (!borderOverlay) {
            // Without overlay the image sits inside the full border width; with overlay the border
            // is drawn over the image's edge.
            contentRect.inset(borderWidth, borderWidth);
        }
        contentRadius = Math.min(contentRect.height() / 2, contentRect.width() / 2);

        shaderMatrix.set(null);
        float dx = 0;
        float dy = 0;

        // Center-crop test comparing aspect ratios without division. A 400x200 bitmap in a 184x144
        // content area gives 57600 > 36800, so it is scaled by height to 0.72. It becomes 288 wide
        // and is shifted left by 52, cropping both sides equally.
        if (bitmapWidth * contentRect.height() > contentRect.width() * bitmapHeight) {
            float scale = contentRect.height() / bitmapHeight;
            dx = (contentRect.width() - bitmapWidth * scale) * 0.5f;
            shaderMatrix.setScale(scale, scale);
        } else {
            float scale = contentRect.width() / bitmapWidth;
            dy = (contentRect.height() - bitmapHeight * scale) * 0.5f;
            shaderMatrix.setScale(scale, scale);
        }

        // Offsets are truncated to whole pixels and moved to the content rectangle's corner. In
        // the example above this gives x = -51 + 8 = -43 and y = 8.
        shaderMatrix.postTranslate((int) (dx + 0.5f) + contentRect.left, (int) (dy + 0.5f) + contentRect.top);
        shader.setLocalMatrix(shaderMatrix);

        invalidate();
    }
}
