/*
 * Two jobs share these static helpers: showing remote images in ImageViews through the Universal
 * Image Loader singleton, and preparing local photos as JPEG files. showPostImages inflates one
 * view per image and calls displayImage, whose listener sets scale types and click handlers by
 * DisplayContext. A click opens showZoomedImage, which rebuilds the GalleryActivity pager and
 * title. resizeAndSaveImage decodes a file with calculateSampleSize, shrinks its shorter side,
 * applies the EXIF orientation through transformBitmap, and writes it with compressBitmapToFile,
 * which lowers JPEG quality until the output fits. The display helpers need ImageLoader to be
 * initialised first, and they share its memory and disk caches.
 */
package es.fenralio.schoolmates.main;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.memory.MemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.jni.bitmap_operations.JniBitmapHolder;

import es.fenralio.R;
import es.fenralio.schoolmates.AppUtils;
import es.fenralio.schoolmates.FileUtils;
import es.fenralio.schoolmates.main.comment.CommentBase;
import es.fenralio.schoolmates.main.gallery.GalleryActivity;
import es.fenralio.schoolmates.main.gallery.GalleryPagerAdapter;
import es.fenralio.schoolmates.main.gallery.TouchImageView;
import es.fenralio.schoolmates.main.post.Comment;
import es.fenralio.schoolmates.main.post.ImageItem;
import es.fenralio.schoolmates.main.post.PostTypeUtils;
import es.fenralio.schoolmates.main.post.UploadState;
import es.fenralio.schoolmates.utils.BitmapUtils;
import es.fenralio.schoolmates.utils.CommentClickListener;
import es.fenralio.schoolmates.utils.CustomImageView;
import es.fenralio.schoolmates.utils.PhotoArrangeLayout;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds no fields; the only shared state it touches is the ImageLoader singleton's caches and the
 * public views and adapter of the GalleryActivity passed in.
 */
public final class ImageUtils {

    /**
     * Callers of displayImage pick one of these to choose its behaviour. IN_PM adds a square-crop
     * post-processor, IN_POST and IN_PM open the zoomed gallery on click, IN_COMMENT hands the
     * click to a CommentClickListener, and ZOOMED fits the image and resets touch zoom.
     */
    public static enum DisplayContext {
        IN_POST, IN_COMMENT, ZOOMED, IN_PM
    }

    /**
     * Returns null when no file exists at imgFilePath, the same path unchanged when the file is at
     * most maxSizeMb, and otherwise the result of re-encoding bitmap over that file, which is null
     * if writing fails. The file's own bytes are only measured; the pixels written come from
     * bitmap.
     */
    public static String compressFileIfLarge(String imgFilePath, Bitmap bitmap, float maxSizeMb) {
        File imgFile = new File(imgFilePath);
        if (imgFile.exists()) {
            // Bytes become megabytes by dividing by 1024 × 1024: a 3,145,728-byte file gives 3.0,
            // which with maxSizeMb 2 takes the compression branch.
            float sizeMb = imgFile.length() / 1048576f;
            if (sizeMb > maxSizeMb) {
                return compressBitmapToSize(imgFilePath, bitmap, maxSizeMb);
            }
        } else {
            return null;
        }
        return imgFilePath;
    }

