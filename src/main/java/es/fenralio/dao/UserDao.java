/*
 * Translates between User objects and the USER table for greenDAO's AbstractDao. Every entry in
 * Properties carries an ordinal from 0 to 16. That ordinal is the column's place in createTable
 * and its offset in readEntity, and one less than its parameter index in bindValues. The runtime
 * binds through bindValues on insert and update, and reads rows with readEntity and readKey. It
 * stores a new SQLite row id with updateKeyAfterInsert. The four Boolean fields are the only ones
 * converted: bindValues writes them as 1 or 0, and the readers turn any nonzero value into true.
 */
package es.fenralio.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import es.fenralio.dao.User;

// Written by hand in the shape greenDAO 2.1.0 generates.
/** 
 * DAO for table "USER".
*/
public class UserDao extends AbstractDao<User, Long> {

    public static final String TABLENAME = "USER";

    /**
     * Properties of entity User.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Id is the only property with the primary-key flag set. The Boolean properties keep
         * Boolean.class here even though their columns are INTEGER.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property Avatar_host = new Property(2, String.class, "avatar_host", false, "AVATAR_HOST");
        public final static Property Avatar_url = new Property(3, String.class, "avatar_url", false, "AVATAR_URL");
        public final static Property Gender = new Property(4, String.class, "gender", false, "GENDER");
        public final static Property Email = new Property(5, String.class, "email", false, "EMAIL");
        public final static Property Phone_number = new Property(6, String.class, "phone_number", false, "PHONE_NUMBER");
        public final static Property Birthday = new Property(7, Long.class, "birthday", false, "BIRTHDAY");
        public final static Property Are_friends = new Property(8, Boolean.class, "are_friends", false, "ARE_FRIENDS");
        public final static Property Is_current_user = new Property(9, Boolean.class, "is_current_user", false, "IS_CURRENT_USER");
        public final static Property Is_follower = new Property(10, Boolean.class, "is_follower", false, "IS_FOLLOWER");
        public final static Property Is_following = new Property(11, Boolean.class, "is_following", false, "IS_FOLLOWING");
        public final static Property Create_time = new Property(12, Long.class, "create_time", false, "CREATE_TIME");
        public final static Property Update_time = new Property(13, Long.class, "update_time", false, "UPDATE_TIME");
        public final static Property Last_check = new Property(14, Long.class, "last_check", false, "LAST_CHECK");
        public final static Property School_id_list = new Property(15, String.class, "school_id_list", false, "SCHOOL_ID_LIST");
        public final static Property School_year_list = new Property(16, String.class, "school_year_list", false, "SCHOOL_YEAR_LIST");
    };


    public UserDao(DaoConfig config) {
        super(config);
    }
    
    public UserDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // If ifNotExists is false and USER already exists, execSQL throws SQLException.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // SQLite has no separate boolean type, so the four flag columns are INTEGER. _id as
        // INTEGER PRIMARY KEY is the rowid, and a NULL key on insert gets a fresh value. No column
        // is NOT NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"USER\" (" + //
                "\"_id\" INTEGER PRIMARY KEY," + // 0: id
                "\"NAME\" TEXT," + // 1: name
                "\"AVATAR_HOST\" TEXT," + // 2: avatar_host
                "\"AVATAR_URL\" TEXT," + // 3: avatar_url
                "\"GENDER\" TEXT," + // 4: gender
                "\"EMAIL\" TEXT," + // 5: email
                "\"PHONE_NUMBER\" TEXT," + // 6: phone_number
                "\"BIRTHDAY\" INTEGER," + // 7: birthday
                "\"ARE_FRIENDS\" INTEGER," + // 8: are_friends
                "\"IS_CURRENT_USER\" INTEGER," + // 9: is_current_user
                "\"IS_FOLLOWER\" INTEGER," + // 10: is_follower
                "\"IS_FOLLOWING\" INTEGER," + // 11: is_following
                "\"CREATE_TIME\" INTEGER," + // 12: create_time
                "\"UPDATE_TIME\" INTEGER," + // 13: update_time
                "\"LAST_CHECK\" INTEGER," + // 14: last_check
                "\"SCHOOL_ID_LIST\" TEXT," + // 15: school_id_list
                "\"SCHOOL_YEAR_LIST\" TEXT);"); // 16: school_year_list
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a missing USER table throws.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"USER\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, User entity) {
        // Null fields are skipped instead of bound to null, and the statement is reused. Without
        // this clear, a skipped parameter would keep the previous user's value instead of becoming
        // NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // Indexes start at 1, so ordinal 0 binds at 1. A null id leaves the key NULL for
            // SQLite to assign.
            stmt.bindLong(1, id);
        }
 
        String name = entity.getName();
        if (name != null) {
            // Bound as text, so an empty string is stored as an empty string and stays distinct
            // from NULL.
            stmt.bindString(2, name);
        }
 
        String avatar_host = entity.getAvatar_host();
        if (avatar_host != null) {
            stmt.bindString(3, avatar_host);
        }
 
        String avatar_url = entity.getAvatar_url();
        if (avatar_url != null) {
            stmt.bindString(4, avatar_url);
        }
 
        String gender = entity.getGender();
        if (gender != null) {
            stmt.bindString(5, gender);
        }
 
        String email = entity.getEmail();
        if (email != null) {
            stmt.bindString(6, email);
        }
 
        String phone_number = entity.getPhone_number();
        if (phone_number != null) {
            stmt.bindString(7, phone_number);
        }
 
        Long birthday = entity.getBirthday();
        if (birthday != null) {
            // Bound unchanged as a long; the DAO applies no date conversion.
            stmt.bindLong(8, birthday);
        }
 
        Boolean are_friends = entity.getAre_friends();
        if (are_friends != null) {
            // false is bound as 0, not skipped, so only null leaves the column NULL. For example,
            // are_friends false binds 0 at parameter 9, while null leaves parameter 9 NULL.
            stmt.bindLong(9, are_friends ? 1L: 0L);
        }
 
        Boolean is_current_user = entity.getIs_current_user();
        if (is_current_user != null) {
            stmt.bindLong(10, is_current_user ? 1L: 0L);
        }
 
        Boolean is_follower = entity.getIs_follower();
        if (is_follower != null) {
            stmt.bindLong(11, is_follower ? 1L: 0L);
        }
 
        Boolean is_following = entity.getIs_following();
        if (is_following != null) {
            stmt.bindLong(12, is_following ? 1L: 0L);
        }
 
        Long create_time = entity.getCreate_time();
        if (create_time != null) {
            // Timestamps are bound exactly as held in the entity.
            stmt.bindLong(13, create_time);
        }
 
        Long update_time = entity.getUpdate_time();
        if (update_time != null) {
            stmt.bindLong(14, update_time);
        }
 
        Long last_check = entity.getLast_check();
        if (last_check != null) {
            stmt.bindLong(15, last_check);
        }
 
        String school_id_list = entity.getSchool_id_list();
        if (school_id_list != null) {
            stmt.bindString(16, school_id_list);
        }
 
        String school_year_list = entity.getSchool_year_list();
        if (school_year_list != null) {
            // The last parameter index is 17, one more than the ordinal 16 of School_year_list.
            stmt.bindString(17, school_year_list);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads the key from the entity's first column at offset. A NULL there returns null rather
        // than 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public User readEntity(Cursor cursor, int offset) {
        // Booleans are read with getShort and compared with 0, so any nonzero integer loads as
        // true. A column holding 2 comes back as true and is written back as 1 on the next update.
        // With offset 0, the flags come from columns 8 to 11.
        User entity = new User( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // avatar_host
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // avatar_url
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // gender
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // email
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // phone_number
            cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7), // birthday
            cursor.isNull(offset + 8) ? null : cursor.getShort(offset + 8) != 0, // are_friends
            cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9) != 0, // is_current_user
            cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10) != 0, // is_follower
            cursor.isNull(offset + 11) ? null : cursor.getShort(offset + 11) != 0, // is_following
            cursor.isNull(offset + 12) ? null : cursor.getLong(offset + 12), // create_time
            cursor.isNull(offset + 13) ? null : cursor.getLong(offset + 13), // update_time
            cursor.isNull(offset + 14) ? null : cursor.getLong(offset + 14), // last_check
            cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // school_id_list
            cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16) // school_year_list
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, User entity, int offset) {
        // Overwrites each field of an existing User, id included, so a NULL column clears the
        // field rather than keeping its earlier value.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setAvatar_host(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setAvatar_url(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setGender(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setEmail(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setPhone_number(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setBirthday(cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7));
        // Uses the same nonzero-is-true rule as the constructor path, so both readEntity overloads
        // give the same flags for the same row.
        entity.setAre_friends(cursor.isNull(offset + 8) ? null : cursor.getShort(offset + 8) != 0);
        entity.setIs_current_user(cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9) != 0);
        entity.setIs_follower(cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10) != 0);
        entity.setIs_following(cursor.isNull(offset + 11) ? null : cursor.getShort(offset + 11) != 0);
        entity.setCreate_time(cursor.isNull(offset + 12) ? null : cursor.getLong(offset + 12));
        entity.setUpdate_time(cursor.isNull(offset + 13) ? null : cursor.getLong(offset + 13));
        entity.setLast_check(cursor.isNull(offset + 14) ? null : cursor.getLong(offset + 14));
        entity.setSchool_id_list(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setSchool_year_list(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(User entity, long rowId) {
        // Stores the row id SQLite assigned on insert into the entity, so a User inserted with a
        // null id holds its key afterwards. The same id is returned.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(User entity) {
        // A null entity, or one not yet inserted, gives a null key rather than an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true tells AbstractDao that User instances may be modified, which the id
        // write-back in updateKeyAfterInsert does.
        return true;
    }
    
}
