/*
 * Attaches click handlers to an AlertDialog's buttons when the dialog is shown, then recolors the
 * buttons through DialogUtils.applyButtonColors.
 */
package es.fenralio.schoolmates;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;

public final class OnShowDialogListener implements DialogInterface.OnShowListener {

    final String neutralText;

    final String positiveText;
    final AlertDialog dialog;

    final Context context;
    final View.OnClickListener neutralListener;
    final View.OnClickListener positiveListener;

    /**
     * Sets up the neutral button only; the positive fields are null.
     */
    public OnShowDialogListener(String neutralText, AlertDialog dialog, View.OnClickListener neutralListener, Context context) {
        this.neutralText = neutralText;
        this.dialog = dialog;
        this.neutralListener = neutralListener;
        this.positiveText = null;
        this.positiveListener = null;
        this.context = context;
    }

    /**
     * Handlers are set on the Button itself, which exists only once the dialog is shown. This
     * replaces the dialog's default click handling, so a tap does not dismiss the dialog unless
     * the listener does so. neutralText serves only as a flag, and the dialog needs a neutral
     * button or getButton returns null.
     */
    @Override public void onShow(final DialogInterface dialog) {
        if (neutralText != null) {
            final Button neutralButton = this.dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
            neutralButton.setOnClickListener(this.neutralListener);
        }
        if (positiveText != null) {
            Button positiveButton = this.dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(this.positiveListener);
        }
        DialogUtils.applyButtonColors(context, this.dialog);
    }
}
