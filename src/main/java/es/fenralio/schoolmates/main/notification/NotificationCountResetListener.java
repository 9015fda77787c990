/*
 * Posts a BoxedTotal holding zero on the default EventBus when the response carries a true
 * "result"; a null response or JSON, or a false or missing result, posts nothing.
 */
package es.fenralio.schoolmates.main.notification;

import es.fenralio.schoolmates.model2.BoxedTotal;
import es.fenralio.schoolmates.network.HttpResponse;
import es.fenralio.schoolmates.network.ResponseListener;

import org.json.JSONObject;

final class NotificationCountResetListener implements ResponseListener {
    @Override
    public final void onResponse(HttpResponse response, JSONObject json) {
        if (response != null && json != null && json.optBoolean("result")) {
            de.greenrobot.event.EventBus.getDefault().post(new BoxedTotal(0L));
        }
    }
}
