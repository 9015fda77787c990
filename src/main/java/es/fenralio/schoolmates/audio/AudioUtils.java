/*
 * Static helpers that manage audio attachment rows inside a ViewGroup, where each audio row
 * carries a RecordingState as its view tag. addUploadingAudio and showPostAudios inflate rows
 * through addAudioItem. A local row hands its state to AudioUploader, whose later steps fill in
 * mediaId and mediaJson. The read helpers scan the same container by tag: allMediaUploaded and
 * getAudioIds key on mediaId, getAudioMediaArray on mediaJson, and removeAudio and
 * updateUploadProgress match rows by fileName. Rows tagged with another type, such as VideoFile or
 * UploadState, are skipped, except where canAttachAudio counts them.
 */
package es.fenralio.schoolmates.audio;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import es.fenralio.R;
import es.fenralio.schoolmates.AppUtils;
import es.fenralio.schoolmates.DialogUtils;
import es.fenralio.schoolmates.FileUtils;
import es.fenralio.schoolmates.SchoolmatesApi;
import es.fenralio.schoolmates.main.ImageUtils;
import es.fenralio.schoolmates.audio.callback.AudioActionListener;
import es.fenralio.schoolmates.audio.model.AudioAttachment;
import es.fenralio.schoolmates.audio.model.RecordingState;
import es.fenralio.schoolmates.audio.upload.AudioUploader;
import es.fenralio.schoolmates.main.listener.ProfileListener;
import es.fenralio.schoolmates.main.gallery.GalleryActivity;
import es.fenralio.schoolmates.main.post.MediaItem;
import es.fenralio.schoolmates.main.post.UploadState;
import es.fenralio.schoolmates.main.profile.UserInfo;
import es.fenralio.schoolmates.video.model.VideoFile;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

public final class AudioUtils {

    /**
     * showPostAudios compares this, ignoring case, with each MediaItem's content_type, and only
     * matching items become audio rows. The field is public, static and not final, so reassigning
     * it changes that filter for every caller.
     */
    public static String mimeType = "audio/mp4";
    public static int maxDuration = 6 * 60;
    /**
     * Scale factor for both computeProgress overloads. Because it is a mutable static, changing it
     * alters both results.
     */
    public static int millisPerSecond = 1000;

    // Scales the first value, given in thousandths, by the second one.
    public static int computeProgress(int duration, int recordingDuration) {
        // Casting to double first avoids int division. For example, duration 2500 and
        // recordingDuration 40 give 2.5 * 40 = 100. The cast back to int truncates, so 2599 and 40
        // give 103 rather than 103.96.
        int progress = (int) (((double) duration / AudioUtils.millisPerSecond) * recordingDuration);
        return progress;
    }

    /**
     * Returns the ratio of the two values in thousandths. For example, 30000 of 60000 gives 0.5 *
     * 1000 = 500, and 45 of 60 gives 750. With a recordingDuration of 0, the double division
     * yields Infinity for a positive duration and NaN for zero, which intValue turns into
     * Integer.MAX_VALUE and 0.
     */
    public static int computeProgress(long duration, long recordingDuration) {
        int progress = (Double.valueOf(((double) duration / recordingDuration) * AudioUtils.millisPerSecond)).intValue();
        return progress;
    }

    /**
     * Asks the row's task to cancel only while it is still running. A null state, a null task, a
     * finished task or an already cancelled one is left alone. Each AudioUploader step replaces
     * state.task, so this reaches the most recently started step.
     */
    public static void cancelUpload(RecordingState recording) {
        if (recording != null
                && recording.task != null
                && recording.task.getStatus() != AsyncTask.Status.FINISHED
                && !recording.task.isCancelled()) {
            recording.task.cancelRequest();
        }
    }

