/*
 * Holds one conversation as Gson maps it from the server JSON, with snake_case fields named after
 * the keys. The getters return the public fields unchanged, and unread is the one field
 * ConversationBase lacks.
 */
package es.fenralio.schoolmates.pm.conversation;

import es.fenralio.schoolmates.PlaceholderMarker;

public class Conversation extends PlaceholderMarker {
    public String conversation_type;
    public Long create_time;
    public Long id;
    public String subject;
    public Long uid;
    public Long uid2;
    public Long unread;
    public Long update_time;
    public String avatar_host;
    public String avatar_url;

    public String getConversation_type() {
        return conversation_type;
    }

    public Long getUid2() {
        return uid2;
    }

    public Long getUid() {
        return uid;
    }

    public Long getId() {
        return id;
    }

    public Long getUnread() {
        return unread;
    }

    public String getSubject() {
        return subject;
    }
}
