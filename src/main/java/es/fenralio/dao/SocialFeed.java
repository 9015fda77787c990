/*
 * Represents one SOCIAL_FEED row as ten boxed fields, so any column may be null. SocialFeedDao
 * creates instances with the ten-argument constructor while reading a cursor, and pulls values out
 * through the getters while binding inserts and updates. Field set, constructor argument order and
 * table column order have to match.
 */
package es.fenralio.dao;

// Written by hand in the shape greenDAO 2.1.0 generates.
/**
 * Entity mapped to table "SOCIAL_FEED".
 */
public class SocialFeed {

    /**
     * Stays null until the row is inserted. SocialFeedDao then sets it from the SQLite row id, and
     * leaving it null on insert lets SQLite assign the key.
     */
    private Long id;
    private Long feedId;
    private Long postId;
    /** Always stored as 0; nothing reads it. */
    private Integer flag;
    private String feedJsonString;
    private String tab;
    private Integer priority;
    private Long status;
    private Long update_time;
    private Long create_time;

    public SocialFeed() {
    }

    public SocialFeed(Long id) {
        this.id = id;
    }

    /**
     * Parameters come in column order 0 to 9, as SocialFeedDao.readEntity passes them. Adjacent
     * parameters of the same type, such as the several Longs, could be swapped without a compile
     * error and land in the wrong fields.
     */
    public SocialFeed(Long id, Long feedId, Long postId, Integer flag, String feedJsonString, String tab, Integer priority, Long status, Long update_time, Long create_time) {
        this.id = id;
        this.feedId = feedId;
        this.postId = postId;
        this.flag = flag;
        this.feedJsonString = feedJsonString;
        this.tab = tab;
        this.priority = priority;
        this.status = status;
        this.update_time = update_time;
        this.create_time = create_time;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getFeedId() {
        return feedId;
    }

    public void setFeedId(Long feedId) {
        this.feedId = feedId;
    }

    public Long getPostId() {
        return postId;
    }

    public void setPostId(Long postId) {
        this.postId = postId;
    }

    public Integer getFlag() {
        return flag;
    }

    public void setFlag(Integer flag) {
        this.flag = flag;
    }

    public String getFeedJsonString() {
        return feedJsonString;
    }

    public void setFeedJsonString(String feedJsonString) {
        this.feedJsonString = feedJsonString;
    }

    public String getTab() {
        return tab;
    }

    public void setTab(String tab) {
        this.tab = tab;
    }

    public Integer getPriority() {
        return priority;
    }

    public void setPriority(Integer priority) {
        this.priority = priority;
    }

    public Long getStatus() {
        return status;
    }

    public void setStatus(Long status) {
        this.status = status;
    }

    public Long getUpdate_time() {
        return update_time;
    }

    public void setUpdate_time(Long update_time) {
        this.update_time = update_time;
    }

    public Long getCreate_time() {
        return create_time;
    }

    public void setCreate_time(Long create_time) {
        this.create_time = create_time;
    }

}
