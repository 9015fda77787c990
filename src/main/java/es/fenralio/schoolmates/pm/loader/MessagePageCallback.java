/*
 * Handles the page_conversation_members reply for MessagePageLoader. Each object in the body's
 * first array is mapped to a UserInfo with Gson, and the list goes to onMoreMembersLoaded. A
 * failed result or a missing inner array goes to onLoadFailed. loading is cleared only after the
 * listener returns, so a page load started from inside the listener is ignored.
 */
package es.fenralio.schoolmates.pm.loader;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import es.fenralio.schoolmates.main.profile.UserInfo;
import es.fenralio.schoolmates.network.HttpResponse;
import es.fenralio.schoolmates.network.ResponseListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MessagePageCallback implements ResponseListener {
    final MessagePageLoader loader;

    public MessagePageCallback(MessagePageLoader loader) {
        this.loader = loader;
    }

    @Override
    public void onResponse(HttpResponse response, JSONObject responseJson) {
        ArrayList<UserInfo> userList = new ArrayList<>();
        boolean success = response != null && responseJson != null && responseJson.optBoolean("result");
        if (success) {
            JSONArray resultArray = responseJson.optJSONArray("body");
            if (resultArray != null && resultArray.optJSONArray(0) != null) {
                resultArray = resultArray.optJSONArray(0);
                for (int i = 0; i < resultArray.length(); i++) {
                    JSONObject itemJson = resultArray.optJSONObject(i);
                    Gson gson = new Gson();
                    // A user that Gson rejects is skipped without failing the page.
                    try {
                        UserInfo user = gson.fromJson(itemJson.toString(), UserInfo.class);
                        userList.add(user);
                    } catch (JsonSyntaxException e) {
                    }
                }
            } else {
                success = false;
            }
        }

        if (loader.listener != null) {
            if (success) {
                loader.listener.onMoreMembersLoaded(userList);
            } else {
                loader.listener.onLoadFailed();
            }
        }
        loader.loading = false;
    }
}