    /**
     * Overwrites imgFilePath with JPEG output of bitmap, re-encoding at lower quality on each pass
     * until the file is no larger than maxSizeMb or quality reaches zero. Missing parent folders
     * and the file itself are created first; any IOException yields null.
     */
    private static String compressBitmapToSize(String imgFilePath, Bitmap bitmap, float maxSizeMb) {
        FileOutputStream out = null;
        try {
            File file = new File(imgFilePath);
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            boolean fileExists = file.exists();
            if (!fileExists) {
                fileExists = file.createNewFile();
            }
            if (fileExists) {
                // Quality steps down by 10 while above 10 and then by 1, so passes run at 100, 90,
                // …, 20, 10, 9, …, 1: at most 19 writes. Each pass reopens the stream, which
                // truncates the file, so only the last pass's output remains.
                int quality = 100;
                do {
                    out = new FileOutputStream(file);
                    // A false return from compress means the encoder failed; the stream is closed
                    // and null returned without further passes.
                    if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)) {
                        out.close();
                        return null;
                    }
                    float sizeMB = file.length() / 1048576f;
                    if (quality > 10) {
                        quality -= 10;
                    } else {
                        quality--;
                    }
                    out.close();
                    // The size checked belongs to the pass just written, while quality has already
                    // been lowered for the next one, so breaking here keeps that last output.
                    // Reaching quality 0 ends the loop even if the file is still over the limit.
                    if (sizeMB > maxSizeMb && quality > 0) {
                        continue;
                    } else {
                        break;
                    }
                } while (true);
                return file.getPath();
            }
        } catch (FileNotFoundException e) {
            // ignore
            AppUtils.noOp();
        } catch (IOException e) {
            // ignore
            AppUtils.noOp();
        }
        return null;
    }

    /**
     * Picks a power-of-two subsample factor from the bounds already in options. Halving continues
     * while either side is larger than both requested dimensions, so the result leaves each side
     * no larger than the bigger of reqWidth and reqHeight, rather than fitting each side to its
     * own target.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options,
            int reqWidth, int reqHeight, boolean exifRotated) {
        // Raw height and width of image
        final int height = !exifRotated ? options.outHeight : options.outWidth;
        // With exifRotated the stored width and height are swapped, so a file stored as 4000 ×
        // 3000 that is shown turned by 90 degrees is measured as 3000 wide and 4000 high.
        final int width = !exifRotated ? options.outWidth : options.outHeight;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            // Worked case: height 3000, width 4000, request 1000 wide by 800 high. At factors 1
            // and 2 a side still exceeds both 1000 and 800. At 4 the sides are 750 and 1000, and
            // 1000 is not above 1000, so 4 is returned.
            int heightRatio = height / 1;
            int widthRatio = width / 1;
            // halve until neither side exceeds both requested dimensions
            while ((heightRatio > reqHeight && heightRatio > reqWidth)
                    || (widthRatio > reqHeight && widthRatio > reqWidth)) {
                new StringBuilder("inSampleSize: ").append(inSampleSize).append(" ")
                        .append(height / inSampleSize).append(" ").append(width / inSampleSize);
                // Doubling keeps the factor a power of two, the form BitmapFactory uses for
                // inSampleSize.
                inSampleSize *= 2;
                heightRatio = height / inSampleSize;
                widthRatio = width / inSampleSize;
            }

        }

        return inSampleSize;
    }

    /**
     * Decodes imgFilePath subsampled toward reqWidth × reqHeight and returns the bitmap, or null
     * if every attempt fails. The first decode reads only the header; the later ones decode
     * pixels.
     */
    public static Bitmap decodeSampledBitmap(String imgFilePath,
            int reqWidth, int reqHeight, boolean exifRotated) {

        // Decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // In bounds-only mode decodeFile allocates no pixels and only fills outWidth and
        // outHeight, which calculateInSampleSize reads next.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imgFilePath, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight, exifRotated);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;

        // Up to three decode attempts are made. Each OutOfMemoryError doubles the factor for the
        // next one, so a start of 2 is tried as 2, 4 and 8. A null result without an error retries
        // with the same factor, and after the third try null is returned.
        int decodeTryCount = 0;
        Bitmap b = null;
        do {
            decodeTryCount++;
            try {
                b = BitmapFactory.decodeFile(imgFilePath, options);
            } catch (OutOfMemoryError e) {
                options.inSampleSize = options.inSampleSize * 2;
            }
        } while (b == null && decodeTryCount < 3);

        return b;
    }

    /**
     * Passes a null gender, so the placeholder is whichever one displayBadgeWithPlaceholder picks
     * for null.
     */
    public static void displayBadge(String imgLabel, ImageView imgView) {
        displayBadgeWithPlaceholder(imgLabel, imgView, null);
    }

    public static void displayBadgeWithPlaceholder(String imgLabel, ImageView imgView,
            String gender) {
        new StringBuilder("imgAvatar WH: ").append(imgView.getWidth()).append(" ").append(imgView.getHeight());

        // An empty or missing label becomes the empty URL, which the loader answers with the
        // showImageForEmptyUri placeholder instead of a request.
        String url = !AppUtils.isNotEmpty(imgLabel) ? "" : "https://app.example/static/img/badges/" + imgLabel;
        int pholder = R.drawable.ic_launcher;
        // Only the male branch keeps the launcher icon; every other gender value gets the female
        // logo, and the initial assignment is always overwritten.
        if (DateAndLabelFormatter.isMale(gender)) {
            pholder = R.drawable.ic_launcher;
        } else {
            pholder = R.drawable.logo_female;
        }
        // One placeholder covers loading, failure and an empty URL. Badges are cached in memory
        // and on disk and decoded as RGB_565, which uses two bytes per pixel and drops alpha.
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.showImageOnFail(pholder);
        builder.showImageForEmptyUri(pholder);
        builder.showImageOnLoading(pholder);
        builder.cacheOnDisk(true);
        builder.cacheInMemory(true);
        builder.considerExifParams(true);
        builder.imageScaleType(ImageScaleType.EXACTLY);
        DisplayImageOptions options = builder.bitmapConfig(Bitmap.Config.RGB_565).build();

        ImageLoader.getInstance().displayImage(url, imgView, options);
    }

    /**
     * Loads imgUrl with the caller's placeholder for loading, failure and an empty URL. Disk
     * caching is always on, while memory caching follows cacheInMemory. Unlike the badge and post
     * loaders, no EXIF orientation is applied.
     */
    public static void displayAvatar(String imgUrl, ImageView imgView, boolean cacheInMemory,
            int placeholder) {
        new StringBuilder("imgAvatar WH: ").append(imgView.getWidth()).append(" ").append(imgView.getHeight());
        String url = !AppUtils.isNotEmpty(imgUrl) ? "" : imgUrl;
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.showImageOnFail(placeholder);
        builder.showImageForEmptyUri(placeholder);
        builder.cacheInMemory(cacheInMemory);
        builder.cacheOnDisk(true);
        builder.imageScaleType(ImageScaleType.EXACTLY);
        builder.bitmapConfig(Bitmap.Config.RGB_565);
        builder.showImageOnLoading(placeholder);
        DisplayImageOptions options = builder.build();

        ImageLoader.getInstance().displayImage(url, imgView, options);
    }

    /**
     * Loads the thumbnail at position into imgView and attaches a listener that shapes the result
     * by context. imgUrls is only passed on to the gallery and to the retry call. thumbUrls must
     * contain position, because it is read before loading starts.
     */
    public static void displayImage(final GalleryActivity galleryActivity,
            final ArrayList<String> thumbUrls, final ArrayList<String> imgUrls, final int position,
            final ImageView imgView, DisplayContext context, final Comment comment) {

        // Copied into a final local so the anonymous listener and processor can read it.
        final DisplayContext displayContext = context;

        new StringBuilder("displayImage = ").append(thumbUrls.get(position));
        new StringBuilder("displayImage is comment = ").append(displayContext.equals(DisplayContext.IN_COMMENT));

        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.showImageOnFail(R.drawable.ic_retry);
        builder.cacheInMemory(true);
        builder.cacheOnDisk(true);
        builder.considerExifParams(true);
        builder.imageScaleType(ImageScaleType.EXACTLY);
        builder.bitmapConfig(Bitmap.Config.RGB_565);
        builder.showImageOnLoading(R.drawable.ic_launcher);

        // For private messages the decoded bitmap is center-cropped to a square whose side is the
        // pm_image_width_in_dp dimension in pixels. If cropping runs out of memory, the uncropped
        // bitmap is kept.
        if (displayContext.equals(DisplayContext.IN_PM)) {
            builder.postProcessor(new BitmapProcessor() {

                @Override
                public Bitmap process(Bitmap bmp) {

                    int dp = galleryActivity.getResources().getDimensionPixelSize(
                            R.dimen.pm_image_width_in_dp);
                    try {
                        // squared
                        bmp = ThumbnailUtils.extractThumbnail(bmp, dp, dp);
                    } catch (OutOfMemoryError e) {
                        // ignore it
                    }
                    return bmp;
                }
            });
        }
        DisplayImageOptions imageOptions = builder.build();

        ImageLoader.getInstance().displayImage(thumbUrls.get(position), imgView, imageOptions,
                new ImageLoadingListener() {

                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                        // CENTER while loading, and again on cancel, shows the placeholder at its
                        // own size instead of stretched.
                        if (view != null) {
                            ((ImageView) view).setScaleType(ImageView.ScaleType.CENTER);
                        }
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                        new StringBuilder("displayImage - onLoadingFailed url: ").append(thumbUrls.get(position));
                        switch (failReason.getType()) {
                        case IO_ERROR:
                            if (failReason.getCause() != null) {
                                new StringBuilder("IO_ERROR: ").append(failReason.getCause().getMessage());
                            }
                            break;
                        default:
                            break;
                        }

                        if (view != null) {
                            ((ImageView) view).setScaleType(ImageView.ScaleType.CENTER);
                            // Turns the view into a retry button. A tap evicts every memory-cache
                            // entry and the disk-cache file for this thumbnail, then calls
                            // displayImage again with the same arguments, so the next load cannot
                            // be served from either cache.
                            view.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    if (thumbUrls != null && thumbUrls.size() > position) {
                                        String thumbUrl = thumbUrls.get(position);
                                        if (thumbUrl != null) {
                                            MemoryCache memoryCache = ImageLoader.getInstance().getMemoryCache();
                                            List<String> cached = new ArrayList<String>();
                                            for (String key : memoryCache.keys()) {
                                                // Keys are matched by prefix because memory-cache
                                                // keys may extend the URL, for example with a size
                                                // suffix; only whether any match exists is used.
                                                if (key.startsWith(thumbUrl)) {
                                                    cached.add(key);
                                                }
                                            }
                                            boolean isCached = !cached.isEmpty();
                                            File file = ImageLoader.getInstance().getDiskCache().get(thumbUrl);
                                            // True when the disk cache already holds a file for
                                            // the URL; that file is deleted below.
                                            boolean isNotDownloadable = file != null && file.exists();
                                            if (isCached) {
                                                MemoryCacheUtils.removeFromCache(thumbUrl, ImageLoader.getInstance().getMemoryCache());
                                            }
                                            if (isNotDownloadable) {
                                                // drop the file from the disc cache so it is fetched again
                                                File badfile = ImageLoader.getInstance().getDiskCache().get(thumbUrl);
                                                if (badfile != null && badfile.exists()) {
                                                    badfile.delete();
                                                }
                                            }
                                        }
                                    }
                                    // This call runs even when the URL checks above fail, so a tap
                                    // always re-requests the image.
                                    displayImage(galleryActivity, thumbUrls, imgUrls, position,
                                            imgView, displayContext, comment);
                                }
                            });
                        }
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, final Bitmap loadedImage) {

                        new StringBuilder("displayImage - onLoadingComplete url: ").append(thumbUrls.get(position));

                        new StringBuilder("displayImage complete is comment = ")
                                .append(displayContext.equals(DisplayContext.IN_COMMENT));

                        // In posts and comments the scale type depends on the image count: one
                        // image gets FIT_CENTER or MATRIX, and several get CENTER_CROP so the
                        // tiles fill their cells.
                        if (displayContext.equals(DisplayContext.IN_POST) || displayContext.equals(DisplayContext.IN_COMMENT)) {
                            if (view != null) {
                                if (thumbUrls.size() == 1) {
                                    boolean fitToWidth = true; // by default use FIT_CENTER
                                    Object tag = view.getTag();
                                    // The tag is the { width, height } pair set in showPostImages.
                                    // If it is missing or does not hold two values, FIT_CENTER is
                                    // kept. Otherwise, for example, a tag of { 800, 600 } is
                                    // passed to CustomImageView.isWithinAspectRatio, and a false
                                    // result switches to MATRIX.
                                    if (tag != null && (tag instanceof Integer[])) {
                                        Integer[] wh = (Integer[]) tag;
                                        if (wh.length == 2) {
                                            fitToWidth = CustomImageView.isWithinAspectRatio(
                                                    wh[0].intValue(), wh[1].intValue());
                                        }
                                    }
                                    if (fitToWidth) {
                                        ((ImageView) view).setScaleType(ImageView.ScaleType.FIT_CENTER);
                                    } else {
                                        ((ImageView) view).setScaleType(ImageView.ScaleType.MATRIX);
                                    }
                                } else {
                                    ((ImageView) view).setScaleType(ImageView.ScaleType.CENTER_CROP);
                                }
                            }
                            // A comment image's tap goes to a CommentClickListener only when the
                            // activity is a CommentBase; otherwise no click listener is attached
                            // here.
                            if (displayContext.equals(DisplayContext.IN_COMMENT)) {
                                if (galleryActivity instanceof CommentBase) {
                                    imgView.setOnClickListener(
                                            new CommentClickListener((CommentBase) galleryActivity, comment));
                                }
                            } else {
                                // Post images open the full-screen gallery at this image's
                                // position.
                                imgView.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        showZoomedImage(galleryActivity, thumbUrls, imgUrls, position);
                                    }
                                });
                            }
                        } else if (displayContext.equals(DisplayContext.IN_PM)) {
                            imgView.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    showZoomedImage(galleryActivity, thumbUrls, imgUrls, position);
                                }
                            });

                        }

                        // The zoomed page fits the whole image and, for a TouchImageView, clears
                        // any zoom left from before. A null bitmap leaves the view untouched.
                        if (displayContext.equals(DisplayContext.ZOOMED)) {

                            if (loadedImage != null) {

                                DisplayMetrics dm = new DisplayMetrics();
                                galleryActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
                                new StringBuilder("FIT_CENTER: ").append(loadedImage.getWidth()).append(" ")
                                        .append(dm.widthPixels).append(" ").append(loadedImage.getHeight())
                                        .append(" ").append(dm.heightPixels);
                                imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                if (imgView instanceof TouchImageView) {
                                    ((TouchImageView) imgView).resetZoom();
                                }
                            }
                        }
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {

                        if (view != null) {
                            ((ImageView) view).setScaleType(ImageView.ScaleType.CENTER);
                        }
                    }
                });
    }

    /**
     * Shows the full-screen gallery over the activity. A fresh GalleryPagerAdapter over both URL
     * lists replaces the old one, the pager jumps to position, and a page listener keeps the "n /
     * total" title in step. imgUrls must contain position.
     */
    public static void showZoomedImage(final GalleryActivity galleryActivity,
            final ArrayList<String> thumbUrls, final ArrayList<String> imgUrls,
            final int position) {

        new StringBuilder("zoom the image with url ").append(imgUrls.get(position));

        // A clickable overlay consumes taps, so they do not reach the views underneath while the
        // gallery is open.
        galleryActivity.controlsOverlay.setClickable(true);
        new StringBuilder("galleryPagerAdapter = ").append(galleryActivity.pagerAdapter);
        galleryActivity.pagerAdapter = new GalleryPagerAdapter(galleryActivity.getSupportFragmentManager(),
                thumbUrls, imgUrls);
        galleryActivity.viewPager.setAdapter(galleryActivity.pagerAdapter);
        // false skips the scroll animation, so the gallery opens straight on the tapped image.
        galleryActivity.viewPager.setCurrentItem(position, false);
        galleryActivity.viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int changePage) {

                // The counter is 1-based: selecting page index 2 of 5 shows "3 / 5". With one
                // image or none, the title is hidden.
                if (imgUrls.size() <= 1) {
                    galleryActivity.titleText.setVisibility(View.GONE);
                } else {
                    galleryActivity.titleText.setVisibility(View.VISIBLE);
                    galleryActivity.titleText.setText((changePage + 1) + " / " + imgUrls.size());
                }

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

        });

        // The listener fires only on later page changes, so the title for the first page is set
        // here by the same rule; for example, position 0 of 3 shows "1 / 3".
        if (imgUrls.size() <= 1) {
            galleryActivity.titleText.setVisibility(View.GONE);
        } else {
            galleryActivity.titleText.setVisibility(View.VISIBLE);
            galleryActivity.titleText.setText((position + 1) + " / " + imgUrls.size());
        }
        galleryActivity.viewPager.setVisibility(View.VISIBLE);
        // This is the adapter installed above, so the notification asks the pager to re-read its
        // pages from the new URL lists.
        PagerAdapter adapter = galleryActivity.viewPager.getAdapter();
        // notify the pager that its data changed
        adapter.notifyDataSetChanged();

        galleryActivity.controlsOverlay.setVisibility(View.VISIBLE);
    }

    /**
     * USE WITH CAUTION, AS IT DOES NOT HAVE CLICK HANDLER + PLACEHOLDER STATUS
     */
    public static void displaySimpleImage(String url, ImageView imgView) {
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.cacheInMemory(true);
        builder.cacheOnDisk(true);
        builder.considerExifParams(true);
        builder.imageScaleType(ImageScaleType.EXACTLY);
        DisplayImageOptions options = builder.bitmapConfig(Bitmap.Config.RGB_565).build();

        // Only the failure callback has a body, and it changes nothing on screen, so no scale type
        // or click handler is ever set for these views.
        ImageLoader.getInstance().displayImage(url, imgView, options, new ImageLoadingListener() {

            @Override
            public void onLoadingStarted(String imageUri, View arg1) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View arg1, FailReason arg2) {
                new StringBuilder("displaySimpleImage: onLoadingFailed: type: ").append(arg2.getType())
                        .append(" cause: ").append(arg2.getCause());
            }

            @Override
            public void onLoadingComplete(String imageUri, View arg1, Bitmap arg2) {
            }

            @Override
            public void onLoadingCancelled(String imageUri, View arg1) {
            }
        });
    }

    /**
     * The empty drawable is shown both while loading and after a failure, so a failed image leaves
     * a blank view rather than a retry icon.
     */
    public static void displayImageOrEmpty(String url, ImageView imgView) {
        int pholder = R.drawable.empty;
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.cacheInMemory(true);
        builder.cacheOnDisk(true);
        builder.considerExifParams(true);
        builder.showImageOnLoading(pholder);
        builder.showImageOnFail(pholder);
        builder.imageScaleType(ImageScaleType.EXACTLY);
        DisplayImageOptions options = builder.bitmapConfig(Bitmap.Config.RGB_565).build();

        ImageLoader.getInstance().displayImage(url, imgView, options);
    }

    public static String buildHttpUrl(String host, String path) {
        if (host == null || host.isEmpty() || (path == null) || path.isEmpty()) {
            return "";
        } else {
            return "http://" + host + "/" + path;
        }
    }

    /**
     * Returns src redrawn to match an EXIF orientation code, using a native JniBitmapHolder copy.
     * src comes back unchanged for normal, undefined or unknown codes, and whenever the native
     * step throws, fails to link or runs out of memory, so the result may still be unoriented.
     */
    public static Bitmap transformBitmap(Bitmap src, final int tranformation) {
        Bitmap b;
        if (tranformation == ExifInterface.ORIENTATION_NORMAL || tranformation == ExifInterface.ORIENTATION_UNDEFINED) {
            // src is good, do nothing
            b = src;
        } else {
            try {
                try {
                    // storeBitmap copies src into the holder. Each branch takes the result back
                    // with getBitmapAndFree, which also releases that copy; this includes the
                    // default branch, which discards the result.
                    JniBitmapHolder jniBitmapHolder = new JniBitmapHolder();
                    jniBitmapHolder.storeBitmap(src);
                    switch (tranformation) {
                    case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                        jniBitmapHolder.flipBitmapHorizontal();
                        b = jniBitmapHolder.getBitmapAndFree();
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        jniBitmapHolder.rotateBitmap180();
                        b = jniBitmapHolder.getBitmapAndFree();
                        break;
                    case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                        jniBitmapHolder.flipBitmapVertical();
                        b = jniBitmapHolder.getBitmapAndFree();
                        break;
                    // Transpose and transverse both mirror first and then turn a quarter:
                    // counter-clockwise for transpose, clockwise for transverse.
                    case ExifInterface.ORIENTATION_TRANSPOSE:
                        // rotate -90
                        jniBitmapHolder.flipBitmapHorizontal();
                        jniBitmapHolder.rotateBitmapCcw90();
                        b = jniBitmapHolder.getBitmapAndFree();
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        // rotate 90
                        jniBitmapHolder.rotateBitmapCw90();
                        b = jniBitmapHolder.getBitmapAndFree();
                        break;
                    case ExifInterface.ORIENTATION_TRANSVERSE:
                        // rotate -270
                        jniBitmapHolder.flipBitmapHorizontal();
                        jniBitmapHolder.rotateBitmapCw90();
                        b = jniBitmapHolder.getBitmapAndFree();
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        // rotate -90
                        jniBitmapHolder.rotateBitmapCcw90();
                        b = jniBitmapHolder.getBitmapAndFree();
                        break;
                    default:
                        jniBitmapHolder.getBitmapAndFree();
                        b = src;
                        break;
                    }
                } catch (Exception | LinkageError e) {
                    // maybe a JNI load issue, do nothing
                    b = src;
                }
            } catch (OutOfMemoryError e) {
                // ignore
                b = src;
            }
        }
        return b;
    }

    /**
     * Reduces the EXIF orientation of filepath to a clockwise angle of 0, 90, 180 or 270. Mirrored
     * codes join the nearest rotation: transverse counts as 90 and transpose as 270, while the two
     * plain flips give 0. A missing tag or any read error also gives 0.
     */
    public static int getExifRotationDegrees(String filepath) {
        int angle = 0;
        try {
            File file = new File(filepath);
            ExifInterface exif;
            exif = new ExifInterface(file.getAbsolutePath());
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
            case ExifInterface.ORIENTATION_TRANSVERSE:
                angle = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                angle = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
            case ExifInterface.ORIENTATION_TRANSPOSE:
                angle = 270;
                break;
            }
        } catch (Exception e) {
            AppUtils.noOp();
        }
        return angle;
    }

    /**
     * Returns the raw EXIF orientation code for transformBitmap, or ORIENTATION_NORMAL when the
     * tag is absent or the file cannot be read.
     */
    public static int getExifOrientation(String filepath) {
        int orientation = ExifInterface.ORIENTATION_NORMAL;
        try {
            File file = new File(filepath);
            ExifInterface exif;
            exif = new ExifInterface(file.getAbsolutePath());
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
        } catch (Exception e) {
            AppUtils.noOp();
        }
        return orientation;
    }

    /**
     * Fills imgsLayout with one CustomImageView per image. All views share the same thumbnail and
     * full-size URL lists, so each view's position indexes into them. A null comment marks post
     * images; a non-null one marks comment images whose taps go to that comment.
     */
    public static void showPostImages(final GalleryActivity galleryActivity,
            final PhotoArrangeLayout imgsLayout,
            final List<ImageItem> images, final Comment comment) {

        // With nothing to show, the layout is hidden and emptied so views from a previous bind do
        // not linger.
        if (images == null || images.isEmpty()) {
            imgsLayout.setVisibility(View.GONE);
            imgsLayout.removeAllViews();
            return;
        }

        imgsLayout.setVisibility(View.VISIBLE);
        // The layout is cleared before adding, because it may be rebound with a different set of
        // images.
        imgsLayout.removeAllViews();

        final ArrayList<String> thumbs = PostTypeUtils.getThumbnailUrls(images);
        final ArrayList<String> imgs = PostTypeUtils.getImageUrls(images);

        int size = images.size();
        for (int i = 0; i < size; i++) {
            final ImageItem imgItem = images.get(i);
            final int position = i;
            CustomImageView img = (CustomImageView) LayoutInflater.from(galleryActivity).inflate(
                    R.layout.image_item, imgsLayout, false);
            // The item's width and height are stored on the tag so displayImage can choose a scale
            // type for a single image once it loads.
            img.setTag(new Integer[] { imgItem.img_width, imgItem.img_height });
            if (comment == null) {
                displayImage(galleryActivity, thumbs, imgs, position, img, DisplayContext.IN_POST,
                        null);
            } else {
                displayImage(galleryActivity, thumbs, imgs, position, img,
                        DisplayContext.IN_COMMENT, comment);
            }
            imgsLayout.addView(img);
        }

    }

    /**
     * Returns false as soon as a child tagged with an UploadState has no imageId. Untagged children
     * and a null layout count as loaded.
     */
    public static boolean allImagesLoaded(ViewGroup imgsLayout) {

        if (imgsLayout != null) {
            for (int i = 0; i < imgsLayout.getChildCount(); i++) {
                View v = imgsLayout.getChildAt(i);
                Object tag = v.getTag();
                if (tag != null && (tag instanceof UploadState)) {
                    UploadState uploadState = (UploadState) tag;
                    if (uploadState.imageId == null) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Prepares srcFilepath for upload and writes it to destFilepath. Returns that path, or null if
     * the source is missing, cannot be decoded, or cannot be written. The steps run in order:
     * subsampled decode, shrinking of the shorter side, EXIF orientation, then JPEG compression.
     */
    public static String resizeAndSaveImage(String srcFilepath, String destFilepath) {
        String resized = null;
        File imgFile = new File(srcFilepath);
        if (imgFile.exists()) {

            // Measured from the source file before decoding; it only steers the starting JPEG
            // quality in compressBitmapToFile.
            float sizeMb = imgFile.length() / 1048576f;
            // First decode with inJustDecodeBounds=true to check dimensions
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(srcFilepath, options);
            // calculateSampleSize reads outWidth and outHeight from the bounds-only pass above, so
            // the two decodes must stay in this order.
            options.inSampleSize = calculateSampleSize(options);
            options.inJustDecodeBounds = false;
            Bitmap b;
            try {
                b = BitmapFactory.decodeFile(srcFilepath, options);
            } catch (OutOfMemoryError e) {
                b = null;
            }
            if (b != null) {
                int sizeH = b.getHeight();
                int sizeW = b.getWidth();
                if (sizeH > 0 && sizeW > 0) {
                    new StringBuilder("imgBitmap size: ").append(b.getWidth()).append(" ").append(b.getHeight());
                    double scaleFactor = 1;
                    // The shorter side is capped at 640 for shapes longer than 16:9 and at 960
                    // otherwise. Example: a 1500 × 2000 portrait has ratio 1.33, so its width is
                    // capped at 960 and scaleFactor 0.64 gives 960 × 1280. A 1000 × 2500 portrait
                    // has ratio 2.5 and becomes 640 × 1600.
                    if (sizeW <= sizeH) {
                        // portrait
                        if ((double) sizeH / sizeW > 16.0 / 9) {
                            if (sizeW > 640) {
                                scaleFactor = 640.0 / sizeW;
                            }
                        } else {
                            if (sizeW > 960) {
                                scaleFactor = 960.0 / sizeW;
                            }
                        }
                    } else { // landscape
                        if ((double) sizeW / sizeH > 16.0 / 9) {
                            if (sizeH > 640) {
                                scaleFactor = 640.0 / sizeH;
                            }
                        } else {
                            if (sizeH > 960) {
                                scaleFactor = 960.0 / sizeH;
                            }
                        }
                    }
                    // A factor of 1 means no side exceeded its cap, so the bitmap is kept. If
                    // scaling runs out of memory, the decoded bitmap is used as is.
                    if (scaleFactor < 1) {
                        new StringBuilder("multiply scale = ").append(sizeW * scaleFactor);
                        new StringBuilder("round scale = ").append(Math.round(sizeW * scaleFactor));
                        try {
                            b = BitmapUtils.scaleBitmap(b, (int) Math.round(sizeW * scaleFactor),
                                    (int) Math.round(sizeH * scaleFactor), BitmapUtils.ScaleType.FIT);
                        } catch (OutOfMemoryError e) {
                            // keep the unscaled bitmap
                        }
                    }

                    new StringBuilder("imgBitmap size: ").append(b.getWidth()).append(" ").append(b.getHeight());
                    try {
                        // Orientation is applied after scaling, so the native copy works on the
                        // smaller bitmap. A null result or an OutOfMemoryError keeps the unrotated
                        // bitmap.
                        Bitmap tmpb = transformBitmap(b, getExifOrientation(srcFilepath));
                        if (tmpb != null) {
                            b = tmpb;
                        }
                    } catch (OutOfMemoryError e) {
                        // ignore, we don't have enough memory, so use old version of b
                    }

                    new StringBuilder("imgBitmap size: ").append(b.getWidth()).append(" ").append(b.getHeight());
                    // now compress original image size
                    resized = compressBitmapToFile(destFilepath, b, sizeMb);
                }
            }
        }
        // Stays null unless the source exists, decodes with nonzero sides, and compression writes
        // the file.
        return resized;
    }

    /**
     * Writes the bitmap as JPEG over imgFilePath and creates missing parent folders. maxSizeMb
     * only decides whether the starting quality is lowered. Returns null if the file cannot be
     * created or written, or an IOException occurs.
     */
    private static String compressBitmapToFile(String imgFilePath, Bitmap bitmap, float maxSizeMb) {
        FileOutputStream out = null;
        try {
            File file = new File(imgFilePath);
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            boolean exists = file.exists();
            if (!exists) {
                exists = file.createNewFile();
            }
            if (exists) {
                // For sources over 0.25 MB, the starting quality drops 10 for each doubling of
                // pixel count above a quarter of 1024 × 1024. Example: 960 × 1280 is 1,228,800
                // pixels, which is 1.17 in those units and 4.69 quarters; log2 is about 2.23,
                // rounded up to 3, so quality starts at 70. Nine or more doublings start at 10,
                // and bitmaps of at most 262,144 pixels start at 100.
                int quality = 100;
                // quality range (JPEG is lossy): 1 - 100
                if (maxSizeMb > 0.25f) {
                    final int compressConstant = 1024;
                    // start lower the more quarter-megapixel doublings the bitmap has
                    int nIterations = (int) Math.ceil(Math.log(bitmap.getWidth() * bitmap.getHeight()
                            / (double) compressConstant / compressConstant / 0.25) / Math.log(2));
                    if (nIterations > 0) {
                        if (quality > (nIterations * 10 + 10)) {
                            quality = 100 - nIterations * 10;
                        } else {
                            quality = 10;
                        }
                    }
                }
                // Each pass truncates and rewrites the file, and quality then falls by 15 while
                // above 15 and by 3 after that. From 70 the passes run at 70, 55, 40, 25, 10, 7, 4
                // and 1. The loop stops once a pass is at most 0.25 MB, whatever maxSizeMb was, or
                // when quality would reach zero or below.
                do {
                    out = new FileOutputStream(file);
                    if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)) {
                        out.close();
                        return null;
                    }
                    float sizeMB = file.length() / 1048576f;
                    if (quality > 15) {
                        quality -= 15;
                    } else {
                        quality -= 3;
                    }
                    out.close();
                    if (sizeMB > 0.25f && quality > 0) {
                        continue;
                    } else {
                        break;
                    }
                } while (true);
                // The path is returned even when the lowest quality still leaves the file above
                // 0.25 MB.
                return file.getPath();
            }
        } catch (IOException e) {
            // ignore
        }
        return null;
    }

    /**
     * Chooses a power-of-two factor that brings the shorter side to at most 1280 for shapes longer
     * than 16:9 and to at most 1920 otherwise, using the raw bounds in options.
     */
    private static int calculateSampleSize(final BitmapFactory.Options options) {
        final double sampleSizeUpperLimit = 1280d;
        final double sampleSizeLowerLimit = 1920d;
        // Raw height and width of image
        final double imgHeight = options.outHeight;
        final double imgWidth = options.outWidth;
        int inSampleSize = 1;
        int side;
        if (imgWidth <= imgHeight) {
            side = (int) imgWidth;
        } else {
            side = (int) imgHeight;
        }

        double sideLimit;
        // Both orientations compare the long side over the short side with 16:9; a square image
        // has ratio 1 and gets 1920.
        if (imgWidth <= imgHeight) {
            // portrait
            final double imgRatio = imgHeight / imgWidth;
            final double ratio = 16d / 9d;
            if (imgRatio > ratio) {
                sideLimit = sampleSizeUpperLimit;
            } else {
                sideLimit = sampleSizeLowerLimit;
            }
        } else {
            // landscape
            final double imgRatio = imgWidth / imgHeight;
            final double ratio = 16d / 9d;
            if (imgRatio > ratio) {
                sideLimit = sampleSizeUpperLimit;
            } else {
                sideLimit = sampleSizeLowerLimit;
            }
        }
        // Example: a 3000 × 4000 portrait has ratio 1.33 and limit 1920. 3000 exceeds the limit
        // and 1500 does not, so the factor is 2 and decoding yields 1500 × 2000. The division is
        // integer, so a side of 3841 gives 1920 at factor 2, which passes.
        while (side / inSampleSize > sideLimit) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    /**
     * The file is named by the current milliseconds with no extension, so two calls in the same
     * millisecond write the same file. Returns null when the bitmap cannot be written, or on
     * FileNotFoundException or OutOfMemoryError.
     */
    public static String saveBitmapToCache(Context context, Bitmap bitmap) {
        FileOutputStream out = null;
        String filepath = null;
        try {
            File file = new File(FileUtils.getTempImageDir(context), "" + System.currentTimeMillis());
            out = new FileOutputStream(file);
            // Quality is fixed at 90 with no size check, and the path is only recorded when
            // compress reports success.
            if (bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                filepath = file.getAbsolutePath();
            }
        } catch (FileNotFoundException e) {
            filepath = null;
        } catch (OutOfMemoryError e) {
            filepath = null;
        } finally {
            // The stream is closed in finally on every path, including after an OutOfMemoryError;
            // a failed close is ignored and does not change the returned path.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    AppUtils.noOp();
                }
            }
        }
        return filepath;
    }
}
