/*
 * Handles the reply to loadUserConversations and builds the Conversation list from the first
 * element of the body with Gson. Entries that are not objects, or that Gson rejects, are dropped,
 * so a partial list still counts as success. An empty inner array succeeds with an empty list.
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
 * Parses the same [[...]] body shape as loadConversations. It resets loadingMore and calls
 * onUserConversationsLoaded only on success. A failure reaches no listener.
 */
public final class ConversationRefreshCallback implements ResponseListener {
    final ConversationListLoader loader;

    public ConversationRefreshCallback(ConversationListLoader loader) {
        this.loader = loader;
    }

    @Override
    public void onResponse(HttpResponse response, JSONObject responseJson) {
        ArrayList<Conversation> resultList = new ArrayList<>();
        boolean success = response != null && responseJson != null && responseJson.optBoolean("result");
        if (success) {
            JSONArray bodyJson = responseJson.optJSONArray("body");
            // For example, body [[a]] yields one conversation, while a body whose first element is
            // not an array makes the reply a failure.
            JSONArray resultArray = bodyJson != null ? bodyJson.optJSONArray(0) : null;
            success = resultArray != null;
            int length = success ? resultArray.length() : 0;
            Gson gson = new Gson();
            for (int i = 0; i < length; i++) {
                JSONObject item = resultArray.optJSONObject(i);
                if (item == null)
                    continue;
                try {
                    Conversation room = gson.fromJson(item.toString(), Conversation.class);
                    resultList.add(room);
                } catch (JsonSyntaxException e) { }
            }
        }
        // Cleared on every reply, so loadUserConversations can run again even after a failure.
        loader.loadingMore = false;
        if ((loader.listener != null) && success) {
            loader.listener.onUserConversationsLoaded(resultList);
        }
    }
}