    /**
     * Returns one AudioAttachment per row, in child order, for each state with a non-null
     * mediaId. Rows with other tags, or rows still uploading, are skipped. Never returns null: a
     * null or empty container gives an empty list.
     */
    public static ArrayList<AudioAttachment> getAudioIds(ViewGroup llAudios) {
        ArrayList<AudioAttachment> mediaIds = new ArrayList<AudioAttachment>();
        if (llAudios != null) {
            int attachments = llAudios.getChildCount();
            if (attachments > 0) {
                for (int i = 0; i < attachments; i++) {
                    View v = llAudios.getChildAt(i);
                    Object obj = v.getTag();
                    if (obj != null && obj instanceof RecordingState) {
                        RecordingState recordingState = (RecordingState) obj;
                        if (recordingState != null && recordingState.mediaId != null) {
                            AudioAttachment attachment = new AudioAttachment(recordingState.mediaId);
                            mediaIds.add(attachment);
                        }
                    }
                }
            }
        }
        return mediaIds;
    }

    /**
     * Uses the same filter as getAudioIds but keys on mediaJson, which finishUpload fills with the
     * server's body object. The result is empty, never null, when nothing qualifies.
     */
    public static JSONArray getAudioMediaArray(ViewGroup llAudios) {
        JSONArray arrAudios = new JSONArray();
        if (llAudios != null) {
            int attachments = llAudios.getChildCount();
            if (attachments > 0) {
                for (int i = 0; i < attachments; i++) {
                    View v = llAudios.getChildAt(i);
                    Object obj = v.getTag();
                    if (obj != null && obj instanceof RecordingState) {
                        RecordingState recordingState = (RecordingState) obj;
                        if (recordingState != null && recordingState.mediaJson != null) {
                            // Entries are appended in child order, so the array follows the
                            // on-screen order of the rows.
                            arrAudios.put(recordingState.mediaJson);
                        }
                    }
                }
            }
        }
        return arrAudios;
    }

    /**
     * Returns true for a null or empty container and when no audio row exists. Returns false at
     * the first RecordingState whose mediaId is still null. Rows with other tags are not checked.
     */
    public static boolean allMediaUploaded(ViewGroup llContainer) {
        boolean allUploaded = true;
        if (llContainer != null) {
            int children = llContainer.getChildCount();
            for (int i = 0; i < children; i++) {
                View v = llContainer.getChildAt(i);
                Object obj = v.getTag();
                if (obj != null) {
                    if (obj instanceof RecordingState) {
                        RecordingState recordingState = (RecordingState) obj;
                        if (recordingState.mediaId == null) {
                            allUploaded = false;
                            break;
                        }
                    }
                }
            }
        }
        return allUploaded;
    }

    /**
     * Returns false, with no note shown, when the network check fails. Otherwise it scans the
     * rows: a VideoFile or UploadState tag shows the upload note and returns false at once. If no
     * such row is found, any existing audio row also shows the note and gives false. For example,
     * one RecordingState row gives audios 1 and false. llAttachments must be non-null once the
     * network check passes.
     */
    public static boolean canAttachAudio(Context context, ViewGroup llAttachments, int maxLimit) {
        boolean can = false;
        if (AppUtils.checkNetwork(context)) {
            can = true;
            int attachments = llAttachments.getChildCount();
            int audios = 0;
            for (int i = 0; i < attachments; i++) {
                View v = llAttachments.getChildAt(i);
                Object obj = v.getTag();
                if (obj != null) {
                    if (obj instanceof RecordingState) {
                        audios += 1;
                    } else if (obj instanceof VideoFile || obj instanceof UploadState) {
                        AppUtils.showUploadNote(context, maxLimit, 1);
                        return false;
                    }
                }
            }

            if (audios > 0) {
                can = false;
                AppUtils.showUploadNote(context, maxLimit, 1);
            }
        }

        return can;
    }

    /**
     * Matches rows by fileName, ignoring case, and updates every match. fileName must be non-null
     * once an audio row is present.
     */
    public static void updateUploadProgress(String fileName, ViewGroup container, String progress) {
        if (container != null) {
            int children = container.getChildCount();
            for (int i = 0; i < children; i++) {
                View child = container.getChildAt(i);
                Object obj = child.getTag();
                if (obj instanceof RecordingState) {
                    if (fileName.equalsIgnoreCase(((RecordingState) obj).fileName)) {
                        // Rows whose layout lacks the progress TextView are passed over without
                        // error.
                        View txtProgress = child.findViewById(R.id.txtImageUploadProgress);
                        if (txtProgress != null && txtProgress instanceof TextView) {
                            ((TextView) txtProgress).setText(progress);
                        }
                    }
                }
            }
        }
    }

