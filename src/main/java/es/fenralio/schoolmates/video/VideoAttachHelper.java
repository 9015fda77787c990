/*
 * Lets a screen attach an MP4 video: it launches a gallery picker or camera capture, checks the
 * picked clip, and shows each attached video as a row in a container, with a VideoFile set as the
 * row's tag. The container is the shared state. Rows are added from a local path or from server
 * media, progress and cancel act on them, and the counting and collecting methods read their tags
 * back. onVideoPicked checks a picker result and opens VideoPreviewActivity,
 * deliverVideoFromIntent hands a path and thumbnail from an intent to a VideoListener, and
 * addVideoFromPath turns such a pair into a row. A local row counts as pending until a mediaId is
 * set on its VideoFile.
 */
package es.fenralio.schoolmates.video;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import es.fenralio.R;
import es.fenralio.schoolmates.AppUtils;
import es.fenralio.schoolmates.DialogUtils;
import es.fenralio.schoolmates.SchoolmatesApi;
import es.fenralio.schoolmates.main.ImageUtils;
import es.fenralio.schoolmates.audio.model.AudioAttachment;
import es.fenralio.schoolmates.audio.model.RecordingState;
import es.fenralio.schoolmates.main.listener.ProfileListener;
import es.fenralio.schoolmates.main.post.ImageItem;
import es.fenralio.schoolmates.main.post.MediaItem;
import es.fenralio.schoolmates.main.post.UploadState;
import es.fenralio.schoolmates.main.profile.UserInfo;
import es.fenralio.schoolmates.base.PermissionActivity;
import es.fenralio.schoolmates.utils.FilePathResolver;
import es.fenralio.schoolmates.video.callback.VideoListener;
import es.fenralio.schoolmates.video.model.VideoFile;
import es.fenralio.schoolmates.video.model.VideoMedia;
import es.fenralio.schoolmates.video.upload.VideoAttachmentManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds no fields and every method is static, so all per-video state lives in the VideoFile tags
 * of the container rows.
 */
public final class VideoAttachHelper {

    /**
     * When fragment is non-null the picker is started from it, so the result is delivered to that
     * fragment under request code 12004; otherwise caller receives it.
     */
    static void pickVideoFromGallery(final Fragment fragment, final Activity caller) {
        Activity activity = fragment != null ? fragment.getActivity() : caller;

        // Continues only when the permission helper returns true for request code 2002; on false
        // this method does nothing more.
        if (PermissionActivity.ensurePermissionsFor(activity, 2002)) {
            Intent pickIntent = new Intent(Intent.ACTION_PICK, null);
            pickIntent.setType("video/*");
            // Checks for a handler before starting, and still catches ActivityNotFoundException,
            // so a missing gallery app shows the same toast on either path.
            if (pickIntent.resolveActivity(activity.getPackageManager()) != null) {
                try {
                    if (fragment != null) {
                        fragment.startActivityForResult(pickIntent, 12004);
                    } else {
                        caller.startActivityForResult(pickIntent, 12004);
                    }
                } catch (ActivityNotFoundException e) {
                    AppUtils.showToast(activity, R.string.no_app_pick_video);
                } catch (SecurityException e) {
                    AppUtils.showToast(activity, R.string.permission_write);
                }
            } else {
                AppUtils.showToast(activity, R.string.no_app_pick_video);
            }
        }
    }

    /**
     * Works like pickVideoFromGallery, but uses permission code 2001 and result code 12003, and
     * has no SecurityException handler.
     */
    static void recordVideo(Fragment fragment, Activity caller) {
        Activity activity = fragment != null ? fragment.getActivity() : caller;

        if (PermissionActivity.ensurePermissionsFor(activity, 2001)) {
            Intent recordIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            // 18874368 bytes is 18 × 1048576, the same cap that resolveVideoPath applies to picked
            // files, and 180 seconds matches its 180000 ms duration cap.
            recordIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 18874368L);
            recordIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 180);

