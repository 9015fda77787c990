/*
 * Opens a member's profile on click by starting ProfileActivity with the uid under the extra
 * "KEY_USER_ID". When a notification is given, it is marked checked first, and the profile opens
 * whether or not marking took place.
 */
package es.fenralio.schoolmates.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import es.fenralio.schoolmates.main.notification.NotificationItem;
import es.fenralio.schoolmates.main.notification.NotificationStatusUpdater;
import es.fenralio.schoolmates.main.profile.ProfileActivity;

/**
 * Opens ProfileActivity for uid. Built with a notification, the click also marks that
 * notification checked when the context is an Activity. A null uid opens nothing.
 */
public final class ProfileClickListener implements View.OnClickListener {
    private final Context context;
    private final Long uid;
    private final NotificationItem notification;

    public ProfileClickListener(Context context, Long uid) {
        this(context, uid, null);
    }

    public ProfileClickListener(Context context, Long uid, NotificationItem notification) {
        this.context = context;
        this.uid = uid;
        this.notification = notification;
    }

    @Override
    public void onClick(View view) {
        // Marking needs a notification with a non-null nid and a context that is an Activity; if
        // either is missing, marking is skipped.
        if (notification != null && notification.nid != null && context instanceof Activity) {
            NotificationStatusUpdater.markAsChecked((Activity) context, notification);
        }
        if (context != null && uid != null) {
            Intent intent = new Intent(context, ProfileActivity.class);
            // longValue() stores a primitive long, so the receiving screen must read "KEY_USER_ID"
            // as a long extra.
            intent.putExtra("KEY_USER_ID", uid.longValue());
            context.startActivity(intent);
        }
    }
}