    /**
     * Removes only the first row whose fileName matches src, ignoring case, and cancels its upload
     * before the view is removed. src must be non-null once an audio row is present. gal is made
     * visible again whether or not a row matched, even when layout is null.
     */
    public static void removeAudio(ViewGroup layout, String src, ViewGroup gal) {
        if (layout != null) {
            View viewToBeRemoved = null;
            int children = layout.getChildCount();
            for (int i = 0; i < children; i++) {
                View child = layout.getChildAt(i);
                Object obj = child.getTag();
                if (obj != null && obj instanceof RecordingState) {
                    RecordingState recordingState = (RecordingState) obj;
                    if (src.equalsIgnoreCase(recordingState.fileName)) {
                        viewToBeRemoved = child;
                        AudioUtils.cancelUpload(recordingState);
                        break;
                    }
                }
            }

            // Removal waits until after the scan, so the child list is not changed while it is
            // being indexed.
            if (viewToBeRemoved != null) {
                layout.removeView(viewToBeRemoved);
            }
        }

        if (gal != null) {
            gal.setVisibility(View.VISIBLE);
        }
    }

    /**
     * remote true builds a row for a local file and starts the upload chain. remote false builds a
     * finished row for stored media, with its mediaId set. A null or empty fileName adds
     * nothing, shows a toast and skips onViewReady.
     */
    private static void addAudioItem(
            boolean remote,
            final Context context,
            final String fileName,
            final ViewGroup userFotosGallery,
            boolean forComment,
            final ViewGroup gal,
            final AudioActionListener listener,
            AudioUploader uploader,
            long mediaId) {

        if (fileName != null && !fileName.isEmpty()) {
            // Inflated with attachToRoot false, so the layout params come from the gallery. The
            // row itself is added later by addView, after its tag and listeners are set.
            View item = LayoutInflater.from(context)
                    .inflate(forComment ? R.layout.layout_upload_image_list_item_for_comment
                            : R.layout.layout_upload_image_list_item, userFotosGallery, false);
            final RecordingState state = new RecordingState();
            state.fileName = fileName;
            if (!remote) {
                // Setting mediaId makes allMediaUploaded and getAudioIds treat this row as
                // uploaded.
                state.mediaId = mediaId;
                TextView txtProgress = item.findViewById(R.id.txtImageUploadProgress);
                txtProgress.setText(context.getString(R.string.media_upload_done));
            }
            // The tag is the only link from the row to its state. The remove dialog and every scan
            // in this class read it back through getTag.
            item.setTag(state);

            final ImageView imgToBeUploaded = item.findViewById(R.id.imgToBeUploaded);
            ImageButton btnRemoveUpload = item.findViewById(R.id.btnCancelUpload);
            btnRemoveUpload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogUtils.createConfirmDialog(context,
                            true,
                            context.getString(R.string.audio_remove_audio) + "?",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The current upload step is asked to cancel before the row is
                                    // removed. The listener then hears onRecordingDiscarded.
                                    AudioUtils.cancelUpload((RecordingState) item.getTag());

                                    userFotosGallery.removeView(item);
                                    if (gal != null) {
                                        gal.setVisibility(View.VISIBLE);
                                    }

                                    if (listener != null) {
                                        listener.onRecordingDiscarded();
                                    }
                                }
                            }).show();

                }
            });

            if (listener != null) {
                // A tap reports fileName. For a recorded row this is the local path; for a stored
                // row it is the built URL.
                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onAudioSelected(fileName);
                        }
                    }
                });
            }

            // Without a listener the row gets no click handler and is not clickable, so taps do
            // nothing.
            item.setClickable(listener != null);
            userFotosGallery.addView(item);
            // For comments, gal is hidden with INVISIBLE, which keeps its space. Removing the row
            // through its remove button or through removeAudio shows gal again.
            if (forComment) {
                if (gal != null) {
                    gal.setVisibility(View.INVISIBLE);
                }
            }

            imgToBeUploaded.setImageResource(R.drawable.ic_music_note);

            // Only local rows upload. requestPreUpload starts the chain, and mediaId stays null
            // until finishUpload fills it, so allMediaUploaded reports false in the meantime.
            if (remote) {
                TextView txtProgress = item.findViewById(R.id.txtImageUploadProgress);
                txtProgress.setText(context.getString(R.string.uploading));
                RecordingState recordingState = (RecordingState) item.getTag();
                if (recordingState != null) {
                    File file = new File(recordingState.fileName);
                }

                if (uploader != null) {
                    // A cached uid is used straight away. Otherwise the profile is fetched, its
                    // uid is saved for later rows, and the upload is requested from the callback.
                    // If that fetch fails or yields no uid, only a toast is shown, and the row
                    // keeps its uploading label with a null mediaId.
                    Long uid = AppUtils.getUid(context);
                    if (uid != null) {
                        uploader.requestPreUpload(recordingState, uid);
                    } else {
                        SchoolmatesApi.fetchUserInfo(context, new ProfileListener() {
                            @Override
                            public void onProfileLoaded(UserInfo userInfo) {
                                if (userInfo != null && userInfo.uid != null) {
                                    AppUtils.saveUid(context, userInfo.uid);
                                    if (uploader != null) {
                                        uploader.requestPreUpload(recordingState, userInfo.uid);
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

            // onViewReady fires once the row is in the container, before any upload has finished.
            if (listener != null) {
                listener.onViewReady();
            }
        } else {
            AppUtils.showToast(context, R.string.cannot_get_audio);
        }
    }

    public static void addUploadingAudio(
            Context context,
            final String fileName,
            ViewGroup userFotosGallery,
            boolean fromComment,
            final ViewGroup gal,
            final AudioActionListener listener,
            AudioUploader uploader) {
        // The -1 is never stored, because the remote path leaves mediaId null until finishUpload
        // sets it.
        addAudioItem(true, context, fileName, userFotosGallery, fromComment, gal, listener, uploader, -1);
    }

    /**
     * Adds a finished row for each item whose content_type matches mimeType, ignoring case. The
     * row's fileName is the URL built from media_host and media_url. These rows are not for
     * comments, so gal stays visible. A null list adds nothing, and each item's content_type must
     * be non-null.
     */
    public static void showPostAudios(Context context, ViewGroup userFotosGallery, ViewGroup gal, AudioActionListener listener, AudioUploader uploader, List<MediaItem> items) {
        if (items != null) {
            for (MediaItem item : items) {
                if (item.content_type.equalsIgnoreCase(AudioUtils.mimeType)) {
                    String url = ImageUtils.buildHttpUrl(item.media_host, item.media_url);
                    addAudioItem(false, context, url, userFotosGallery, false, gal, listener, uploader, item.media_id);
                }
            }
        }
    }

    /**
     * Releases the activity's audioPlayer when both the activity and the player exist; otherwise
     * it does nothing.
     */
    public static void releaseLifecycleHelper(GalleryActivity context) {
        if (context != null) {
            if (context.audioPlayer != null) {
                context.audioPlayer.release();
            }
        }
    }


    /**
     * Returns a path in a subfolder of the directory that FileUtils.getSchoolmatesDir gives,
     * creating the folder first if needed. The name is the current time to the second plus .mp4,
     * formatted with Locale.US so the digits stay ASCII on any device locale. Two calls within the
     * same second give the same path.
     */
    public static String createAudioFilePath() {
        StringBuilder audio = new StringBuilder();
        File schoolmatesDir = FileUtils.getSchoolmatesDir();
        File mgtDir = new File(schoolmatesDir, "Schoolmates Audios");
        if (!mgtDir.exists()) {
            mgtDir.mkdirs();
        }
        audio.append(mgtDir.getPath()).append("/").append(new SimpleDateFormat("yyyy_MM_dd_HHmmss", Locale.US).format(new Date(System.currentTimeMillis()))).append(".mp4");
        return audio.toString();
    }
}
