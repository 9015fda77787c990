/*
 * Holds one LINK row as nullable fields with accessors, which LinkDao fills and reads. Null in any
 * field corresponds to SQL NULL.
 */
package es.fenralio.dao;

// Written by hand in the shape greenDAO 2.1.0 generates.
/**
 * Entity mapped to table "LINK".
 */
public class Link {

    /**
     * Row key, null until LinkDao stores the row id after an insert.
     */
    private Long id;
    private String url;
    private String title;
    private String description;
    private String img_url;
    private Long last_update;

    public Link() {
    }

    public Link(Long id) {
        this.id = id;
    }

    /**
     * The parameter order is the column order in which LinkDao.readEntity passes values.
     */
    public Link(Long id, String url, String title, String description, String img_url, Long last_update) {
        this.id = id;
        this.url = url;
        this.title = title;
        this.description = description;
        this.img_url = img_url;
        this.last_update = last_update;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImg_url() {
        return img_url;
    }

    public void setImg_url(String img_url) {
        this.img_url = img_url;
    }

    public Long getLast_update() {
        return last_update;
    }

    public void setLast_update(Long last_update) {
        this.last_update = last_update;
    }

}
