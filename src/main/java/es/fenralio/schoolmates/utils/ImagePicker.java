/*
 * Starts a camera capture or gallery pick for an Activity or support Fragment, then turns the
 * returned picture into a thumbnail item in a ViewGroup and uploads it. Picking is gated by the
 * children already in that group: an audio or video item, or too many image items, blocks it. On
 * the result, handleImageResult finds the file, copies camera shots, resizes the picture into a
 * temp file, inflates an item tagged with an UploadState and starts an HttpRequestTask.
 * UploadProgressCallback and UploadResultCallback then update that item. The UploadState tags on
 * the group's children are the shared state that the limit check, cancel and collect methods read.
 * The static IMAGE_FILE_LOCATION carries the camera's output path from launch to result.
 */
package es.fenralio.schoolmates.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import es.fenralio.R;
import es.fenralio.schoolmates.AppUtils;
import es.fenralio.schoolmates.DialogUtils;
import es.fenralio.schoolmates.FileUtils;
import es.fenralio.schoolmates.URLUtils;
import es.fenralio.schoolmates.audio.AudioUtils;
import es.fenralio.schoolmates.audio.model.RecordingState;
import es.fenralio.schoolmates.base.PermissionActivity;
import es.fenralio.schoolmates.main.ImageUtils;
import es.fenralio.schoolmates.main.gallery.GalleryCallbacks;
import es.fenralio.schoolmates.main.post.ImageItem;
import es.fenralio.schoolmates.main.post.PostImage;
import es.fenralio.schoolmates.main.post.PostImageData;
import es.fenralio.schoolmates.main.post.UploadState;
import es.fenralio.schoolmates.network.HttpRequestTask;
import es.fenralio.schoolmates.video.VideoAttachHelper;
import es.fenralio.schoolmates.video.model.VideoFile;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class ImagePicker implements DialogInterface.OnClickListener {

    /**
     * Set to the absolute path of the file the camera is asked to write by both camera launches,
     * and read by handleImageResult for request code 0. Being static, it holds one pending
     * capture: a second launch overwrites it. While still empty, a camera result with no usable
     * URI ends in the cannot_get_image toast.
     */
    public static String IMAGE_FILE_LOCATION = "";
    /**
     * The constructors set exactly one of fragment and activity; when fragment is set, activity is
     * filled from fragment.getActivity() at launch time.
     */
    private android.support.v4.app.Fragment fragment;
    private Activity activity;

    private ImagePicker(Activity activity) {
        this.activity = activity;
    }

    private ImagePicker(android.support.v4.app.Fragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Dialog choice handler: item 0 starts the camera with request code 0, item 1 the gallery with
     * code 1, and any other item dismisses the dialog. These codes match the ones
     * handleImageResult recognizes.
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
            // camera
            case 0:
                Intent intentTakePicture = null;
                Uri imageUri;
                // Names the capture by the current time down to the second, with no extension. Two
                // captures within the same second get the same name.
                SimpleDateFormat format = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.US);
                if (fragment != null) {
                    activity = fragment.getActivity();
                }

                File imageFile = new File(FileUtils.getTempImageDir(activity), format.format(System.currentTimeMillis()));
                ImagePicker.IMAGE_FILE_LOCATION = imageFile.getAbsolutePath();
                // The authority string must match a FileProvider declared in the app manifest, or
                // getUriForFile throws IllegalArgumentException.
                imageUri = FileProvider.getUriForFile(activity, "es.fenralio.fileprovider", imageFile);

                intentTakePicture = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                intentTakePicture.putExtra(MediaStore.EXTRA_OUTPUT,
                        imageUri);

                // Each app that can handle the capture intent is granted read and write access to
                // the content URI, so whichever camera app runs can write the picture into the
                // app's file.
                List<ResolveInfo> resInfoList = activity.getPackageManager()
                        .queryIntentActivities(intentTakePicture, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    activity.grantUriPermission(packageName, imageUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                            Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }

                // Starting from the fragment routes the result to the fragment's onActivityResult
                // rather than the activity's.
                if (fragment != null) {
                    fragment.startActivityForResult(intentTakePicture, 0);
                } else {
                    activity.startActivityForResult(intentTakePicture, 0);
                }
                break;

            // gallery
            case 1:
                if (fragment != null) {
                    fragment.startActivityForResult(new Intent(Intent.ACTION_PICK,
                            android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 1);
                } else {
                    activity.startActivityForResult(new Intent(Intent.ACTION_PICK,
                            android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 1);
                }
                break;

            // others, fall to cancel
            default:
                DialogUtils.dismissSafely(dialog);
        }
    }

    /**
     * Does the same camera setup as onClick, but the camera starts only after the permission
     * check, and a missing camera or gallery app shows a toast instead of throwing. Codes 1 and
     * 6001 both open the gallery, and the given code is passed back so the caller can tell them
     * apart. Any other code does nothing.
     */
    private void launchPicker(int imagePickerCode) {
        Intent intentTakePicture = null;
        Uri imageUri;
        SimpleDateFormat format = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.US);
        if (fragment != null) {
            activity = fragment.getActivity();
        }

        switch (imagePickerCode) {
            // camera
            case 0:
                // These steps run before the permission check, so IMAGE_FILE_LOCATION and the URI
                // grants change even when no camera is started.
                File imageFile = new File(FileUtils.getTempImageDir(activity), format.format(System.currentTimeMillis()));
                ImagePicker.IMAGE_FILE_LOCATION = imageFile.getAbsolutePath();
                imageUri = FileProvider.getUriForFile(activity, "es.fenralio.fileprovider", imageFile);

                intentTakePicture = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                intentTakePicture.putExtra(MediaStore.EXTRA_OUTPUT,
                        imageUri);

                List<ResolveInfo> resInfoList = activity.getPackageManager()
                        .queryIntentActivities(intentTakePicture, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    activity.grantUriPermission(packageName, imageUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                            Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                // Only a true result from ensurePermissionsFor starts the camera; otherwise this
                // method ends with nothing launched.
                if (PermissionActivity.ensurePermissionsFor(activity, 2001)) {
                    try {
                        if (fragment != null) {
                            fragment.startActivityForResult(intentTakePicture, 0);
                        } else {
                            activity.startActivityForResult(intentTakePicture, 0);
                        }
                    } catch (ActivityNotFoundException e) {
                        if (fragment != null) {
                            AppUtils.showToast(fragment.getContext(), R.string.error_no_camera_app);
                        } else {
                            AppUtils.showToast(activity, R.string.error_no_camera_app);
                        }
                    }
                }
                break;

            // gallery
            case 1:
            // 6001 shares the gallery path; handleImageResult treats it exactly like 1.
            case 6001:
                try {
                    if (fragment != null) {
                        fragment.startActivityForResult(new Intent(Intent.ACTION_PICK,
                                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI), imagePickerCode);
                    } else {
                        activity.startActivityForResult(new Intent(Intent.ACTION_PICK,
                                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI), imagePickerCode);
                    }
                } catch (ActivityNotFoundException ignored) {
                    if (fragment != null) {
                        AppUtils.showToast(fragment.getContext(), R.string.error_no_gallery_app);
                    } else {
                        AppUtils.showToast(activity, R.string.error_no_gallery_app);
                    }
                }
                break;

            default:
        }
    }

    /**
     * The activity serves as both host and Context. requestCode picks the source as in
     * launchPicker: 0 for camera, 1 or 6001 for gallery.
     */
    public static void checkAndPick(Activity activity, ViewGroup layout, int maxLimit, int noteKind, int requestCode) {
        addImagesIfAllowed(activity, null, activity, layout, maxLimit, noteKind, requestCode);
    }

    /**
     * Fixes maxLimit and noteKind at 1, so a single existing image item blocks another pick. A
     * detached fragment gives a null context, and the call returns silently.
     */
    public static void checkAndPickFromFragment(android.support.v4.app.Fragment fragment, ViewGroup layout, int requestCode) {
        addImagesIfAllowed(null, fragment, fragment.getActivity(), layout, 1, 1, requestCode);
    }

    /**
     * Returns silently if context or layout is null or the network check fails. Any child tagged
     * RecordingState or VideoFile shows the upload note and stops, so images never join audio or
     * video. UploadState children are counted, including thumbnails rebuilt by
     * restoreImageThumbnails. For example, with maxLimit 3, three image items show the note, and
     * two let the picker launch.
     */
    private static void addImagesIfAllowed(Activity activity, android.support.v4.app.Fragment fragment, Context context, ViewGroup layout, int maxLimit, int noteKind, int requestCode) {
        if (context == null || !AppUtils.checkNetwork(context) || layout == null)
            return;

        int count = 0;
        for (int index = 0, childCount = layout.getChildCount(); index < childCount; index++) {
            Object tag = layout.getChildAt(index).getTag();

            if (tag != null) {
                if (tag instanceof RecordingState) {
                    // reject if audio is present
                    AppUtils.showUploadNote(context, maxLimit, noteKind);
                    return;
                } else if (tag instanceof VideoFile) {
                    // reject if video is present
                    AppUtils.showUploadNote(context, maxLimit, noteKind);
                    return;
                } else if (tag instanceof UploadState) {
                    count++;
                }
            }
        }

        // A maxLimit of 0 or less always shows the note and never launches.
        if (count >= maxLimit) {
            AppUtils.showUploadNote(context, maxLimit, noteKind);
        } else if (activity != null) {
            ImagePicker picker = new ImagePicker(activity);
            picker.launchPicker(requestCode);
        } else if (fragment != null) {
            ImagePicker picker = new ImagePicker(fragment);
            picker.launchPicker(requestCode);
        }
    }

    /**
     * Uses the full item layout and no counter.
     */
    public static void addImageToGroup(Context context, int requestCode, Intent data, ViewGroup group, GalleryCallbacks callbacks) {
        handleImageResult(context, requestCode, data, group, false, null, callbacks, false);
    }

    /**
     * Uses the comment item layout and no counter.
     */
    public static void addCommentImageToGroup(Context context, int requestCode, Intent data, ViewGroup group, GalleryCallbacks callbacks) {
        handleImageResult(context, requestCode, data, group, true, null, callbacks, false);
    }

    /**
     * Uses the comment item layout and makes the counter INVISIBLE while the item exists.
     */
    public static void addImageToGroupWithCounter(Context context, int requestCode, Intent data, ViewGroup imageGroup, ViewGroup counterLayout, GalleryCallbacks callbacks) {
        handleImageResult(context, requestCode, data, imageGroup, true, counterLayout, callbacks, false);
    }

    /**
     * Uses the full item layout and sets the counter to GONE while the item exists.
     */
    public static void addCommentImageWithCounter(Context context, int requestCode, Intent data, ViewGroup imageGroup, ViewGroup counterLayout, GalleryCallbacks callbacks) {
        handleImageResult(context, requestCode, data, imageGroup, false, counterLayout, callbacks, true);
    }

    /**
     * The picture goes through three files: the camera or gallery file, an optional copy for
     * camera shots, and a resized temp file, which is the one shown and uploaded. Failing to find
     * a path or to resize shows cannot_get_image and adds nothing to the group.
     */
    private static void handleImageResult(Context context, int requestCode, Intent data, ViewGroup imageGroup, boolean hideUpperControl, ViewGroup counterLayout, GalleryCallbacks callbacks, boolean hideUploadCounter) {
        String path = "";
        File originalFile;

        // For a camera result with a URI scheme, the picture is the file the camera was asked to
        // write (IMAGE_FILE_LOCATION); only a camera that ignored EXTRA_OUTPUT leaves it empty,
        // and then its URI is resolved to a path. If that fails, IMAGE_FILE_LOCATION is used.
        if (requestCode == 0) {
            if (data != null && data.getData() != null) {
                Uri uri = data.getData();
                // A URI with no scheme is treated as a raw file path and kept unless it is null or
                // empty.
                path = uri.getPath();

                String scheme = uri.getScheme();
                if (scheme != null && !scheme.isEmpty()) {
                    // File.length() returns 0 for a missing file, so a missing capture file also
                    // triggers resolving the URI.
                    path = new File(ImagePicker.IMAGE_FILE_LOCATION).length() > 0 ? null
                            : FilePathResolver.getRealPath(context, uri);
                    if (path == null) {
                        path = ImagePicker.IMAGE_FILE_LOCATION;
                    }
                } else if (path == null || path.isEmpty()) {
                    path = ImagePicker.IMAGE_FILE_LOCATION;
                }
            } else {
                path = ImagePicker.IMAGE_FILE_LOCATION;
            }
        }
        // Any request code other than 0, 1 and 6001 leaves path empty and ends in the
        // cannot_get_image toast.
        if (requestCode == 1 || requestCode == 6001) {
            // data must be non-null for gallery codes; a null intent throws NullPointerException
            // here.
            path = FilePathResolver.getRealPath(context, data.getData());
        }

        if (path != null && !path.isEmpty()) {
            originalFile = new File(path);
            // Only camera shots are copied into "Schoolmates Uploaded" under the Schoolmates
            // directory, with ".png" appended to the name. A copy that throws IOException is only
            // printed, and the upload still goes on from the original file.
            if (requestCode == 0) {
                try {
                    File schoolmatesStorage = FileUtils.getSchoolmatesDir();
                    File schoolmatesPictureRoot = new File(schoolmatesStorage, "Schoolmates Uploaded");
                    if (!schoolmatesPictureRoot.exists()) {
                        schoolmatesPictureRoot.mkdirs();
                    }
                    String originalName = originalFile.getName();
                    String originalDuplicateName = originalName + ".png";
                    File originalDuplicateFile = new File(schoolmatesPictureRoot, originalDuplicateName);
                    FileUtils.copyFile(originalFile, originalDuplicateFile);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            AppUtils.showToast(context, R.string.cannot_get_image);
            return;
        }

        String rotatedPath = originalFile.getPath();
        File tempImageDir = FileUtils.getTempImageDir(context);
        // A name that already exists gets one retry with a fresh timestamp plus "_a". If that name
        // exists too, the existing file is passed on as the destination.
        String tempImageName = AppUtils.formatTimestamp();
        File tempImageFile = new File(tempImageDir, tempImageName);
        if (tempImageFile.exists()) {
            tempImageDir = FileUtils.getTempImageDir(context);
            tempImageName = AppUtils.formatTimestamp() + "_a";
            tempImageFile = new File(tempImageDir, tempImageName);
        }
        // The temp file is created empty before resizing; if creating it fails, that is only
        // logged and the resize is still tried.
        if (!tempImageFile.getParentFile().exists()) {
            tempImageFile.getParentFile().mkdirs();
        }
        if (!tempImageFile.exists()) {
            try {
                tempImageFile.createNewFile();
            } catch (IOException e) {
                AppUtils.logActivityName();
            }
        }
        // resizeAndSaveImage reads the original and writes to the temp path. The path it returns,
        // or null on failure, replaces rotatedPath, so the original file is never uploaded.
        rotatedPath = ImageUtils.resizeAndSaveImage(rotatedPath, tempImageFile.getPath());
        if (rotatedPath == null) {
            AppUtils.showToast(context, R.string.cannot_get_image);
            return;
        }

        final String imagePath = rotatedPath;
        LayoutInflater inflater = LayoutInflater.from(context);
        // Uses the comment item layout when hideUpperControl is true. attachToRoot is false
        // because the view is added at the end of setup, after its listeners are set.
        final View itemView = inflater.inflate(hideUpperControl ? R.layout.layout_upload_image_list_item_for_comment : R.layout.layout_upload_image_list_item, imageGroup, false);
        // This tag is how other methods find the item. addImagesIfAllowed counts it, the collect
        // methods read it, and UploadResultCallback fills imageId and payload on success.
        final UploadState tag = new UploadState();
        tag.imagePath = imagePath;
        itemView.setTag(tag);

        ImageView imgToBeUploaded = (ImageView) itemView.findViewById(R.id.imgToBeUploaded);
        ImageButton btnLeft = (ImageButton) itemView.findViewById(R.id.btnCancelUpload);
        // Removal asks for confirmation first. It then cancels the running upload, drops the view,
        // shows the counter again and tells the callbacks to hide their controls.
        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                DialogUtils.createConfirmDialog(context, true, context.getString(R.string.gallery_remove_photo) + "?", new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        cancelImageUpload(tag);
                        imageGroup.removeView(itemView);

                        if (counterLayout != null) {
                            counterLayout.setVisibility(View.VISIBLE);
                        }

                        if (callbacks != null) {
                            callbacks.hideControls();
                        }
                    }
                }).show();
            }
        });
        // Tapping the item shows the resized image through the callbacks. The item is clickable
        // only when callbacks exist.
        if (callbacks != null) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    if (callbacks != null) {
                        callbacks.showImage(imagePath);
                    }
                }
            });
        }
        itemView.setClickable(callbacks != null);
        imageGroup.addView(itemView);
        if (counterLayout != null) {
            // GONE frees the counter's space and INVISIBLE keeps it. Removing the item sets it
            // back to VISIBLE.
            counterLayout.setVisibility(hideUploadCounter ? View.GONE : View.INVISIBLE);
        }
        ImageLoader.getInstance().displayImage("file://" + imagePath, imgToBeUploaded);

        final TextView textView = (TextView) itemView.findViewById(R.id.txtImageUploadProgress);
        textView.setText(context.getString(R.string.uploading));
        // Reads back the same UploadState set as the tag above, so the upload callbacks fill the
        // object the collect methods later read.
        final UploadState uploadState = (UploadState) itemView.getTag();
        final String imagePathString = uploadState.imagePath;
        final File file = new File(imagePathString);
        new StringBuilder("img path: ").append(uploadState.imagePath).append(" img exists: ").append(file.exists());

        // The request is stored on the tag so cancelImageUpload can reach it. Both listeners are
        // set before start(file), so they are in place for the first progress report and the
        // response.
        uploadState.request = new HttpRequestTask(context, URLUtils.apiBaseUrl + "image_upload",
                null);
        uploadState.request.listener = new UploadResultCallback(context, uploadState, textView);
        uploadState.request.progressListener = new UploadProgressCallback(context, textView);
        uploadState.request.start(file);

        if (callbacks != null) {
            callbacks.showControls();
        }
    }

    /**
     * Cancels only a request that exists, is not FINISHED and is not already cancelled. Thumbnails
     * from restoreImageThumbnails have no request, so for them this does nothing. A null tag
     * throws NullPointerException.
     */
    public static void cancelImageUpload(UploadState tag) {
        if (tag.request != null && tag.request.getStatus() != AsyncTask.Status.FINISHED && !tag.request.isCancelled()) {
            new StringBuilder("cancel image upload task with path").append(tag.imagePath);
            tag.request.cancelRequest();
        }
    }

    /**
     * Cancels the upload behind every child by its tag type: image, audio or video. A null group
     * or a child without a tag is skipped.
     */
    public static void cancelUploadsInGroup(ViewGroup group) {
        if (group != null) {
            for (int index = 0, childCount = group.getChildCount(); index < childCount; index++) {
                Object tag = group.getChildAt(index).getTag();
                if (tag != null) {
                    if (tag instanceof UploadState) {
                        cancelImageUpload((UploadState) tag);
                    } else if (tag instanceof RecordingState) {
                        AudioUtils.cancelUpload((RecordingState) tag);
                    } else if (tag instanceof VideoFile) {
                        VideoAttachHelper.cancelVideoUpload((VideoFile) tag);
                    }
                }
            }
        }
    }

    /**
     * Returns one PostImage per UploadState child, in child order. This includes items whose
     * upload has not filled imageId yet.
     */
    public static ArrayList<PostImage> collectImageIds(ViewGroup group) {
        ArrayList<PostImage> ids = new ArrayList<>();
        if (group != null) {
            int childCount = group.getChildCount();
            if (childCount > 0) {
                for (int index = 0; index < childCount; index++) {
                    View child = group.getChildAt(index);
                    Object tag = child.getTag();
                    if (tag != null) {
                        if (tag instanceof UploadState) {
                            UploadState uploadState = (UploadState) tag;
                            PostImage postImage = new PostImage(uploadState.imageId);
                            ids.add(postImage);
                            new StringBuilder("imageId: ").append(uploadState.imageId);
                        }
                    }
                }
            }
        }
        return ids;
    }

    /**
     * Unlike collectImageIds, only items whose upload response was parsed, and so set payload, are
     * returned. Pending, failed and restored items are left out.
     */
    public static ArrayList<PostImageData> collectUploadedImages(ViewGroup group) {
        ArrayList<PostImageData> images = new ArrayList<>();
        if (group != null) {
            int childCount = group.getChildCount();
            if (childCount > 0) {
                for (int index = 0; index < childCount; index++) {
                    View child = group.getChildAt(index);
                    Object tag = child.getTag();
                    if (tag != null) {
                        if (tag instanceof UploadState) {
                            UploadState uploadState = (UploadState) tag;
                            if (uploadState.payload != null) {
                                images.add(uploadState.payload);
                                new StringBuilder("imageId: ").append(uploadState.imageId);
                            }
                        }
                    }
                }
            }
        }
        return images;
    }

    /**
     * Rebuilds items for images already on the server. Each tag has only imageId, with no request
     * or payload, so it counts toward limits and ids. Its remove button drops the view without
     * asking.
     */
    public static void restoreImageThumbnails(Context context, ViewGroup layout, List<ImageItem> images) {
        if (images != null) {
            for (ImageItem image : images) {
                LayoutInflater inflater = LayoutInflater.from(context);
                // Restored items always use the full layout, whatever layout the group's new items
                // use.
                final View itemView = inflater.inflate(R.layout.layout_upload_image_list_item, layout, false);

                final UploadState tag = new UploadState();
                tag.imageId = image.img_id;
                itemView.setTag(tag);

                ImageView imgToBeUploaded = (ImageView) itemView.findViewById(R.id.imgToBeUploaded);
                ImageButton btnLeft = (ImageButton) itemView.findViewById(R.id.btnCancelUpload);
                btnLeft.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        layout.removeView(itemView);
                    }
                });

                final TextView textView = (TextView) itemView.findViewById(R.id.txtImageUploadProgress);
                // Marked done at once because these images are already on the server and no upload
                // runs for them.
                textView.setText(context.getString(R.string.done));

                layout.addView(itemView);
                String uri = ImageUtils.buildHttpUrl(image.thumbnail_host, image.img_url);

                ImageLoader.getInstance().displayImage(uri, imgToBeUploaded);
            }
        }
    }
}
