/*
 * Lets the user pick a region of an image file named in the launching intent's extras, then writes
 * that region as a JPEG to an output path and reports back through the activity result. onCreate
 * reads the paths, output size and aspect settings from the extras. It then decodes the source,
 * rotates it per its EXIF data and fits it to the screen before handing it to the crop view. The
 * done button runs executeCrop, which crops, scales, saves and may recompress the file; the return
 * button cancels. Both routes end in finishWithResult, and a Vacant event posted on the EventBus
 * closes the screen at any time.
 */
package es.fenralio.schoolmates.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import com.edmodo.cropper.CropImageView;

import de.greenrobot.event.EventBus;
import es.fenralio.R;
import es.fenralio.schoolmates.AppUtils;
import es.fenralio.schoolmates.main.ImageUtils;
import es.fenralio.schoolmates.model2.Vacant;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class CropActivity extends Activity {

    private final String tag = getClass().getSimpleName();
    private CropImageView cropView;
    private String outputPath;
    /**
     * Final pixel size the cropped region is fitted into; each side defaults to 192 when the extra
     * is absent.
     */
    private int outputX;
    private int outputY;
    /**
     * Size limit handed to compressFileIfLarge; with no extra it is Float.MAX_VALUE.
     */
    private float maxFileSizeMb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration happens before the early return below, so even a screen that finishes at
        // once is unregistered in onDestroy.
        EventBus.getDefault().register(this);

        // A recreated instance closes itself instead of rebuilding the crop state.
        if (savedInstanceState != null) {
            finish();
            return;
        }

        setContentView(R.layout.activity_crop);

        TextView txtTitle = (TextView) findViewById(R.id.txtTitle);
        txtTitle.setText(getString(R.string.crop));

        String inputPath = getIntent().getStringExtra("input_path");
        outputPath = getIntent().getStringExtra("output_path");

        outputX = getIntent().getIntExtra("output_x", 192);
        outputY = getIntent().getIntExtra("output_y", 192);

        int ratio_x = getIntent().getIntExtra("aspectRatioX", 1);
        int ratio_y = getIntent().getIntExtra("aspectRatioY", 1);

        boolean isFixedAspectRatio = getIntent().getBooleanExtra("isFixedAspectRatio", true);
        maxFileSizeMb = getIntent().getFloatExtra("max_file_size_in_mb", Float.MAX_VALUE);

        cropView = ((CropImageView) findViewById(R.id.imgCrop));
        cropView.setAspectRatio(ratio_x, ratio_y);
        cropView.setFixedAspectRatio(isFixedAspectRatio);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        int orientation = ImageUtils.getExifRotationDegrees(inputPath);
        // The 90 and 270 degree cases are flagged because the stored width and height trade places
        // once the image is rotated.
        boolean swapDimensions = (orientation == 90 || orientation == 270);
        Bitmap inputBitmap = ImageUtils.decodeSampledBitmap(inputPath, dm.widthPixels, dm.heightPixels, swapDimensions);

        if (inputBitmap != null) {
            int exifOrientation = ImageUtils.getExifOrientation(inputPath);
            inputBitmap = ImageUtils.transformBitmap(inputBitmap, exifOrientation);
        }

        if (inputBitmap != null) {
            inputBitmap = scaleToScreen(inputBitmap, dm);
        }

        // Any failure in decoding, rotation or scaling arrives here as a null bitmap, so the user
        // gets one invalid-image toast.
        if (inputBitmap == null) {

            AppUtils.showToast(this, R.string.crop_invalid_image);
            finish();
        }

        cropView.setImageBitmap(inputBitmap);
    }

    private static Bitmap scaleToScreen(Bitmap source, DisplayMetrics dm) {
        Bitmap preScale = source;
        if (source == null) {
            return null;
        }
        int dstWidth = dm.widthPixels;
        int dstHeight = dm.heightPixels;
        int width = source.getWidth();
        int height = source.getHeight();

        // The image is fitted inside the screen only when at least one side is no larger than the
        // screen. Example: screen 1080x1920, image 800x2400 gives min(1.35, 0.8) = 0.8, so the
        // image becomes 640x1920. An image larger on both sides is kept as it is.
        if (dstWidth >= width || dstHeight >= height) {
            try {
                float minScale = Math.min(((float) dstWidth / width), ((float) dstHeight / height));

                Matrix m = new Matrix();
                m.postScale(minScale, minScale);
                preScale = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), m, true);
            } catch (OutOfMemoryError e) {
                // keep the unscaled bitmap when there is not enough memory
            }
        }

        return preScale;
    }

    public void cancelCrop(View view) {
        finishWithResult(false, getString(R.string.crop_cancelled));
    }

    /**
     * An IllegalArgumentException or an OutOfMemoryError during crop, scale or save leaves result
     * false, and the out-of-memory case also shows a toast.
     */
    public void executeCrop(View view) {
        boolean result = false;
        Bitmap cropped = null;

        try {
            cropped = cropView.getCroppedImage();
            cropped = BitmapUtils.scaleBitmap(cropped, outputX, outputY, BitmapUtils.ScaleType.FIT);
            result = saveBitmap(cropped);

        } catch (IllegalArgumentException ex) {

        } catch (OutOfMemoryError oom) {

            AppUtils.showToast(this, R.string.crop_fail_oom);
            result = false;
        }

        if (result && cropped != null) {

            // compressFileIfLarge returns the path to report, or null, which ends the screen with
            // a compression error instead of the success message.
            outputPath = ImageUtils.compressFileIfLarge(outputPath, cropped, maxFileSizeMb);

            if (outputPath == null) {
                finishWithResult(false, getString(R.string.error_in_compressing_image));
                return;
            }
        }

        finishWithResult(result, result ? getString(R.string.crop_success) : getString(R.string.crop_failed));
    }

    private boolean saveBitmap(Bitmap bitmap) {
        boolean saved = false;
        File outFile = new File(outputPath);
        FileOutputStream out;
        try {
            out = new FileOutputStream(outFile);
            // Quality 100 keeps full JPEG quality; saved is true only when compress succeeded and
            // the stream closed without an exception.
            boolean compressed = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();

            saved = compressed;

        } catch (FileNotFoundException ex) {

        } catch (IOException ioEx) {

        }

        return saved;
    }

    /**
     * The result code is always RESULT_OK, so callers must read the success extra. The launching
     * intent is reused, so its own extras come back alongside success, message and output_path.
     */
    private void finishWithResult(boolean status, String message) {
        Intent intent = getIntent();
        intent.putExtra("success", status);
        intent.putExtra("message", message);
        intent.putExtra("output_path", outputPath);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Called by EventBus when a Vacant event is posted, and closes the screen.
     */
    public void onEvent(Vacant e) {
        finish();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnReturn:
                cancelCrop(view);
                break;
            case R.id.btnDone:
                executeCrop(view);
                break;
            default:
                break;
        }
    }

}
