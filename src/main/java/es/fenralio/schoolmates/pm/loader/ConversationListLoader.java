/*
 * Issues conversation RPCs and reports the outcomes to a ChatRoomListener. Three loads send
 * page_user_conversations with the arguments 1 and Integer.MAX_VALUE and differ only in their
 * MessageListRequest filter. Each load has its own busy flag, loading, loadingMore or refreshing,
 * which is set here and cleared by its response handler, so a repeat call while one is in flight
 * is ignored. Quitting and renaming use no flag, and their callbacks carry the id they were made
 * for.
 */
package es.fenralio.schoolmates.pm.loader;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import es.fenralio.R;
import es.fenralio.schoolmates.base.DialogHost;
import es.fenralio.schoolmates.network.HttpRequestTask;
import es.fenralio.schoolmates.network.HttpResponse;
import es.fenralio.schoolmates.network.RequestStartListener;
import es.fenralio.schoolmates.network.ResponseListener;
import es.fenralio.schoolmates.network.RpcRequest;
import es.fenralio.schoolmates.pm.callback.ChatRoomListener;
import es.fenralio.schoolmates.pm.conversation.Conversation;
import es.fenralio.schoolmates.pm.request.MessageListRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ConversationListLoader {
    public Context context;
    /**
     * Busy flags, one per load. They are public so callers can read them, and each is cleared only
     * when its response arrives.
     */
    public boolean loadingMore = false;
    public boolean refreshing = false;
    public boolean loading = false;
    /**
     * Package-private so the callback classes in this package can report through it.
     */
    ChatRoomListener listener;

    public ConversationListLoader(Context context, ChatRoomListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * The first load uses the filter with its unread flag set. onRoomLoadStarted fires before the
     * request is sent.
     */
    public void loadConversations() {
        if (!loading) {
            loading = true;
            if (listener != null)
                listener.onRoomLoadStarted();
            HttpRequestTask task = new HttpRequestTask(context, false, null);
            task.listener = new ResponseListener() {
                @Override
                public void onResponse(HttpResponse response, JSONObject responseJson) {
                    ArrayList<Conversation> resultList = new ArrayList<>();
                    boolean success = response != null && responseJson != null && responseJson.optBoolean("result");
                    if (success) {
                        JSONArray bodyJson = responseJson.optJSONArray("body");
                        // The conversations are the first element of the body array. For example,
                        // body [[{...},{...}]] gives two items, while body [] fails the load.
                        JSONArray resultArray = bodyJson != null ? bodyJson.optJSONArray(0) : null;
                        // A body without the conversations array is a failed load.
                        success = resultArray != null;
                        int length = success ? resultArray.length() : 0;
                        Gson gson = new Gson();
                        for (int i = 0; i < length; i++) {
                            JSONObject item = resultArray.optJSONObject(i);
                            // Entries that are not objects, and objects Gson cannot map, are
                            // skipped. The list may be shorter than the array without failing the
                            // load.
                            if (item == null)
                                continue;
                            try {
                                Conversation conv = gson.fromJson(item.toString(), Conversation.class);
                                resultList.add(conv);
                            } catch (JsonSyntaxException e) { }
                        }
                    }
                    // Cleared before the listener runs, so the listener can start another load
                    // straight away.
                    loading = false;
                    if (listener != null) {
                        if (success)
                            listener.onConversationsLoaded(resultList);
                        else
                            listener.onConversationsLoadFailed();
                    }
                }
            };
            MessageListRequest filter = new MessageListRequest().setUnread(true);
            RpcRequest rpc = new RpcRequest("page_user_conversations", filter)
                    .addToArgs(1)
                    .addToArgs(Integer.MAX_VALUE);
            task.start(rpc);
        }
    }

    /**
     * Second stage: conversations not in the cache, found by excluding the cached ids.
     */
    public void loadUserConversations(ArrayList<Long> excludeIds) {
        // Guarded by loadingMore, which ConversationRefreshCallback clears.
        if (!loadingMore) {
            loadingMore = true;
            HttpRequestTask task = new HttpRequestTask(context, false, null);
            task.listener = new ConversationRefreshCallback(this);
            task.start(new RpcRequest("page_user_conversations", new MessageListRequest().setExcludeIds(excludeIds))
                    .addToArgs(1)
                    .addToArgs(Integer.MAX_VALUE));
        }
    }

    /**
     * Last stage: the same request, excluding only the ids checked recently.
     */
    public void loadGroupConversations(ArrayList<Long> excludeIds) {
        // Guarded by refreshing, which ConversationNextPageCallback clears.
        if (!refreshing) {
            refreshing = true;
            HttpRequestTask task = new HttpRequestTask(context, false, null);
            task.listener = new ConversationNextPageCallback(this);
            task.start(new RpcRequest("page_user_conversations", new MessageListRequest().setExcludeIds(excludeIds))
                    .addToArgs(1)
                    .addToArgs(Integer.MAX_VALUE));
        }
    }

    /**
     * No flag guards it, so repeated calls send repeated requests. id must be non-null, because
     * the callback takes a primitive long.
     */
    public void quitConversation(Long id) {
        HttpRequestTask task = new HttpRequestTask(context, false, null);
        task.listener = new ConversationDeleteCallback(this, id);
        task.start(new RpcRequest("quit_conversation").addToArgs(id));
    }

    /**
     * Shows progress while the request runs; both callbacks hide it.
     */
    public void changeSubject(Long id, String subject) {
        // context must be a DialogHost, or the cast fails when the request starts.
        HttpRequestTask task = new HttpRequestTask(context, false, new RequestStartListener() {
            @Override
            public void onStart() {
                ((DialogHost) context).showProgress(context.getString(R.string.loading), false);
            }
        });
        // id must be non-null here too, since the callback stores a primitive long.
        task.listener = new ConversationRenameCallback(this, id, subject);
        task.start(new RpcRequest("rename_conversation").addToArgs(id).addToArgs(subject));
    }
}
