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
     * Called when messages are appended to the end of the room.
     *
     * @param messages The newly appended messages.
     */
    void onMessagesAppended(ArrayList<Conversation> messages);

    /**
     * Called when messages are prepended to the start of the room.
     *
     * @param messages The newly prepended messages.
     */
    void onMessagesPrepended(ArrayList<Conversation> messages);

    /**
     * Called when messages are removed from the room.
     *
     * @param messages The messages that were removed.
     */
    void onMessagesRemoved(ArrayList<Conversation> messages);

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
     * Called when room data has been refreshed.
     */
    void onRoomRefreshed();

    /**
     * Called when the room response is received from the server.
     *
     * @param id The conversation ID.
     * @param response The HTTP response.
     * @param data The raw JSON response data.
     */
    void onRoomResponse(long id, HttpResponse response, JSONObject data);

    /**
     * Called when an error occurs loading the room.
     */
    void onRoomError();

    /**
     * Called when a room load starts.
     */
    void onRoomLoadStarted();

    /**
     * Called when the room has no data.
     */
    void onRoomEmpty();
}
