package es.fenralio.schoolmates.pm.callback;

import es.fenralio.dao.Message;

import java.util.ArrayList;

import org.json.JSONObject;

import es.fenralio.schoolmates.main.post.ImageItem;
import es.fenralio.schoolmates.network.HttpResponse;

/**
 * Callback for message list operations and server responses.
 */
public interface MessageListListener {
    /**
     * Called when a response is received from the server.
     *
     * @param response The HTTP response.
     * @param data     The raw JSON response data.
     */
    void onListResponse(HttpResponse response, JSONObject data);

    /**
     * Called when the message list has been fully updated.
     *
     * @param messages The new list of messages.
     * @param hasMore Whether more pages are available.
     * @param images Image data for the messages.
     */
    void onMessageListUpdated(ArrayList<Message> messages, Boolean hasMore, ArrayList<ImageItem> images);

    /**
     * Called when the message list contents have changed.
     *
     * @param messages The updated list of messages.
     * @param images Image data for the messages.
     */
    void onMessageListChanged(ArrayList<Message> messages, ArrayList<ImageItem> images);

    /**
     * Called when the message list is empty.
     */
    void onMessageListEmpty();

    /**
     * Called when a specific message has been loaded.
     *
     * @param message The loaded message.
     * @param images Image data for the message.
     * @param append Whether to append to the existing list.
     */
    void onMessageLoaded(Message message, ArrayList<ImageItem> images, boolean append);

    /**
     * Called when an error occurs loading the message list.
     */
    void onMessageListError();
}
