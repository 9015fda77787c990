/*
 * Sends an update_notification_status call with the item's nid and "checked". Only after the
 * server answers with a true "result" does it set the item's status to "checked" locally.
 */
package es.fenralio.schoolmates.main.notification;

import android.app.Activity;

import es.fenralio.schoolmates.network.HttpRequestTask;
import es.fenralio.schoolmates.network.HttpResponse;
import es.fenralio.schoolmates.network.ResponseListener;
import es.fenralio.schoolmates.network.RpcRequest;

import org.json.JSONObject;

public final class NotificationStatusUpdater {
    public static void markAsChecked(Activity activity, final NotificationItem notificationItem) {
        HttpRequestTask httpRequestTask = new HttpRequestTask(activity, false, null);
        httpRequestTask.listener = new ResponseListener() {
            @Override
            public final void onResponse(HttpResponse response, JSONObject json) {
                if (response != null && json != null && json.optBoolean("result")) {
                    // The item is changed in place from the response callback, so a null, failed
                    // or false response leaves its old status untouched.
                    notificationItem.status = "checked";
                }
            }
        };
        httpRequestTask.start(new RpcRequest("update_notification_status").addToArgs(notificationItem.nid).addToArgs("checked"));
    }
}
