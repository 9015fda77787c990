/*
 * Holds one row of the SCHOOL_DBDATA table as a mutable object that SchoolDBDataDao reads and
 * writes. All fields are boxed, so null stands for a NULL column: the DAO leaves null fields
 * unbound and turns NULL columns back into null. The three names, website, address and details are
 * text; create_time and update_time are Long; level, mode, district, language, gender and religion
 * are Integer and are kept in INTEGER columns. No value is checked here.
 */
package es.fenralio.dao;

// Written by hand in the shape greenDAO 2.1.0 generates.
/**
 * Entity mapped to table "SCHOOL_DBDATA".
 */
public class SchoolDBData {

    /**
     * Primary key for the _id column; it is null on a new object until an insert, when the DAO
     * stores the row id SQLite assigned.
     */
    private Long id;
    private String chinese_name;
    private String short_name;
    private String english_name;
    private Long create_time;
    private Long update_time;
    /**
     * First of six Integer fields; the DAO writes them with bindLong and reads them back with
     * getInt, so their values pass through int on the way out of the cursor.
     */
    private Integer level;
    private String website;
    private String address;
    private String details;
    private Integer mode;
    private Integer district;
    private Integer language;
    private Integer gender;
    private Integer religion;

    /**
     * Gives an instance with all fields null, ready for the DAO's in-place readEntity to fill.
     */
    public SchoolDBData() {
    }

    /**
     * Sets only the key, leaving the other fourteen fields null; the DAO's getKey looks at nothing
     * else.
     */
    public SchoolDBData(Long id) {
        this.id = id;
    }

    /**
     * Parameters follow the table's column order, and the DAO's readEntity passes values to it by
     * position; with three Long, six String and six Integer parameters, swapping two of the same
     * type compiles and puts values in the wrong fields.
     */
    public SchoolDBData(Long id, String chinese_name, String short_name, String english_name, Long create_time, Long update_time, Integer level, String website, String address, String details, Integer mode, Integer district, Integer language, Integer gender, Integer religion) {
        this.id = id;
        this.chinese_name = chinese_name;
        this.short_name = short_name;
        this.english_name = english_name;
        this.create_time = create_time;
        this.update_time = update_time;
        this.level = level;
        this.website = website;
        this.address = address;
        this.details = details;
        this.mode = mode;
        this.district = district;
        this.language = language;
        this.gender = gender;
        this.religion = religion;
    }

    public Long getId() {
        return id;
    }

    /**
     * The DAO also calls this after an insert to store the generated row id.
     */
    public void setId(Long id) {
        this.id = id;
    }

    public String getChinese_name() {
        return chinese_name;
    }

    public void setChinese_name(String chinese_name) {
        this.chinese_name = chinese_name;
    }

    public String getShort_name() {
        return short_name;
    }

    public void setShort_name(String short_name) {
        this.short_name = short_name;
    }

    public String getEnglish_name() {
        return english_name;
    }

    public void setEnglish_name(String english_name) {
        this.english_name = english_name;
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

    public Integer getLevel() {
        return level;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public Integer getMode() {
        return mode;
    }

    public void setMode(Integer mode) {
        this.mode = mode;
    }

    public Integer getDistrict() {
        return district;
    }

    public void setDistrict(Integer district) {
        this.district = district;
    }

    public Integer getLanguage() {
        return language;
    }

    public void setLanguage(Integer language) {
        this.language = language;
    }

    public Integer getGender() {
        return gender;
    }

    public void setGender(Integer gender) {
        this.gender = gender;
    }

    public Integer getReligion() {
        return religion;
    }

    public void setReligion(Integer religion) {
        this.religion = religion;
    }

}
