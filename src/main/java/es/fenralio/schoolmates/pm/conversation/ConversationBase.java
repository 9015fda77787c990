/*
 * Carries the same public fields as Conversation except unread, with no getters.
 */
package es.fenralio.schoolmates.pm.conversation;

import es.fenralio.schoolmates.PlaceholderMarker;

public class ConversationBase extends PlaceholderMarker {
    public String conversation_type;
    public Long create_time;
    public Long id;
    public String subject;
    public Long uid;
    public Long uid2;
    public Long update_time;
    public String avatar_host;
    public String avatar_url;
}
