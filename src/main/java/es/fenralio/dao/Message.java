/*
 * Holds one MESSAGE row as nullable fields with accessors, which MessageDao reads when binding and
 * fills from cursors. The table key is auto_id, not id. The id field is an ordinary column that
 * the DAO neither requires nor keeps unique, while SQLite assigns auto_id on insert and MessageDao
 * writes it back. Boolean fields are stored as 1 or 0 in INTEGER columns.
 */
package es.fenralio.dao;

// Written by hand in the shape greenDAO 2.1.0 generates.
/**
 * Entity mapped to table "MESSAGE".
 */
public class Message {

    /**
     * Primary key. Leave it null when inserting so that SQLite assigns it; MessageDao then sets it
     * here.
     */
    private Long auto_id;
    /**
     * A plain column that is unrelated to the key, so several rows may carry the same id value.
     */
    private Long id;
    private Long acc_id;
    private Long conversation_id;
    private Long uid;
    private String name;
    private String avatar_host;
    private String avatar_url;
    private Long create_time;
    /**
     * Can be null, true or false. Null survives a round trip as SQL NULL, while true and false are
     * stored as 1 and 0.
     */
    private Boolean is_current_user;
    private String message;
    private String images;
    private String medias;
    private String app_message_id;
    /**
     * Declared Integer and read back with getInt, unlike the Long columns around it.
     */
    private Integer status;
    private String pending_audio;
    /**
     * Stored the same way as is_current_user: as 1, 0 or NULL.
     */
    private Boolean synced;
    private Long draft;

    public Message() {
    }

    public Message(Long auto_id) {
        this.auto_id = auto_id;
    }

    /**
     * The parameter order matches columns 0 to 17 as MessageDao.readEntity passes them. Several
     * neighbours share a type, such as id, acc_id, conversation_id and uid, so a reordering would
     * still compile and silently swap values.
     */
    public Message(Long auto_id, Long id, Long acc_id, Long conversation_id, Long uid, String name, String avatar_host, String avatar_url, Long create_time, Boolean is_current_user, String message, String images, String medias, String app_message_id, Integer status, String pending_audio, Boolean synced, Long draft) {
        this.auto_id = auto_id;
        this.id = id;
        this.acc_id = acc_id;
        this.conversation_id = conversation_id;
        this.uid = uid;
        this.name = name;
        this.avatar_host = avatar_host;
        this.avatar_url = avatar_url;
        this.create_time = create_time;
        this.is_current_user = is_current_user;
        this.message = message;
        this.images = images;
        this.medias = medias;
        this.app_message_id = app_message_id;
        this.status = status;
        this.pending_audio = pending_audio;
        this.synced = synced;
        this.draft = draft;
    }

    public Long getAuto_id() {
        return auto_id;
    }

    public void setAuto_id(Long auto_id) {
        this.auto_id = auto_id;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getAcc_id() {
        return acc_id;
    }

    public void setAcc_id(Long acc_id) {
        this.acc_id = acc_id;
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public Long getCreate_time() {
        return create_time;
    }

    public void setCreate_time(Long create_time) {
        this.create_time = create_time;
    }

    public Boolean getIs_current_user() {
        return is_current_user;
    }

    public void setIs_current_user(Boolean is_current_user) {
        this.is_current_user = is_current_user;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getImages() {
        return images;
    }

    public void setImages(String images) {
        this.images = images;
    }

    public String getMedias() {
        return medias;
    }

    public void setMedias(String medias) {
        this.medias = medias;
    }

    public String getApp_message_id() {
        return app_message_id;
    }

    public void setApp_message_id(String app_message_id) {
        this.app_message_id = app_message_id;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public String getPending_audio() {
        return pending_audio;
    }

    public void setPending_audio(String pending_audio) {
        this.pending_audio = pending_audio;
    }

    public Boolean getSynced() {
        return synced;
    }

    public void setSynced(Boolean synced) {
        this.synced = synced;
    }

    public Long getDraft() {
        return draft;
    }

    public void setDraft(Long draft) {
        this.draft = draft;
    }

}
