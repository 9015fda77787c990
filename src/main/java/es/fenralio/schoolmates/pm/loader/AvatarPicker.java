/*
 * Runs the flow that sets a conversation's avatar. pickAvatar records the conversation id and
 * shows a three-item dialog, and dialogListener starts the camera or the gallery. The host
 * activity must forward its results to onActivityResult, which sends the captured or picked image
 * to CropActivity. A successful crop is uploaded, with AvatarUpdateCallback showing progress and
 * AvatarUploadCallback handling the reply. State shared with those callbacks lives in the fields
 * conversationId, avatarPath, host, listener and progressView.
 */
package es.fenralio.schoolmates.pm.loader;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;

import es.fenralio.R;
import es.fenralio.schoolmates.FileUtils;
import es.fenralio.schoolmates.URLUtils;
import es.fenralio.schoolmates.base.BaseActivity;
import es.fenralio.schoolmates.base.DialogHost;
import es.fenralio.schoolmates.network.HttpRequestTask;
import es.fenralio.schoolmates.pm.callback.ConversationLoadListener;
import es.fenralio.schoolmates.utils.CropActivity;
import es.fenralio.schoolmates.utils.FilePathResolver;

import java.io.File;
import java.util.List;

public final class AvatarPicker {
    private final String tag = this.getClass().getSimpleName();

    /**
     * onActivityResult uses these request codes, with cropRequestCode, to tell its own results
     * apart from others the host receives, so they must differ from any other code the host uses.
     */
    private final int pickRequestCode = 301;
    private final int captureRequestCode = 302;
    /**
     * Must match the authority of a FileProvider declared for the app, or getUriForFile fails.
     */
    private final String authority = "es.fenralio.fileprovider";
    /**
     * The camera writes to this name in the temp image dir, so each new capture overwrites the
     * last one.
     */
    private final String tempFileName = "temp_avatar";
    private final int cropRequestCode = 5;
    /**
     * Passed to CropActivity as max_file_size_in_mb.
     */
    private final float maxCropFileSizeMb = 0.01f;
    /**
     * The crop output name in the same temp dir, which is reused on each crop.
     */
    private final String finalFileName = "final_avatar";
    /**
     * Set by pickAvatar and read when the upload starts and by the upload callbacks, so it must be
     * set before any result arrives.
     */
    public long conversationId;
    /**
     * The absolute path of the camera output, set when the camera is chosen. onActivityResult uses
     * it as the crop input for a capture instead of reading the returned Intent.
     */
    public String avatarPath;
    public BaseActivity host;

    public ConversationLoadListener listener;
    /**
     * Package-private so the callbacks in this package can show and hide upload progress.
     */
    DialogHost progressView;

    public AvatarPicker(BaseActivity host, ConversationLoadListener listener, DialogHost progressView) {
        this.host = host;
        this.listener = listener;
        this.progressView = progressView;
    }

    /**
     * which is the item index in the order pickAvatar builds: 0 is camera, 1 is gallery, and any
     * other value, the cancel item, dismisses the dialog.
     */
    final public DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case 0:
                    File dir = FileUtils.getTempImageDir(host);
                    File output = new File(dir, tempFileName);
                    avatarPath = output.getAbsolutePath();
                    // The camera app gets a content Uri from FileProvider instead of a file path.
                    Uri fileUri = FileProvider.getUriForFile(host, authority, output);
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                    // Grants read and write on that Uri to each app that can handle the capture
                    // intent, so whichever app runs can write the photo.
                    List<ResolveInfo> resInfoList = host.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                    for (ResolveInfo resolveInfo : resInfoList) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        host.grantUriPermission(packageName, fileUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                    host.startActivityForResult(intent, captureRequestCode);
                    break;

                case 1:
                    Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    host.startActivityForResult(photoPickerIntent, pickRequestCode);
                    break;

                default:
                    if (host != null) {
                        host.dismissDialog();
                    }
                    break;
            }
        }
    };

    /**
     * Offers camera, gallery or cancel for the avatar of the given conversation.
     */
    public void pickAvatar(Long conversationId) {
        // Stored before the dialog so the later upload goes to this id.
        this.conversationId = conversationId;
        host.showDialog(new AlertDialog.Builder(host)
                .setItems(new CharSequence[]{
                        host.getString(R.string.pick_image_camera),
                        host.getString(R.string.pick_image_gallery),
                        host.getString(R.string.pick_image_cancel)
                }, dialogListener).create());
    }

    /**
     * Crops a captured or picked image, then uploads the crop for conversationId. Returns whether
     * the request code was one of the picker's.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Codes the picker does not own return false, so the host can handle them itself.
        if (requestCode != pickRequestCode && requestCode != captureRequestCode && requestCode != cropRequestCode) {
            return false;
        }
        // A cancelled result is still claimed by returning true, but it does nothing and no
        // listener hears of it.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == cropRequestCode) {
                if (data.getBooleanExtra("success", false)) {
                    // Uploads to apiBaseUrl plus avatar_upload for conversationId.
                    // AvatarUpdateCallback, a RequestStartListener, goes to the task, and
                    // AvatarUploadCallback takes the reply.
                    HttpRequestTask task = new HttpRequestTask(host, URLUtils.apiBaseUrl + "avatar_upload",
                            new AvatarUpdateCallback(this), conversationId);
                    task.listener = new AvatarUploadCallback(this);
                    task.start(new File(data.getStringExtra("output_path")));
                } else if (listener != null) {
                    listener.onCropFailed(data.getStringExtra("message"));
                }
            } else {
                // A capture uses the stored avatarPath. A gallery pick resolves the returned Uri
                // to a file path, which may be null and then leads to onImageUnavailable.
                String inputPath = requestCode == captureRequestCode ? avatarPath
                        : FilePathResolver.getRealPath(host, data.getData());
                if (inputPath != null) {
                    Intent intent = new Intent(host, CropActivity.class);
                    intent.putExtra("input_path", inputPath);
                    // The crop writes to final_avatar in the temp dir, and CropActivity hands this
                    // path back as output_path for the upload.
                    intent.putExtra("output_path", new File(FileUtils.getTempImageDir(host), finalFileName).getAbsolutePath());
                    // Asks CropActivity for a 192 by 192 output.
                    intent.putExtra("output_x", 192);
                    intent.putExtra("output_y", 192);
                    intent.putExtra("max_file_size_in_mb", maxCropFileSizeMb);
                    host.startActivityForResult(intent, cropRequestCode);
                } else if (listener != null) {
                    listener.onImageUnavailable();
                }
            }
        }
        return true;
    }
}
