/*
 * Fullscreen variant of the aspect-fitting SurfaceView: onMeasure fits the video inside the
 * measured space by shrinking one side, and falls back to default measuring while the video size
 * is unknown.
 */
package es.fenralio.schoolmates.video;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * Video player, fullscreen version
 */
public class CustomVideoViewFullscreen extends SurfaceView {


    /**
     * Zero until set by classes in this package; both must be positive before fitting applies.
     */
    int videoWidth, videoHeight;

    public CustomVideoViewFullscreen(Context context) {
        super(context);
    }

    public CustomVideoViewFullscreen(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomVideoViewFullscreen(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CustomVideoViewFullscreen(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(videoWidth, widthMeasureSpec);
        int height = getDefaultSize(videoHeight, heightMeasureSpec);
        if (videoWidth > 0 && videoHeight > 0) {
            // Example: a portrait 720x1280 video in 1920x1080 gives 720*1080 = 777600, less than
            // 1920*1280, so the else branch sets width to 1080*720/1280 = 607.
            if (videoWidth * height > width * videoHeight) {
                height = width * videoHeight / videoWidth;
            } else if (videoWidth * height < width * videoHeight) {
                width = height * videoWidth / videoHeight;
            }
        }
        setMeasuredDimension(width, height);
    }
}
