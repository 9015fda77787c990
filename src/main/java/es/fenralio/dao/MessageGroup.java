/*
 * Holds one row of the MESSAGE_GROUP table as a plain mutable object, which MessageGroupDao fills
 * from cursors and reads when it binds insert and update statements. Every field is a boxed type,
 * so null stands for a NULL column in both directions: the DAO leaves null fields unbound and
 * turns NULL columns back into null. The class checks nothing itself, so each constructor and
 * setter accepts any value, including null.
 */
package es.fenralio.dao;

// Written by hand in the shape greenDAO 2.1.0 generates.
/**
 * Entity mapped to table "MESSAGE_GROUP".
 */
public class MessageGroup {

    /**
     * Primary key, stored in the _id column; it stays null on a new object until an insert, after
     * which the DAO writes the row id chosen by SQLite into it.
     */
    private Long id;
    private Long conversation_id;
    private Long uid;
    private Long owner_uid;
    private Long owner_uid2;
    private String subject;
    private String conversation_type;
    private String avatar_host;
    private String avatar_url;
    private Long unread;
    private Long create_time;
    private Long update_time;
    private Long last_check;

    /**
     * Gives an instance with every field null, which the DAO's in-place readEntity overload can
     * then fill column by column.
     */
    public MessageGroup() {
    }

    /**
     * Sets only the key and leaves the other twelve fields null; the DAO's getKey reads nothing
     * but this field.
     */
    public MessageGroup(Long id) {
        this.id = id;
    }

    /**
     * Arguments follow the table's column order, and the DAO's readEntity passes cursor values to
     * it by position in that order; with nine Long and four String parameters, swapping two of the
     * same type still compiles but stores values in the wrong fields.
     */
    public MessageGroup(Long id, Long conversation_id, Long uid, Long owner_uid, Long owner_uid2, String subject, String conversation_type, String avatar_host, String avatar_url, Long unread, Long create_time, Long update_time, Long last_check) {
        this.id = id;
        this.conversation_id = conversation_id;
        this.uid = uid;
        this.owner_uid = owner_uid;
        this.owner_uid2 = owner_uid2;
        this.subject = subject;
        this.conversation_type = conversation_type;
        this.avatar_host = avatar_host;
        this.avatar_url = avatar_url;
        this.unread = unread;
        this.create_time = create_time;
        this.update_time = update_time;
        this.last_check = last_check;
    }

    public Long getId() {
        return id;
    }

    /**
     * The DAO also calls this after an insert to record the generated row id, so the entity learns
     * its own key through this setter.
     */
    public void setId(Long id) {
        this.id = id;
    }

    public Long getConversation_id() {
        return conversation_id;
    }

    public void setConversation_id(Long conversation_id) {
        this.conversation_id = conversation_id;
    }

    public Long getUid() {
        return uid;
    }

    public void setUid(Long uid) {
        this.uid = uid;
    }

    public Long getOwner_uid() {
        return owner_uid;
    }

    public void setOwner_uid(Long owner_uid) {
        this.owner_uid = owner_uid;
    }

    public Long getOwner_uid2() {
        return owner_uid2;
    }

    public void setOwner_uid2(Long owner_uid2) {
        this.owner_uid2 = owner_uid2;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getConversation_type() {
        return conversation_type;
    }

    public void setConversation_type(String conversation_type) {
        this.conversation_type = conversation_type;
    }

    public String getAvatar_host() {
        return avatar_host;
    }

    public void setAvatar_host(String avatar_host) {
        this.avatar_host = avatar_host;
    }

    public String getAvatar_url() {
        return avatar_url;
    }

    public void setAvatar_url(String avatar_url) {
        this.avatar_url = avatar_url;
    }

    public Long getUnread() {
        return unread;
    }

    public void setUnread(Long unread) {
        this.unread = unread;
    }

    public Long getCreate_time() {
        return create_time;
    }

    public void setCreate_time(Long create_time) {
        this.create_time = create_time;
    }

    public Long getUpdate_time() {
        return update_time;
    }

    public void setUpdate_time(Long update_time) {
        this.update_time = update_time;
    }

    public Long getLast_check() {
        return last_check;
    }

    public void setLast_check(Long last_check) {
        this.last_check = last_check;
    }

}
