/*
 * Lets a fragment show progress and alert dialogs through its activity. onAttach keeps the
 * activity as the host when it implements DialogHost, and each show, hide or dismiss call is
 * forwarded to that host. These calls do nothing when the activity is not a host or after
 * onDetach.
 */
package es.fenralio.schoolmates.base;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;

/**
 * Provides common functionality for loading progress and dialog UI.
 */
public class BaseFragment extends Fragment implements DialogHost {

    /**
     * Null when the activity is not a DialogHost and after the fragment is detached.
     */
    private DialogHost host;

    private ViewGroup topView;

    private ViewGroup bottomView;

    private android.support.v7.app.AlertDialog pendingDialog;

    private boolean resumed;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Keep reference to the host that shows the dialogs
        if (activity instanceof DialogHost) {
            host = (DialogHost) activity;
        }
    }

    @Override
    public void onDetach() {
        host = null;
        super.onDetach();
    }

    @Override
    public final void showProgress(String text, boolean cancellable) {
        if (host != null) {
            host.showProgress(text, cancellable);
        }
    }

    @Override
    public final void hideProgress() {
        if (host != null) {
            host.hideProgress();
        }
    }

    @Override
    public final void showDialog(android.support.v7.app.AlertDialog dialog) {
        if (host != null) {
            host.showDialog(dialog);
        }
    }

    @Override
    public final void dismissDialog() {
        if (host != null) {
            host.dismissDialog();
        }
    }

    /**
     * The top view, bottom view and pending dialog are stored on the fragment only and are not
     * passed on to the host.
     */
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
    public void onResume() {
        super.onResume();
        // Tracks the resume state locally; it is set after the superclass resume and cleared
        // before the superclass pause.
        resumed = true;
    }

    @Override
    public void onPause() {
        resumed = false;
        super.onPause();
    }

}
