/*
 * Carries one USER row as seventeen boxed fields, any of which may be null. UserDao fills an
 * instance through the seventeen-argument constructor or the setters when reading a cursor, and
 * reads it through the getters when binding an insert or update. String fields map to TEXT
 * columns. The Long and Boolean fields map to INTEGER columns, and the four Booleans are stored as
 * 1 or 0.
 */
package es.fenralio.dao;

// Written by hand in the shape greenDAO 2.1.0 generates.
/**
 * Entity mapped to table "USER".
 */
public class User {

    /**
     * Null until the row is inserted; UserDao then sets it from the SQLite row id.
     */
    private Long id;
    private String name;
    private String avatar_host;
    private String avatar_url;
    private String gender;
    private String email;
    private String phone_number;
    /**
     * Stored in an INTEGER column without conversion, so the DAO keeps whatever number the caller
     * sets.
     */
    private Long birthday;
    /**
     * For these four flags, null means nothing was stored. Unboxing them without a null check
     * throws NullPointerException.
     */
    private Boolean are_friends;
    private Boolean is_current_user;
    private Boolean is_follower;
    private Boolean is_following;
    private Long create_time;
    private Long update_time;
    private Long last_check;
    /**
     * Stored and returned by the DAO exactly as given, in one TEXT column; it is never split or
     * parsed.
     */
    private String school_id_list;
    private String school_year_list;

    public User() {
    }

    public User(Long id) {
        this.id = id;
    }

    /**
     * Arguments follow column order 0 to 16 as passed by UserDao.readEntity. Long runs of String,
     * Long and Boolean parameters mean a reordering would compile yet swap values between fields.
     */
    public User(Long id, String name, String avatar_host, String avatar_url, String gender, String email, String phone_number, Long birthday, Boolean are_friends, Boolean is_current_user, Boolean is_follower, Boolean is_following, Long create_time, Long update_time, Long last_check, String school_id_list, String school_year_list) {
        this.id = id;
        this.name = name;
        this.avatar_host = avatar_host;
        this.avatar_url = avatar_url;
        this.gender = gender;
        this.email = email;
        this.phone_number = phone_number;
        this.birthday = birthday;
        this.are_friends = are_friends;
        this.is_current_user = is_current_user;
        this.is_follower = is_follower;
        this.is_following = is_following;
        this.create_time = create_time;
        this.update_time = update_time;
        this.last_check = last_check;
        this.school_id_list = school_id_list;
        this.school_year_list = school_year_list;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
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

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone_number() {
        return phone_number;
    }

    public void setPhone_number(String phone_number) {
        this.phone_number = phone_number;
    }

    public Long getBirthday() {
        return birthday;
    }

    public void setBirthday(Long birthday) {
        this.birthday = birthday;
    }

    /**
     * Returns the box as stored, so null here means the ARE_FRIENDS column was NULL or the field
     * was never set.
     */
    public Boolean getAre_friends() {
        return are_friends;
    }

    public void setAre_friends(Boolean are_friends) {
        this.are_friends = are_friends;
    }

    public Boolean getIs_current_user() {
        return is_current_user;
    }

    public void setIs_current_user(Boolean is_current_user) {
        this.is_current_user = is_current_user;
    }

    public Boolean getIs_follower() {
        return is_follower;
    }

    public void setIs_follower(Boolean is_follower) {
        this.is_follower = is_follower;
    }

    public Boolean getIs_following() {
        return is_following;
    }

    public void setIs_following(Boolean is_following) {
        this.is_following = is_following;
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

    public String getSchool_id_list() {
        return school_id_list;
    }

    public void setSchool_id_list(String school_id_list) {
        this.school_id_list = school_id_list;
    }

    public String getSchool_year_list() {
        return school_year_list;
    }

    public void setSchool_year_list(String school_year_list) {
        this.school_year_list = school_year_list;
    }

}
