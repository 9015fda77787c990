/*
 * Turns a tap in the invite dialog into one of two shares, using the held activity for strings and
 * to start the chosen screen. Item 0 builds a Facebook link share, and item 1 sends plain text
 * through the system chooser.
 */
package es.fenralio.schoolmates.main;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import es.fenralio.R;
import es.fenralio.schoolmates.AppUtils;

/**
 * Invite dialog listener. The items map by index: 0 shares an invite to Facebook, 1 opens the
 * system chooser with the invite text, and 2 (cancel) does nothing.
 */
public final class ShareDialogListener implements DialogInterface.OnClickListener {
    /**
     * Serves as the shared link in both branches: as the Facebook content URL, and as the last
     * line of the plain-text message.
     */
    private static final String APP_URL = "https://app.example/";
    private final Activity activity;

    public ShareDialogListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case 0: // invite through Facebook
                // With no network, or when the Facebook share dialog cannot show link content,
                // nothing further happens here.
                if (AppUtils.checkNetwork(activity) && ShareDialog.canShow(ShareLinkContent.class)) {
                    ShareLinkContent content = new ShareLinkContent.Builder()
                            .setContentUrl(Uri.parse(APP_URL))
                            .setContentTitle(activity.getString(R.string.schoolmates))
                            .setContentDescription(activity.getString(R.string.invite_message))
                            .setImageUrl(Uri.parse("https://app.example/static/img/logo_large.png"))
                            .build();
                    new ShareDialog(activity).show(content);
                }
                break;
            case 1: // other apps
                String subject = activity.getString(R.string.schoolmates);
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                // The message is the invite text followed by a newline and the URL.
                sendIntent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.invite_message) + "\n" + APP_URL);
                // The chooser's title is the subject, so the app list is shown on each tap.
                activity.startActivity(Intent.createChooser(sendIntent, subject));
                break;
            // This branch covers every index other than 0 and 1, not only 2.
            default: // cancel
                break;
        }
    }
}
