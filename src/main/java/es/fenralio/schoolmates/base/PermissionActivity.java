/*
 * Hosts one progress dialog and one alert dialog for a fragment-based screen, and asks for runtime
 * permissions. showDialog and showProgress each dismiss the previous dialog first. onStop hides
 * progress and dismisses the alert unless it was registered as the pending dialog.
 * ensurePermissionsFor checks one of three permission groups by code (2000 audio, 2001 camera,
 * 2002 storage), requests a missing group and returns false. onRequestPermissionsResult later
 * reports any denial with a toast.
 */
package es.fenralio.schoolmates.base;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.ViewGroup;

import es.fenralio.R;
import es.fenralio.schoolmates.AppUtils;
import es.fenralio.schoolmates.DialogUtils;

/**
 * Activity that hosts dialogs and requests runtime permissions
 */
public class PermissionActivity extends FragmentActivity implements DialogHost {

    /**
     * Dialog attached with activity
     */
    private android.support.v7.app.AlertDialog dialog;

    /**
     * Dialog that is kept when the activity stops
     */
    private android.support.v7.app.AlertDialog pendingDialog;

    /**
     * Progress Dialog for activity
     */
    private ProgressDialog progressDialog;

    /**
     * Top view for activity
     */
    public ViewGroup topView;

    /**
     * Bottom view for activity
     */
    public ViewGroup bottomView;

    /**
     * Set in onResume and cleared in onPause.
     */
    public boolean resumed;

    /**
     * Array order matters: onRequestPermissionsResult reads index 0 as the main permission and
     * index 1 as storage write, for this array and the camera array alike.
     */
    private String[] audioPermissions = new String[]{
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private String[] cameraPermissions = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private String[] writePermissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Showing does not check isFinishing().
     */
    @Override
    public final void showProgress(String text, boolean cancellable) {
        // Cancel previous dialog if present
        hideProgress();

        // A new dialog is built on every call, so the text and cancellability come from this call
        // only.
        progressDialog = DialogUtils.createProgressDialog(this, text, cancellable);

        try {
            progressDialog.show();
        } catch (Exception e) {
        }
    }

    @Override
    public final void hideProgress() {
        // Dismiss even while finishing so the window does not outlive the activity
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
            }
            // Cleared only when the dialog was showing; a dialog that is set but not showing stays
            // referenced.
            progressDialog = null;
        }
    }

    @Override
    public final void showDialog(android.support.v7.app.AlertDialog d) {
        // Cancel previous dialog if present
        dismissDialog();

        // If this Activity is not alive do nothing
        if (isFinishing() || d == null) {
            return;
        }

        // d becomes the single dialog that dismissDialog and onStop act on.
        dialog = d;

        try {
            dialog.show();
        } catch (Exception e) {
        }
    }

    @Override
    public final void dismissDialog() {
        // Dismiss even while finishing so the window does not outlive the activity
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
            }

            // Dismissing also forgets the pending dialog and both views, so a later dialog must
            // register them again.
            dialog = null;
            pendingDialog = null;
            topView = null;
            bottomView = null;
        }
    }

    @Override
    public final void setTopView(ViewGroup view) {
        topView = view;
    }

    /**
     * Returns null after any showing dialog has been dismissed.
     */
    public final ViewGroup getTopView() {
        return topView;
    }

    @Override
    public final void setBottomView(ViewGroup view) {
        bottomView = view;
    }

    public final ViewGroup getBottomView() {
        return bottomView;
    }

    @Override
    public final void setPendingDialog(android.support.v7.app.AlertDialog dialog) {
        pendingDialog = dialog;
    }

    @Override
    protected void onStop() {
        hideProgress();

        // A dialog registered through setPendingDialog survives onStop, and any other showing
        // dialog is dismissed; when both are null, nothing is dismissed.
        if (dialog != pendingDialog) {
            dismissDialog();
        }

        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    protected void onPause() {
        resumed = false;
        super.onPause();
    }

    /**
     * Checks the audio group (2000) for an activity context; a null or non-activity context
     * reports true without any check.
     */
    public static boolean ensurePermissions(Context context) {
        boolean hasPermission = true;

        if (context != null) {
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                hasPermission = ensurePermissionsFor(activity, 2000);
            }
        }
        return hasPermission;
    }

    /**
     * Returns true without asking when activity is not a PermissionActivity, on API levels below
     * 23 where permissions are granted at install, or for any other type. Otherwise it requests
     * the whole group if any member is missing and returns false at once; the user's answer
     * arrives later in onRequestPermissionsResult under the same request code.
     */
    public static boolean ensurePermissionsFor(Activity activity, int type) {
        boolean hasPermission = true;

        if (activity != null && activity instanceof PermissionActivity) {
            PermissionActivity screen = (PermissionActivity) activity;

            if (Build.VERSION.SDK_INT >= 23) {
                switch (type) {
                    case 2000: // audio
                        boolean hasAudio = ContextCompat.checkSelfPermission(screen, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
                        boolean hasAudioWrite = ContextCompat.checkSelfPermission(screen, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

                        if (!hasAudio || !hasAudioWrite) {
                            // The whole array is requested even when only one of its members is
                            // missing.
                            screen.requestPermissions(screen.audioPermissions, type);
                            hasPermission = false;
                        }
                        break;

                    case 2001: // camera
                        boolean hasCamera = ContextCompat.checkSelfPermission(screen, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
                        boolean hasCameraWrite = ContextCompat.checkSelfPermission(screen, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

                        if (!hasCamera || !hasCameraWrite) {
                            screen.requestPermissions(screen.cameraPermissions, type);
                            hasPermission = false;
                        }
                        break;

                    case 2002: // storage
                        boolean hasWrite = ContextCompat.checkSelfPermission(screen, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

                        if (!hasWrite) {
                            screen.requestPermissions(screen.writePermissions, type);
                            hasPermission = false;
                        }
                        break;
                }
            }
        }

        return hasPermission;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A cancelled request delivers no results.
        if (grantResults.length == 0) {
            return;
        }

        // grantResults follows the order of the requested array, so index 0 is audio or camera and
        // index 1 is storage write.
        switch (requestCode) {
            case 2000: // audio
                boolean hasAudio = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                boolean hasAudioWrite = grantResults[1] == PackageManager.PERMISSION_GRANTED;

                // Only the first denial found gets a toast, so when audio is denied a write denial
                // goes unreported. A grant is silent, and nothing here re-runs the action that
                // made the request.
                if (!hasAudio) {
                    AppUtils.showToast(this, R.string.permission_audio);
                } else if (!hasAudioWrite) {
                    AppUtils.showToast(this, R.string.permission_write);
                }
                break;

            case 2001: // camera
                boolean hasCamera = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                boolean hasCameraWrite = grantResults[1] == PackageManager.PERMISSION_GRANTED;

                if (!hasCamera) {
                    AppUtils.showToast(this, R.string.permission_camera);
                } else if (!hasCameraWrite) {
                    AppUtils.showToast(this, R.string.permission_write);
                }
                break;

            case 2002: // storage
                boolean hasWrite = grantResults[0] == PackageManager.PERMISSION_GRANTED;

                if (!hasWrite) {
                    AppUtils.showToast(this, R.string.permission_write);
                }
                break;
        }
    }
}
