/*
 * Groups the icon, title, message and date views of one notification with their container view,
 * and has no behaviour of its own.
 */
package es.fenralio.schoolmates.main.notification;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public final class NotificationViewHolder {
    ImageView icon;
    TextView title;
    TextView message;
    TextView date;
    View container;
}
