package es.fenralio.schoolmates.main.notification;

import com.google.gson.JsonSyntaxException;

import es.fenralio.schoolmates.AppUtils;
import es.fenralio.schoolmates.network.HttpResponse;
import es.fenralio.schoolmates.network.ResponseListener;
import es.fenralio.schoolmates.utils.IdCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Expects "body" to be an array of at least two entries: an item array at index 0 and the unread
 * count at index 1.
 */
public final class NotificationIdResponseListener implements ResponseListener {
    final IdCallback callback;

    public NotificationIdResponseListener(IdCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void onResponse(HttpResponse response, JSONObject json) {
        if (response != null && json != null && json.optBoolean("result")) {
            try {
                JSONArray body = json.getJSONArray("body");
                if (body != null && body.length() >= 2) {
                    com.google.gson.Gson parser = new com.google.gson.Gson();
                    JSONArray itemsArray = body.getJSONArray(0);
                    if (itemsArray != null && itemsArray.length() > 0) {
                        // A JsonSyntaxException thrown while parsing the first item is swallowed, so the count below is
                        // still delivered.
                        try {
                            parser.fromJson(itemsArray.getJSONObject(0).toString(), NotificationItem.class);
                        } catch (JsonSyntaxException ignored) {
                        }
                    }
                    if (this.callback != null) {
                        // optLong yields 0 when index 1 is missing or is not a number.
                        this.callback.onIdSelected(body.optLong(1));
                    }
                }
            } catch (JSONException e) {
                AppUtils.noOp();
            }
        }
    }
}
