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
     * Called when the first page of messages fails to load.
     *
     * @param response The HTTP response.
     * @param json     The raw JSON response data.
     */
    void onFirstPageFailed(HttpResponse response, JSONObject json);

    /**
     * Called with the messages newer than the requested offset.
     *
     * @param messages The newer messages.
     * @param isEmpty Whether the batch is empty.
     * @param images Image data for the messages.
     */
    void onNewerMessagesLoaded(ArrayList<Message> messages, Boolean isEmpty, ArrayList<ImageItem> images);

    /**
     * Called with the first page of messages.
     *
     * @param messages The messages of the first page.
     * @param images Image data for the messages.
     */
    void onFirstPageLoaded(ArrayList<Message> messages, ArrayList<ImageItem> images);

    /**
     * Called when loading the newer messages fails.
     */
    void onNewerMessagesFailed();

    /**
     * Called when a message was sent, with the message as the server stored it.
     *
     * @param message The sent message.
     * @param images Image data for the message.
     * @param clearInput Whether to clear the input and attachments.
     */
    void onMessageSent(Message message, ArrayList<ImageItem> images, boolean clearInput);

    /**
     * Called when sending a message fails.
     */
    void onMessageSendFailed();
}
