/*
 * Handles a tap on a notification. When the notification has an nid and the context is an
 * Activity, NotificationStatusUpdater marks it as checked. Then, if the context is a
 * NotificationActivity, its pager switches to the page at index 1. Any other context gets only the
 * checked marking, or nothing at all.
 */
package es.fenralio.schoolmates.main.friendrequest;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import es.fenralio.schoolmates.main.notification.NotificationActivity;
import es.fenralio.schoolmates.main.notification.NotificationItem;
import es.fenralio.schoolmates.main.notification.NotificationStatusUpdater;

public final class NotificationOpenListener implements View.OnClickListener {

    private final Long itemId;
    private final Context context;
    private final NotificationItem notification;

    public NotificationOpenListener(Context context, Long itemId, NotificationItem notification) {
        this.itemId = itemId;
        this.context = context;
        this.notification = notification;
    }

    @Override
    public final void onClick(View view) {
        if (notification != null && notification.nid != null && context instanceof Activity) {
            NotificationStatusUpdater.markAsChecked((Activity) context, notification);
        }
        if (context instanceof NotificationActivity) {
            NotificationActivity activity = (NotificationActivity) context;
            activity.pager.setCurrentItem(1);
        }
    }
}
