/*
 * Extra data for a notification: the post to open, a conversation id and the chat message preview
 * text.
 */
package es.fenralio.schoolmates.main.notification;

import es.fenralio.schoolmates.PlaceholderMarker;

public final class NotificationDetails extends PlaceholderMarker {
    public Long post_id;

    public Long conversation_id;

    public String message;
}
