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
 * Expects "body" to be an array of at least two entries: an item array at index 0 and an id at
 * index 1.
 */
public final class NotificationIdResponseListener implements ResponseListener {
    final IdCallback idCallback;

    public NotificationIdResponseListener(IdCallback idCallback) {
        this.idCallback = idCallback;
    }

    @Override
    public final void onResponse(HttpResponse httpResponse, JSONObject jSONObject) {
        if (httpResponse != null && jSONObject != null && jSONObject.optBoolean("result")) {
            try {
                JSONArray optJSONArray = jSONObject.getJSONArray("body");
                if (optJSONArray != null && optJSONArray.length() >= 2) {
                    com.google.gson.Gson parser = new com.google.gson.Gson();
                    JSONArray itemsArray = optJSONArray.getJSONArray(0);
                    if (itemsArray != null && itemsArray.length() > 0) {
                        // A JsonSyntaxException thrown while parsing the first item is swallowed, so the id below is
                        // still delivered.
                        try {
                            parser.fromJson(itemsArray.getJSONObject(0).toString(), NotificationItem.class);
                        } catch (JsonSyntaxException ignored) {
                        }
                    }
                    if (this.idCallback != null) {
                        // optLong yields 0 when index 1 is missing or is not a number.
                        this.idCallback.onIdSelected(optJSONArray.optLong(1));
                    }
                }
            } catch (JSONException e2) {
                AppUtils.noOp();
            }
        }
    }
}
