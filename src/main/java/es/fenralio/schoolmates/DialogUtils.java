package es.fenralio.schoolmates;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.a.c;
import android.widget.Button;
import android.widget.PopupWindow;

import es.fenralio.R;
import es.fenralio.schoolmates.utils.IndexCallback;
import es.fenralio.schoolmates.utils.SpinnerItemAdapter;

public final class DialogUtils {

    /**
     * Any of the three buttons may be null, for example when it was not added. Only present
     * buttons are colored.
     */
    public static void applyButtonColors(Context context, c dialog) {
        final Button positiveButton = dialog.a(DialogInterface.BUTTON_POSITIVE);
        final Button negativeButton = dialog.a(DialogInterface.BUTTON_NEGATIVE);
        final Button neutralButton = dialog.a(DialogInterface.BUTTON_NEUTRAL);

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
     * A null text leaves that button out. The negative button gets text only and no listener.
     * Colors are applied on show, when the buttons exist.
     */
    private static c buildAlertDialog(final Context context, boolean cancelable,
                                                        String title, String message,
                                                        String positiveText, DialogInterface.OnClickListener positiveListener,
                                                        String neutralText, DialogInterface.OnClickListener neutralListener,
                                                        String negativeText) {
        c.a_2 builder = new c.a_2(context);
        builder.a(message);
        builder.b(title);
        builder.a(cancelable);
        if (positiveText != null) {
            builder.b(positiveText, positiveListener);
        }
        if (neutralText != null) {
            builder.a(neutralText, neutralListener);
        }
        if (negativeText != null) {
           builder.c(negativeText);
        }
        final c dialog = builder.a();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override public void onShow(DialogInterface dialog1) {
                applyButtonColors(context, dialog);
            }
        });
        return dialog;
    }

    public static ProgressDialog createProgressDialog(Context context, String message, boolean isCancelable) {
        final ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        dialog.setCancelable(isCancelable);
        return dialog;
    }

    /**
     * The message becomes the title with no body. OK goes in the neutral position, not the
     * positive one, and Cancel goes in the negative position.
     */
    public static c createConfirmDialog(final Context context, boolean isCancelable, String confirmMessage,
                                                          DialogInterface.OnClickListener positiveButtonListener) {

        return buildAlertDialog(context, isCancelable, confirmMessage, null,
                null, null,
                context.getString(R.string.ok), positiveButtonListener,
                context.getString(R.string.cancel));
    }

    /**
     * This dialog has only a positive OK button.
     */
    public static c createOkDialog(final Context context, boolean isCancelable, String title, String message,
                                                         DialogInterface.OnClickListener positiveButtonListener) {

        return buildAlertDialog(context, isCancelable, title, message,
                context.getString(R.string.ok), positiveButtonListener, null, null, null);
    }

    /**
     * index is passed to the adapter as the preselected item. which is the tapped position.
     * callback may be null.
     */
    public static c createChoiceDialog(final Context context, String title, String[] options, Integer index,
                                                             final IndexCallback callback) {
        SpinnerItemAdapter adapter = new SpinnerItemAdapter(context, options, index);
        final c dialog = new c.a_2(context)
                .a(title)
                .a(adapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null) {
                            callback.onIndex(which);
                        }
                    }
                })
                .c(context.getString(R.string.cancel))
                .a();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override public void onShow(DialogInterface dialog1) {
                applyButtonColors(context, dialog);
            }
        });
        return dialog;
    }

    /**
     * Any exception from dismiss is ignored, so this may be called when the dialog's window is
     * already gone.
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
     * Dismisses only a popup that is currently showing, and ignores errors.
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
