/*
 * A SurfaceView that shrinks one side during measuring so the view keeps the video's aspect ratio
 * within the space offered. Until both videoWidth and videoHeight are positive it measures like a
 * default view.
 */
package es.fenralio.schoolmates.video;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * Video player that keeps the aspect ratio on resize
 */
public class CustomVideoView extends SurfaceView {

    private final String tag = this.getClass().getSimpleName();

    /**
     * Package-visible so classes in this package can set the source size; zero means unknown.
     */
    int videoWidth, videoHeight;

    public CustomVideoView(Context context) {
        super(context);
    }

    public CustomVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CustomVideoView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(videoWidth, widthMeasureSpec);
        int height = getDefaultSize(videoHeight, heightMeasureSpec);
        if (videoWidth > 0 && videoHeight > 0) {
            // Ratios are compared by cross-multiplying instead of dividing. Example: a 1920x1080
            // video in a 1080x1080 box gives 1920*1080 > 1080*1080, so height becomes
            // 1080*1080/1920 = 607 after integer truncation.
            if (videoWidth * height > width * videoHeight) {
                height = width * videoHeight / videoWidth;
            } else if (videoWidth * height < width * videoHeight) {
                width = height * videoWidth / videoHeight;
            }
        }
        setMeasuredDimension(width, height);
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }
}
