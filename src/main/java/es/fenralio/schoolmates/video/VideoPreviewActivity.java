/*
 * Shows a local video for confirmation before it is used. onCreate reads the path and options from
 * intent extras, wires a VideoController to the layout and uses the first frame as the cover;
 * tapping the cover plays through the inherited manager. Next opens VideoThumbnailActivity for a
 * result, and on success this activity returns that result with the video path added.
 */
package es.fenralio.schoolmates.video;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import es.fenralio.R;
import es.fenralio.schoolmates.AppUtils;
import es.fenralio.schoolmates.DialogUtils;
import es.fenralio.schoolmates.main.gallery.GalleryActivity;

/**
 * Preview a video
 */
public class VideoPreviewActivity extends GalleryActivity {

    /**
     * Identifies the thumbnail chooser's result in onActivityResult.
     */
    private final int requestCode = 7001;
    private String videoPath;
    /**
     * notUpload hides the Next button; quitOnBack asks for confirmation before leaving on back.
     */
    private boolean notUpload = false, quitOnBack = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.logActivityName(this);
        setContentView(R.layout.activity_video_preview);
        TextView txtTitle = (TextView) findViewById(R.id.txtTitle);
        txtTitle.setText(R.string.video_confirm);
        findViewById(R.id.btnReturn).setBackgroundResource(R.drawable.simple_white_bg_state);
        if (getIntent() != null) {
            if (getIntent().hasExtra("video")) {
                videoPath = getIntent().getStringExtra("video");
            }
            if (getIntent().hasExtra("not_upload")) {
                notUpload = getIntent().getBooleanExtra("not_upload", true);
            }
            if (getIntent().hasExtra("quit")) {
                quitOnBack = getIntent().getBooleanExtra("quit", false);
            }
        }
        // Without a path there is nothing to preview, so the activity closes.
        if (videoPath == null) {
            finish();
        } else {
            if (notUpload) {
                findViewById(R.id.btnNext).setVisibility(View.GONE);
            }
            // The manager is the inherited videoController field; no pager or refresh layout is
            // passed, so the seek bar gets no conflict listener.
            VideoController videoController = new VideoController(VideoPreviewActivity.this.videoController, findViewById(R.id.videoPlayer), null, null);
            // A null thumbnail URL leaves the gray cover until a decoded frame replaces it below.
            videoController.setVideo(videoPath, null);
            FrameGrabber extractor = FrameGrabber.open(videoPath);
            if (extractor != null) {
                Bitmap thumbBitmap = extractor.getFrameAt(0L);
                // Only one frame is needed, so the grabber is released right away.
                extractor.release();
                if (thumbBitmap != null && videoController.coverView != null) {
                    videoController.coverView.setImageBitmap(thumbBitmap);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnReturn:
                onBackPressed();
                break;
            case R.id.btnNext:
                Intent thumbnailIntent = new Intent(VideoPreviewActivity.this, VideoThumbnailActivity.class);
                thumbnailIntent.putExtra("filepath", videoPath);
                startActivityForResult(thumbnailIntent, requestCode);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // The parent's handler gets the first chance to consume the back press.
        if (!handleBackPress()) {
            if (quitOnBack) {
                DialogUtils.createConfirmDialog(VideoPreviewActivity.this, true, getString(R.string.sure_to_return) + "?", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).show();
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == this.requestCode && resultCode == RESULT_OK) {
            // A null result still yields an intent, so the caller always gets the video path;
            // extras from the chooser, such as the thumbnail, pass through.
            data = data != null ? data : new Intent();
            data.putExtra("video", videoPath);
            setResult(RESULT_OK, data);
            finish();
        }
    }
}