            if (recordIntent.resolveActivity(activity.getPackageManager()) != null) {
                try {
                    if (fragment != null) {
                        fragment.startActivityForResult(recordIntent, 12003);
                    } else {
                        caller.startActivityForResult(recordIntent, 12003);
                    }
                } catch (ActivityNotFoundException e) {
                    AppUtils.showToast(activity, R.string.no_app_record_video);
                }
            } else {
                AppUtils.showToast(activity, R.string.no_app_record_video);
            }
        }
    }

    /**
     * Adds a row for a video on this device, which starts the upload linking through
     * attachmentManager; comment selects the compact layout and hides ops while the row is shown.
     */
    public static void addVideoFromPath(Context context, String path, String thumbnailPath, ViewGroup container,
                                        boolean comment, ViewGroup ops, VideoListener listener,
                                        VideoAttachmentManager attachmentManager) {
        addVideoItem(true, context, path, thumbnailPath, container, comment, ops, listener,
                attachmentManager, -1, null);
    }

    /**
     * Rebuilds rows for videos already on the server; only entries whose content_type is
     * "video/mp4", in any case, get a row, and each is marked as uploaded.
     */
    public static void addMp4MediaList(Context context, ViewGroup container, ViewGroup ops, VideoListener listener,
                                       VideoAttachmentManager attachmentManager,
                                       List<MediaItem> media,
                                       List<List<ImageItem>> imageItems) {
        if (media != null) {
            for (MediaItem item : media) {
                if (item.content_type.equalsIgnoreCase("video/mp4")) {
                    String remoteUrl = ImageUtils.buildHttpUrl(item.media_host, item.media_url);
                    Long imageId = null;
                    // Looks for the ImageItem whose target_id equals this media_id, and the first
                    // match across all lists wins. For example, media_id 42 with an ImageItem
                    // {target_id 42, img_id 7} gives imageId 7.
                    if (imageItems != null) {
                        for (List<ImageItem> list : imageItems) {
                            for (ImageItem imageItem : list) {
                                if (imageItem.target_id != null && imageItem.target_id.equals(item.media_id)) {
                                    imageId = imageItem.img_id;
                                    break;
                                }
                            }
                            // The inner break leaves only the inner loop, so this second break is
                            // needed to stop scanning the remaining lists once a match is found.
                            if (imageId != null) {
                                break;
                            }
                        }
                    }

                    // With no match imageId stays null, and collectVideoItems later skips that
                    // video because it needs both ids.
                    addVideoItem(false, context, remoteUrl, null, container, false, ops, listener,
                            attachmentManager, item.media_id, imageId);
                }
            }
        }
    }

    /**
     * A null or empty path adds no row and only shows the "cannot get video" toast.
     */
    private static void addVideoItem(boolean local, final Context context, final String path, String thumbnailPath,
                                     final ViewGroup container, boolean comment, final ViewGroup ops,
                                     final VideoListener listener, final VideoAttachmentManager attachmentManager,
                                     final long mediaId, Long imageId) {
        if (path != null && !path.isEmpty()) {
            final View itemView = LayoutInflater.from(context)
                    .inflate(comment ? R.layout.layout_upload_image_list_item_for_comment :
                            R.layout.layout_upload_image_list_item, container, false);
            // This VideoFile becomes the row's tag, and the other methods find and update the
            // video through that tag.
            final VideoFile videoItem = new VideoFile();

            videoItem.path = path;

            // Remote items carry mediaId and imageUploaded=true, so allVideosUploaded counts them as
            // done. Local items start without a mediaId and count as pending until it is set.
            if (!local) {
                videoItem.mediaId = mediaId;
                videoItem.imageId = imageId;
                videoItem.imageUploaded = true;

                TextView txtState = (TextView) itemView.findViewById(R.id.txtImageUploadProgress);
                txtState.setText(context.getString(R.string.media_upload_done));
            } else {
                videoItem.imagePath = thumbnailPath;
            }

            itemView.setTag(videoItem);
            final ImageView imgToBeUploaded = (ImageView) itemView.findViewById(R.id.imgToBeUploaded);
            ImageButton btnCancelUpload = (ImageButton) itemView.findViewById(R.id.btnCancelUpload);
            // After confirmation the tag is read back, any running request is cancelled and the
            // row is removed; ops is shown again, which undoes the INVISIBLE set for comment rows.
            btnCancelUpload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogUtils.createConfirmDialog(context, true,
                            context.getString(R.string.video_remove_video) + "?", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    cancelVideoUpload((VideoFile) itemView.getTag());
                                    container.removeView(itemView);
                                    if (ops != null) {
                                        ops.setVisibility(View.VISIBLE);
                                    }
                                }
                            }).show();
                }
            });

            // The inner null check repeats the outer one; the row only reacts to taps and reports
            // as clickable when a listener exists.
            if (listener != null) {
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onVideoSelected(path);
                        }

                    }
                });
            }

            itemView.setClickable(listener != null);

            // The row is added before the upload starts, so updateUploadProgress can already find
            // it by path when progress arrives.
            container.addView(itemView);

            if (comment && ops != null) {
                ops.setVisibility(View.INVISIBLE);
            }

            imgToBeUploaded.setImageResource(R.drawable.ic_video_grid);

            if (local) {
                TextView txtState = (TextView) itemView.findViewById(R.id.txtImageUploadProgress);
                txtState.setText(context.getString(R.string.uploading));

                // This is the same object as videoItem, because setTag stored it and getTag
                // returns that reference.
                final VideoFile localItem = (VideoFile) itemView.getTag();

                if (attachmentManager != null) {
                    // With a cached user id the upload is linked at once. Otherwise it waits for
                    // the profile request, and if that fails the row stays with no mediaId, so
                    // allVideosUploaded keeps returning false.
                    final Long uid = AppUtils.getUid(context);
                    if (uid != null) {
                        attachmentManager.preUploadMedia(localItem, uid);
                    } else {
                        // The user id is not cached yet, fetch it before linking the video
                        SchoolmatesApi.fetchUserInfo(context, new ProfileListener() {
                            @Override
                            public void onProfileLoaded(UserInfo result) {
                                if (result != null && result.uid != null) {
                                    // The id is saved before use, so later calls take the cached
                                    // branch and skip the network request.
                                    AppUtils.saveUid(context, result.uid);

                                    if (attachmentManager != null) {
                                        attachmentManager.preUploadMedia(localItem, result.uid);
                                    }
                                } else {
                                    AppUtils.showToast(context, R.string.error_get_user_info);
                                }
                            }

                            @Override
                            public void onFail() {
                                AppUtils.showToast(context, R.string.error_get_user_info);
                            }
                        });
                    }
                }
            }

        } else {
            AppUtils.showToastText(context, context.getString(R.string.cannot_get_video));
        }
    }

    /**
     * Cancels only a request that exists, is not FINISHED and is not already cancelled; a null
     * item or request is ignored.
     */
    public static void cancelVideoUpload(VideoFile videoItem) {
        if (videoItem != null) {
            if (videoItem.request != null && videoItem.request.getStatus() != AsyncTask.Status.FINISHED
                    && !videoItem.request.isCancelled()) {
                videoItem.request.cancelRequest();
            }
        }
    }

    /**
     * Matches rows by VideoFile.path without regard to case and sets title on the progress text of
     * each matching row, not just the first.
     */
    public static void updateUploadProgress(String path, ViewGroup parent, String title) {
        if (parent != null) {
            int count = parent.getChildCount();
            for (int iCount = 0; iCount < count; iCount++) {
                View itemView = parent.getChildAt(iCount);
                Object tag = itemView.getTag();
                if (tag instanceof VideoFile) {
                    VideoFile videoItem = (VideoFile) tag;
                    if (path.equalsIgnoreCase(videoItem.path)) {
                        View view = itemView.findViewById(R.id.txtImageUploadProgress);
                        if (view != null && view instanceof TextView) {
                            TextView txtState = (TextView) view;
                            txtState.setText(title);
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts the preview with "not_upload" set and does not wait for a result, unlike
     * onVideoPicked.
     */
    public static void openVideoPreview(Activity activity, String videoPath) {
        if (activity != null) {
            Intent i = new Intent(activity, VideoPreviewActivity.class);
            i.putExtra("video", videoPath);
            i.putExtra("not_upload", true);
            activity.startActivity(i);
        }
    }

    /**
     * Item 0 picks from the gallery and item 1 records. No fragment is passed, so results go to
     * this activity's onActivityResult.
     */
    public static void showVideoSourceDialog(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setItems(new CharSequence[]{
                activity.getString(R.string.pick_video),
                activity.getString(R.string.record_video)
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0: {
                        pickVideoFromGallery(null, activity);
                        break;
                    }
                    case 1: {
                        recordVideo(null, activity);
                        break;
                    }
                }
            }
        });

        builder.show();
    }

    /**
     * Returns false without a toast when the network check fails. Any existing video row, or any
     * row tagged RecordingState or UploadState, blocks a new video, so the container holds at most
     * one video.
     */
    public static boolean canAddVideo(Context context, ViewGroup container, int maxLimit) {
        if (AppUtils.checkNetwork(context)) {
            int count = container.getChildCount();
            int countVideoFile = 0;
            for (int iCount = 0; iCount < count; iCount++) {
                View itemView = container.getChildAt(iCount);
                Object tag = itemView.getTag();
                if (tag != null) {
                    if (tag instanceof VideoFile) {
                        countVideoFile += 1;
                    } else if (tag instanceof RecordingState || tag instanceof UploadState) {
                        AppUtils.showUploadNote(context, maxLimit, 1);
                        return false;
                    }

                }
            }

            // maxLimit is only passed on to the note and is not compared to the count: one
            // VideoFile row is enough to refuse.
            if (countVideoFile > 0) {
                AppUtils.showUploadNote(context, maxLimit, 1);
                return false;
            }

            return true;
        }
        return false;
    }

    /**
     * Reads the same "video" key that onVideoPicked and openVideoPreview use. The thumbnail may be
     * null, but a missing or null path means the listener is not called.
     */
    public static void deliverVideoFromIntent(Intent data, VideoListener listener) {
        if (data != null && listener != null) {
            if (data.hasExtra("video")) {
                String path = data.getStringExtra("video");
                String thumbnail = data.getStringExtra("thumbnail");

                if (path != null) {
                    listener.onVideoReady(path, thumbnail);
                }
            }
        }
    }

    /**
     * Returns true for a null container, for one with no video rows, or when every VideoFile has
     * both a mediaId and imageUploaded; rows of other types are not checked.
     */
    public static boolean allVideosUploaded(ViewGroup container) {
        if (container != null) {
            int count = container.getChildCount();
            for (int iCount = 0; iCount < count; iCount++) {
                View itemView = container.getChildAt(iCount);
                Object tag = itemView.getTag();
                if (tag != null) {
                    if (tag instanceof VideoFile) {
                        VideoFile videoItem = (VideoFile) tag;
                        if (videoItem.mediaId == null || !videoItem.imageUploaded) {
                            return false;
                        }
                    }
                }
            }
        }

        return true;
    }

    public static ArrayList<AudioAttachment> collectVideoMediaIds(ViewGroup container) {
        // Each VideoFile child with a mediaId contributes it, in container order. Videos still
        // uploading and other children are ignored.
        ArrayList<AudioAttachment> mediaIds = new ArrayList<AudioAttachment>();
        if (container != null) {
            int count = container.getChildCount();
            if (count > 0) {
                for (int iCount = 0; iCount < count; iCount++) {
                    View itemView = container.getChildAt(iCount);
                    Object tag = itemView.getTag();
                    if (tag != null) {
                        if (tag instanceof VideoFile) {
                            VideoFile videoItem = (VideoFile) tag;
                            if (videoItem.mediaId != null) mediaIds.add(new AudioAttachment(videoItem.mediaId));
                        }
                    }
                }
            }
        }
        // Returns an empty list, not null, when the container is null or has no finished video.
        return mediaIds;
    }

    /**
     * Only videos that have both a mediaId and an imageId are included, in container order; a
     * video whose image id is still unknown is left out silently.
     */
    public static ArrayList<VideoMedia> collectVideoItems(ViewGroup container) {
        ArrayList<VideoMedia> videos = new ArrayList<VideoMedia>();
        if (container != null) {
            int count = container.getChildCount();
            if (count > 0) {
                for (int iCount = 0; iCount < count; iCount++) {
                    View itemView = container.getChildAt(iCount);
                    Object tag = itemView.getTag();
                    if (tag != null) {
                        if (tag instanceof VideoFile) {
                            VideoFile videoItem = (VideoFile) tag;
                            if (videoItem.mediaId != null && videoItem.imageId != null) {
                                videos.add(new VideoMedia(videoItem.mediaId, videoItem.imageId));
                            }
                        }
                    }
                }
            }
        }
        return videos;
    }

    /**
     * data must be non-null, because getData is called on it directly. A path that fails
     * validation opens no preview; resolveVideoPath has already shown the reason.
     */
    public static void onVideoPicked(Fragment fragment, Activity caller, Intent data) {
        String path;

        Activity activity = fragment != null ? fragment.getActivity() : caller;
        Uri selectedVideoUri = data.getData();
        path = resolveVideoPath(activity, selectedVideoUri);

        if (path != null && !path.isEmpty()) {
            Intent i = new Intent(activity, VideoPreviewActivity.class);
            i.putExtra("video", path);
            // The preview is started for a result under request code 12001 from the same fragment
            // or activity that started the picker.
            i.putExtra("quit", true);
            if (fragment != null) {
                fragment.startActivityForResult(i, 12001);
            } else {
                caller.startActivityForResult(i, 12001);
            }
        }
    }

    /**
     * Returns a file path only when every check passes, and null otherwise with one toast naming
     * the first failure. The retriever is released on every path before returning.
     */
    private static String resolveVideoPath(Context context, Uri selectedVideoUri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        boolean videoValid = true;
        try {
            retriever.setDataSource(context, selectedVideoUri);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            Toast.makeText(context, R.string.error_video_path_invalid, Toast.LENGTH_SHORT).show();
            videoValid = false;
        } catch (SecurityException e) {
            e.printStackTrace();
            Toast.makeText(context, R.string.error_video_path_permission, Toast.LENGTH_SHORT).show();
            videoValid = false;
        } catch (RuntimeException e) {
            // Fall back to the file path behind the content URI
            String dataPath = selectedVideoUri.getEncodedPath();
            Cursor cursor = null;
            try {
                String[] proj = {MediaStore.Video.Media.DATA};
                cursor = context.getContentResolver().query(selectedVideoUri, proj, null, null, null);
                // If the query returns null or has no row, the exception is caught below and the
                // encoded URI path is kept.
                cursor.moveToFirst();
                int cId = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
                String realPath = cursor.getString(cId);

                if (realPath != null && !realPath.isEmpty()) {
                    dataPath = realPath;
                }
            } catch (Exception ex) {
                // keep the encoded path
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            try {
                // Below Honeycomb the raw file path is tried first and the encoded URI only if
                // that throws; newer versions go straight to the encoded URI.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    try {
                        retriever.setDataSource(dataPath);
                    } catch (Exception ex1) {
                        retriever.setDataSource(context, Uri.parse(Uri.encode(dataPath)));
                    }
                } else {
                    retriever.setDataSource(context, Uri.parse(Uri.encode(dataPath)));
                }
            } catch (Exception ex) {
                // Last resort: read the file through its descriptor
                File f = new File(dataPath);
                FileInputStream inputStream = null;
                try {
                    inputStream = new FileInputStream(f);
                    // If every fallback fails, videoValid stays true and the metadata calls below
                    // throw or return null, which then reports the failure.
                    retriever.setDataSource(inputStream.getFD());
                } catch (IOException ex2) {
                    ex2.printStackTrace();
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                    }
                }
            }
        }

        String path = null;
        String format = null;
        if (videoValid) {
            try {
                // The MIME type must be "video/mp4" in any case; a null type gets its own format
                // error, different from the MP4-only message.
                format = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
                if (format != null) {
                    if (!format.equalsIgnoreCase("video/mp4")) {
                        videoValid = false;
                        Toast.makeText(context, R.string.error_only_mp4, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    videoValid = false;
                    Toast.makeText(context, R.string.error_video_format, Toast.LENGTH_SHORT).show();
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                videoValid = false;
                Toast.makeText(context, R.string.error_video_extract_format, Toast.LENGTH_SHORT).show();
            } catch (IllegalStateException e) {
                e.printStackTrace();
                videoValid = false;
                Toast.makeText(context, R.string.error_video_extract_format, Toast.LENGTH_SHORT).show();
            }

            if (videoValid) {
                try {
                    String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    // A null duration makes parseLong throw NumberFormatException, which is
                    // reported as an undeterminable duration.
                    long dur = Long.parseLong(duration);
                    // Accepts 2000 to 180000 ms, both ends included. For example, "95000" passes,
                    // "1500" is rejected as too short and "181000" as too long.
                    if (dur > 180000) {
                        videoValid = false;
                        Toast.makeText(context, context.getString(R.string.error_video_duration) + " 180 " +
                                context.getString(R.string.seconds), Toast.LENGTH_SHORT).show();
                    } else if (dur < 2000) {
                        videoValid = false;
                        Toast.makeText(context, context.getString(R.string.error_video_duration_less) + " 2 " +
                                context.getString(R.string.seconds), Toast.LENGTH_SHORT).show();
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    videoValid = false;
                    Toast.makeText(context, R.string.error_video_determine_duration, Toast.LENGTH_SHORT).show();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    videoValid = false;
                    Toast.makeText(context, R.string.error_video_determine_duration, Toast.LENGTH_SHORT).show();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    videoValid = false;
                    Toast.makeText(context, R.string.error_video_determine_duration, Toast.LENGTH_SHORT).show();
                }

                if (videoValid) {
                    // The size checks use the path from FilePathResolver, not the dataPath found
                    // in the fallback above.
                    String resolvedPath = FilePathResolver.getRealPath(context, selectedVideoUri);
                    if (resolvedPath == null) {
                        path = null;
                        videoValid = false;
                        Toast.makeText(context, R.string.error_video_file, Toast.LENGTH_SHORT).show();
                    } else {
                        path = resolvedPath;
                        File videoFile = new File(path);
                        if (videoFile.exists()) {
                            if (videoFile.length() == 0) {
                                path = null;
                                videoValid = false;
                                Toast.makeText(context, R.string.error_video_zero_size, Toast.LENGTH_SHORT).show();
                            } else if (videoFile.length() > 18874368L) {
                                path = null;
                                videoValid = false;
                                Toast.makeText(context, context.getString(R.string.error_video_size_larger) + " 18 " +
                                        context.getString(R.string.mb), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            path = null;
                            videoValid = false;
                            Toast.makeText(context, R.string.error_video_file_not_exists, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        }

        try {
            // Release is wrapped in its own try so that a failure here cannot throw away a path
            // that has passed every check.
            retriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return path;
    }
}
