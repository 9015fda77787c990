/*
 * Saves the photo on the gallery's current page into the photos directory, either straight from
 * the image loader's disk cache or after loading the image so that it lands in the cache.
 * copyToGallery writes a new JPEG named from a timestamp, then opens a MediaScannerConnection
 * whose MediaScanListener scans the file and disconnects. As a dialog click listener, option 0
 * starts the download for the current page and any other option dismisses the dialog.
 */
package es.fenralio.schoolmates.main.gallery;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import es.fenralio.R;
import es.fenralio.schoolmates.AppUtils;
import es.fenralio.schoolmates.DateFormats;
import es.fenralio.schoolmates.DialogUtils;
import es.fenralio.schoolmates.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.Date;

final class PhotoDownloader implements DialogInterface.OnClickListener {
    final Context context;
    final ViewPager viewPager;
    final GalleryPagerAdapter adapter;
    /**
     * Replaced on each successful copy; MediaScanListener reads it to scan and disconnect.
     */
    MediaScannerConnection scanner;
    private final CharSequence[] options;
    private final String tagName = getClass().getSimpleName();

    public PhotoDownloader(Context context, ViewPager viewPager, GalleryPagerAdapter adapter) {
        this.context = context;
        this.viewPager = viewPager;
        this.adapter = adapter;
        this.options = new CharSequence[]{context.getString(R.string.download_photo), context.getString(R.string.cancel)};
    }

    /**
     * Copia la foto a la galería desde la caché o, si no está en caché, la descarga antes
     */
    final void downloadPhoto(final Context context, String path) {
        // A null path, for example from a missing pager or adapter, only shows the failure toast.
        if (path != null) {
            AppUtils.showToast(context, R.string.download_starts);
            File cachedPhoto = ImageLoader.getInstance().getDiskCache().get(path);
            // The cache copy is tried first. It returns false both when the URL is not cached and
            // when the copy itself fails, and either case falls through to loading the image.
            boolean cached = copyToGallery(cachedPhoto);
            if (cached) {
                if (context != null) {
                    AppUtils.showToastText(context, context.getString(R.string.downloaded_to) + " " + FileUtils.getPhotosDir().getPath());
                }
            } else { // Downloads & Saves
                ImageLoader imageLoader = ImageLoader.getInstance();
                ImageLoadingListener saveListener = new ImageLoadingListener() {
                    @Override
                    public final void onLoadingStarted(String imageUri, View view) {
                    }

                    @Override
                    public final void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        AppUtils.showToast(context, R.string.download_failed);
                    }

                    @Override
                    public final void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                        // Once loading completes, the image is expected in the disk cache under
                        // the same URL key, so the copy is tried again from there.
                        File cachedFile = ImageLoader.getInstance().getDiskCache().get(path);
                        if (PhotoDownloader.this.copyToGallery(cachedFile)) {
                            AppUtils.showToastText(context, context.getString(R.string.downloaded_to) + " " + FileUtils.getPhotosDir().getPath());
                        } else {
                            AppUtils.showToast(context, R.string.download_failed);
                        }
                    }

                    @Override
                    public final void onLoadingCancelled(String imageUri, View view) {
                        AppUtils.showToast(context, R.string.donwload_cancelled);
                    }
                };
                // loadImage returns at once; the outcome is reported only through the listener's
                // callbacks.
                imageLoader.loadImage(path, saveListener);
            }
        } else {
            AppUtils.showToast(context, R.string.download_failed);
        }
    }

    private boolean copyToGallery(File sourceFile) {
        if (sourceFile == null || !sourceFile.exists()) {
            return false;
        }
        new StringBuilder("downloadCachedPhoto with file ").append(sourceFile.getAbsolutePath());
        File parentPath = FileUtils.getSchoolmatesDir();
        if (!parentPath.exists()) {
            parentPath.mkdirs();
        }
        if (!parentPath.exists()) {
            return false;
        }
        // The target name is the current time in fileTimestampFormat plus ".jpg". If a file with
        // that name already exists, the copy is refused and false is returned.
        String currentDate = DateFormats.fileTimestampFormat.format(new Date(System.currentTimeMillis()));
        parentPath = new File(FileUtils.getPhotosDir(), currentDate + ".jpg");
        new StringBuilder("copy cached file to destination path ").append(parentPath.getAbsolutePath());
        if (parentPath.exists()) {
            return false;
        }
        try {
            if (parentPath.createNewFile()) {
                FileUtils.copyFile(sourceFile, parentPath);
            } else {
                return false;
            }
        } catch (IOException e) {
            AppUtils.noOp();
            return false;
        }
        String destinationPath = parentPath.getAbsolutePath();
        // The scanner is created only after the copy succeeded, and it is given the absolute
        // destination path to scan.
        this.scanner = new MediaScannerConnection(this.context, new MediaScanListener(this, destinationPath));
        this.scanner.connect();
        return true;
    }

    static String currentPath(ViewPager pager, GalleryPagerAdapter adapter) {
        // Returns null when the pager or adapter is null. Otherwise it returns the current page's
        // raw URL when showOriginal is set, else its thumbnail URL.
        return (pager == null || adapter == null) ? null : adapter.getFragment(pager.getCurrentItem()).showOriginal ? adapter.getFragment(pager.getCurrentItem()).rawUrl : adapter.getFragment(pager.getCurrentItem()).thumbnailUrl;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Index 0 matches the first entry built in the constructor, the download option.
        switch (which) {
            case 0:
                downloadPhoto(this.context, currentPath(this.viewPager, this.adapter));
                return;
            default:
                DialogUtils.dismissSafely(dialog);
                return;
        }
    }
}
