/*
 * Lets the user pick a cover frame from a video. onCreate opens a FrameGrabber on the path from
 * the filepath extra; each seek bar move decodes the frame at the matching time, shows it with its
 * mm:ss label and keeps it as the selection. Done asks for confirmation, saves the selected bitmap
 * to the cache and returns its path as the thumbnail extra. The grabber stays open for scrubbing
 * until onDestroy releases it.
 */
package es.fenralio.schoolmates.video;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import es.fenralio.R;
import es.fenralio.schoolmates.AppUtils;
import es.fenralio.schoolmates.DialogUtils;
import es.fenralio.schoolmates.base.BaseActivity;
import es.fenralio.schoolmates.main.ImageUtils;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Preview and choose from thumbnail generated from a video
 */
public class VideoThumbnailActivity extends BaseActivity {

    private FrameGrabber extractor;
    private ImageView thumbnailView;
    private SeekBar seekBar;
    private TextView timeView;
    private String videoPath;
    /**
     * Last decoded frame; null when no grabber opened or the last decode failed, in which case
     * Done returns a null thumbnail path.
     */
    private Bitmap selectedThumbnail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_thumbnail_activiry);
        TextView txtTitle = (TextView) findViewById(R.id.txtTitle);
        txtTitle.setText(R.string.video_choose_cover);
        Intent thisIntent = getIntent();
        if (thisIntent != null) {
            if (thisIntent.hasExtra("filepath")) {
                videoPath = thisIntent.getStringExtra("filepath");
            }
        }
        thumbnailView = (ImageView) findViewById(R.id.img);
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        timeView = (TextView) findViewById(R.id.txtTime);
        // When open returns null, the else branch hides the scrubbing controls and shows a toast.
        extractor = FrameGrabber.open(videoPath);
        if (extractor != null) {
            // Shows the first frame before the seek bar is touched.
            showFrame(0);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Also fires for programmatic progress changes; each call decodes a frame.
                    showFrame(progress);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
        } else {
            seekBar.setVisibility(View.GONE);
            timeView.setVisibility(View.GONE);
            AppUtils.showToast(this, R.string.cannot_extract_thumbnail);
        }
    }

    @Override
    protected void onDestroy() {
        // Released only here because every seek bar move reuses it.
        if (extractor != null) {
            extractor.release();
            extractor = null;
        }
        super.onDestroy();
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnReturn:
                finish();
                break;
            case R.id.btnDone:
                showDialog(DialogUtils.createConfirmDialog(VideoThumbnailActivity.this, true, VideoThumbnailActivity.this.getString(R.string.video_cover_confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Runs only after the user confirms; with no selection the result is
                        // RESULT_OK with a null path.
                        String thumbnailPath = null;
                        if (selectedThumbnail != null) {
                            thumbnailPath = ImageUtils.saveBitmapToCache(VideoThumbnailActivity.this, selectedThumbnail);
                        }
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("thumbnail", thumbnailPath);
                        setResult(RESULT_OK, returnIntent);
                        finish();
                    }
                }));
                break;
        }
    }

    private void showFrame(int progress) {
        if (extractor != null && thumbnailView != null && seekBar != null) {
            // The selection is replaced even by null, so a failed decode clears the previous
            // choice while the image view keeps the old picture.
            selectedThumbnail = extractor.getFrameAt(extractor.getProportionalTime(progress, seekBar.getMax()));
            if (selectedThumbnail != null) {
                thumbnailView.setImageBitmap(selectedThumbnail);
            }
            if (timeView != null) {
                // Example: at 125,000 ms the label reads 02:05, minutes 2 and seconds 125 - 120 =
                // 5; minutes are counted within the hour, so 3,725,000 ms also reads 02:05.
                long dur = extractor.getProportionalTime(progress, seekBar.getMax());
                timeView.setText(String.format(Locale.US, "%02d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes(dur) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(dur)),
                        TimeUnit.MILLISECONDS.toSeconds(dur) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(dur))
                ));
            }
        }
    }
}
