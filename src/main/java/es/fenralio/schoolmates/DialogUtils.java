/*
 * Builds and closes dialogs for the app. Confirmation and OK dialogs share one private builder
 * that adds only the buttons whose text is non-null. Every AlertDialog made here recolors its
 * buttons in an on-show listener, because the buttons exist only once the dialog is shown.
 * Progress dialogs are configured but not shown, and the dismiss helpers absorb null and failing
 * input.
 */
package es.fenralio.schoolmates;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.PopupWindow;

import es.fenralio.R;
import es.fenralio.schoolmates.utils.IndexCallback;
import es.fenralio.schoolmates.utils.SpinnerItemAdapter;

public final class DialogUtils {

    /**
     * Colors each present button with blue_500. getButton returns null for a button that was never
     * added, and that button is skipped, so this works for dialogs with any subset of the three.
     */
    public static void applyButtonColors(Context context, AlertDialog dialog) {
        final Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        final Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        final Button neutralButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);

        if(positiveButton != null) {
            positiveButton.setTextColor(context.getResources().getColor(R.color.blue_500));
        }

        if(negativeButton != null) {
            negativeButton.setTextColor(context.getResources().getColor(R.color.blue_500));
        }

        if(neutralButton != null) {
            neutralButton.setTextColor(context.getResources().getColor(R.color.blue_500));
        }
    }

    /**
     * A null title or message is passed through as given, and a null button text skips that
     * button. The negative button always gets a null listener, so tapping it just dismisses the
     * dialog. The on-show listener uses the outer dialog, which is the same dialog as its
     * parameter.
     */
    private static AlertDialog buildAlertDialog(final Context context, boolean cancelable,
                                                        String message, String title,
                                                        String neutralText, DialogInterface.OnClickListener neutralListener,
                                                        String positiveText, DialogInterface.OnClickListener positiveListener,
                                                        String negativeText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(cancelable);
        if (neutralText != null) {
            builder.setNeutralButton(neutralText, neutralListener);
        }
        if (positiveText != null) {
            builder.setPositiveButton(positiveText, positiveListener);
        }
        if (negativeText != null) {
           builder.setNegativeButton(negativeText, null);
        }
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override public void onShow(DialogInterface dialog1) {
                applyButtonColors(context, dialog);
            }
        });
        return dialog;
    }

    /**
     * Returns the dialog without showing it. Callers must call show and later dismiss it, for
     * example through dismissSafely.
     */
    public static ProgressDialog createProgressDialog(Context context, String message, boolean isCancelable) {
        final ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        dialog.setCancelable(isCancelable);
        return dialog;
    }

    /**
     * The message is shown with no title. OK goes in the positive position and Cancel in the
     * negative one.
     */
    public static AlertDialog createConfirmDialog(final Context context, boolean isCancelable, String confirmMessage,
                                                          DialogInterface.OnClickListener positiveButtonListener) {

        return buildAlertDialog(context, isCancelable, confirmMessage, null,
                null, null,
                context.getString(R.string.ok), positiveButtonListener,
                context.getString(R.string.cancel));
    }

    /**
     * This dialog has only an OK button, in the neutral position.
     */
    public static AlertDialog createOkDialog(final Context context, boolean isCancelable, String message, String title,
                                                         DialogInterface.OnClickListener positiveButtonListener) {

        // The listener, though named positiveButtonListener, is attached to the neutral OK button,
        // and the positive and negative slots stay empty.
        return buildAlertDialog(context, isCancelable, message, title,
                context.getString(R.string.ok), positiveButtonListener, null, null, null);
    }

    /**
     * Fills the list through SpinnerItemAdapter, which also receives index. Tapping a row passes
     * its zero-based position to callback and the dialog closes; with a null callback a tap only
     * closes it. Cancel dismisses without calling back.
     */
    public static AlertDialog createChoiceDialog(final Context context, String title, String[] options, Integer index,
                                                             final IndexCallback callback) {
        SpinnerItemAdapter adapter = new SpinnerItemAdapter(context, options, index);
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null) {
                            callback.onIndex(which);
                        }
                    }
                })
                .setNegativeButton(context.getString(R.string.cancel), null)
                .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override public void onShow(DialogInterface dialog1) {
                applyButtonColors(context, dialog);
            }
        });
        return dialog;
    }

    /**
     * Ignores null and swallows any exception from dismiss, so the caller gets no signal of
     * whether the dialog actually closed.
     */
    public static void dismissSafely(DialogInterface dialog) {
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Dismisses only a non-null popup that is currently showing, and swallows exceptions from
     * dismiss.
     */
    public static void dismissPopup(PopupWindow popup) {
        if (popup != null && popup.isShowing()) {
            try {
                popup.dismiss();
            } catch (Exception ex) {
            }
        }
    }
}
