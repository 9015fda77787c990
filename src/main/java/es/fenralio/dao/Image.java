/*
 * Holds one row of the IMAGE table as plain fields with getters and setters. ImageDao fills these
 * fields from cursors and reads them when binding statements. Every field is a boxed type so that
 * null can stand for a SQL NULL column.
 */
package es.fenralio.dao;

// Written by hand in the shape greenDAO 2.1.0 generates.
/**
 * Entity mapped to table "IMAGE".
 */
public class Image {

    /**
     * Key column _id. It stays null until an insert, when ImageDao writes the new row id back
     * through setId.
     */
    private Long id;
    private Long uid;
    private Long conversation_id;
    private String img_host;
    private String img_url;
    private String thumbnail_host;
    /**
     * Declared Integer rather than Long because ImageDao reads these two columns with getInt.
     */
    private Integer img_width;
    private Integer img_height;
    private Long type;
    private Long status;
    private Long create_time;
    private Long update_time;

    /**
     * Used when a caller fills fields through setters before inserting.
     */
    public Image() {
    }

    public Image(Long id) {
        this.id = id;
    }

    /**
     * The argument order matches columns 0 to 11, the order ImageDao.readEntity follows when it
     * builds an entity from a cursor row. Reordering parameters here would silently swap values of
     * the same type, such as uid and conversation_id.
     */
    public Image(Long id, Long uid, Long conversation_id, String img_host, String img_url, String thumbnail_host, Integer img_width, Integer img_height, Long type, Long status, Long create_time, Long update_time) {
        this.id = id;
        this.uid = uid;
        this.conversation_id = conversation_id;
        this.img_host = img_host;
        this.img_url = img_url;
        this.thumbnail_host = thumbnail_host;
        this.img_width = img_width;
        this.img_height = img_height;
        this.type = type;
        this.status = status;
        this.create_time = create_time;
        this.update_time = update_time;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getUid() {
        return uid;
    }

    public void setUid(Long uid) {
        this.uid = uid;
    }

    public Long getConversation_id() {
        return conversation_id;
    }

    public void setConversation_id(Long conversation_id) {
        this.conversation_id = conversation_id;
    }

    public String getImg_host() {
        return img_host;
    }

    public void setImg_host(String img_host) {
        this.img_host = img_host;
    }

    public String getImg_url() {
        return img_url;
    }

    public void setImg_url(String img_url) {
        this.img_url = img_url;
    }

    public String getThumbnail_host() {
        return thumbnail_host;
    }

    public void setThumbnail_host(String thumbnail_host) {
        this.thumbnail_host = thumbnail_host;
    }

    public Integer getImg_width() {
        return img_width;
    }

    public void setImg_width(Integer img_width) {
        this.img_width = img_width;
    }

    public Integer getImg_height() {
        return img_height;
    }

    public void setImg_height(Integer img_height) {
        this.img_height = img_height;
    }

    public Long getType() {
        return type;
    }

    public void setType(Long type) {
        this.type = type;
    }

    public Long getStatus() {
        return status;
    }

    public void setStatus(Long status) {
        this.status = status;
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

}
