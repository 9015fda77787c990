/*
 * Handles the reply to loadGroupConversations. Success needs result true and a body whose first
 * element is an array. Each object in that array is mapped to a Conversation with Gson, and
 * entries that are not objects or fail to map are dropped without failing the load. refreshing is
 * cleared before the listener is told, so a new refresh can start from inside the callback.
 */
package es.fenralio.schoolmates.pm.loader;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import es.fenralio.schoolmates.network.HttpResponse;
import es.fenralio.schoolmates.network.ResponseListener;
import es.fenralio.schoolmates.pm.conversation.Conversation;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parses the same [[...]] body shape. It resets refreshing, then calls onGroupConversationsLoaded on
 * success or onGroupConversationsLoadFailed on failure.
 */
public final class ConversationNextPageCallback implements ResponseListener {
    final ConversationListLoader loader;

    public ConversationNextPageCallback(ConversationListLoader loader) {
        this.loader = loader;
    }

    @Override
    public void onResponse(HttpResponse response, JSONObject responseJson) {
        ArrayList<Conversation> resultList = new ArrayList<>();
        boolean success = response != null && responseJson != null && responseJson.optBoolean("result");
        if (success) {
            JSONArray bodyJson = responseJson.optJSONArray("body");
            // For example, body [[a, b], x] yields a and b. Body [] or [{}] fails, because
            // optJSONArray(0) is then null.
            JSONArray resultArray = bodyJson != null ? bodyJson.optJSONArray(0) : null;
            success = resultArray != null;
            int length = success ? resultArray.length() : 0;
            Gson gson = new Gson();
            for (int i = 0; i < length; i++) {
                JSONObject item = resultArray.optJSONObject(i);
                if (item == null)
                    continue;
                try {
                    Conversation conv = gson.fromJson(item.toString(), Conversation.class);
                    resultList.add(conv);
                } catch (JsonSyntaxException e) { }
            }
        }
        // Cleared on every reply, success or not.
        loader.refreshing = false;
        if (loader.listener != null) {
            if (success)
                loader.listener.onGroupConversationsLoaded(resultList);
            else
                loader.listener.onGroupConversationsLoadFailed();
        }
    }
}
