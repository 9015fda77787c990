package es.fenralio.schoolmates.pm.callback;

import java.util.ArrayList;

import org.json.JSONObject;

import es.fenralio.schoolmates.network.HttpResponse;
import es.fenralio.schoolmates.pm.conversation.Conversation;

/**
 * Callback contract for chat room loading and data change events.
 */
public interface ChatRoomListener {
    /**
     * Called with the conversations of the first page (loadConversations).
     *
     * @param conversations The loaded conversations.
     */
    void onConversationsLoaded(ArrayList<Conversation> conversations);

    /**
     * Called with the conversations of the user stage (loadUserConversations).
     *
     * @param conversations The loaded conversations.
     */
    void onUserConversationsLoaded(ArrayList<Conversation> conversations);

    /**
     * Called with the conversations of the group stage (loadGroupConversations).
     *
     * @param conversations The loaded conversations.
     */
    void onGroupConversationsLoaded(ArrayList<Conversation> conversations);

    /**
     * Called when a conversation was renamed.
     *
     * @param id The ID of the renamed conversation.
     * @param newName The new name.
     */
    void onRoomRenamed(long id, String newName);

    /**
     * Called when a room/conversation was deleted.
     *
     * @param id The ID of the deleted room.
     */
    void onRoomDeleted(long id);

    /**
     * Called when the group stage (loadGroupConversations) fails.
     */
    void onGroupConversationsLoadFailed();

    /**
     * Called when quitting a conversation fails.
     *
     * @param id The conversation ID.
     * @param response The HTTP response.
     * @param data The raw JSON response data.
     */
    void onQuitFailed(long id, HttpResponse response, JSONObject data);

    /**
     * Called when the first page (loadConversations) fails.
     */
    void onConversationsLoadFailed();

    /**
     * Called when a room load starts.
     */
    void onRoomLoadStarted();

    /**
     * Called when renaming a conversation fails.
     */
    void onRenameFailed();
}
