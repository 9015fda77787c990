package es.fenralio.schoolmates.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.view.ViewGroup;

import es.fenralio.schoolmates.DialogUtils;

/**
 * Provides common functionality for loading progress and dialog UI.
 */
public class BaseActivity extends Activity implements DialogHost {

    /**
     * Only one progress dialog exists at a time, because showProgress hides the previous one
     * first.
     */
    private ProgressDialog progressDialog;

    private android.support.v7.app.AlertDialog dialog;

    private android.support.v7.app.AlertDialog pendingDialog;

    private ViewGroup topView;

    private ViewGroup bottomView;

    /**
     * Starts as true, so it also reads true before the first onResume.
     */
    public boolean resumed = true;

    @Override
    public final void showProgress(String text, boolean cancellable) {
        // Cancel previous dialog if present
        hideProgress();

        // If this Activity is not alive do nothing
        if (isFinishing()) {
            return;
        }

        progressDialog = DialogUtils.createProgressDialog(this, text, cancellable);
        // show() can throw if the window is no longer usable. The exception is ignored and the
        // reference is kept.
        try {
            progressDialog.show();
        } catch (Exception e) {
        }

    }

    @Override
    public final void hideProgress() {
        // Dismiss even while finishing so the dialog window does not outlive the Activity
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
            }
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

        dialog = d;

        try {
            dialog.show();
        } catch (Exception e) {
        }

    }

    @Override
    public final void dismissDialog() {
        // Dismiss even while finishing so the dialog window does not outlive the Activity
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
            }
            dialog = null;
            // Dismissing also clears the pending dialog and the top and bottom views.
            pendingDialog = null;
            topView = null;
            bottomView = null;
        }
    }

    @Override
    public final void setTopView(ViewGroup view) {
        topView = view;
    }

    @Override
    public final void setBottomView(ViewGroup view) {
        bottomView = view;
    }

    @Override
    public final void setPendingDialog(android.support.v7.app.AlertDialog dialog) {
        pendingDialog = dialog;
    }

    @Override
    protected void onStop() {
        hideProgress();
        // A dialog registered as pending stays open across onStop. Any other dialog is dismissed.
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

}
