/*
 * Handles the server reply for a page of school users. It turns each JSON entry into
 * SchoolUserData with Gson and hands the list to the fetcher's callback, or asks that callback to
 * show a retry, then clears the fetcher's loading flag.
 */
package es.fenralio.schoolmates.school.fetch;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import es.fenralio.schoolmates.network.HttpResponse;
import es.fenralio.schoolmates.network.ResponseListener;
import es.fenralio.schoolmates.school.SchoolUserData;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StudentPageCallback implements ResponseListener {

    final SchoolFetcher fetcher;

    public StudentPageCallback(SchoolFetcher fetcher) {
        this.fetcher = fetcher;
    }

    @Override
    public final void onResponse(HttpResponse response, JSONObject jsonObject) {
        boolean success = false;
        ArrayList<SchoolUserData> items = new ArrayList<>();
        if (response != null && jsonObject != null && jsonObject.optBoolean("result")) {
            JSONArray arr = jsonObject.optJSONArray("body");
            // The users sit in an array nested as the first element of body; any other shape
            // counts as a failure.
            if (arr != null && arr.optJSONArray(0) != null) {
                arr = arr.optJSONArray(0);
                SchoolUserData sud = null;
                JSONObject data = null;
                int last = arr.length();
                for (int i = 0; i < last; i ++) {
                    data = arr.optJSONObject(i);
                    Gson gson = new Gson();
                    try {
                        // An entry that Gson cannot parse is dropped, and the rest are kept.
                        sud = gson.fromJson(data.toString(), SchoolUserData.class);
                        items.add(sud);
                    } catch (JsonSyntaxException e) {
                    }
                }
                // Success depends only on the response shape, so a page with no parsable entries
                // still shows an empty list.
                success = true;
            }
        }

        if (fetcher.callback != null) {
            if (success) {
                fetcher.callback.showList(items);
            } else {
                fetcher.callback.showRetry();
            }
        }
        // Cleared after the callback runs, so the flag reads false again once the result has been
        // handed on.
        fetcher.loading = false;
    }
}
