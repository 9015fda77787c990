/*
 * Maps MessageGroup objects to the MESSAGE_GROUP SQLite table on top of greenDAO's AbstractDao,
 * which calls the overrides here as it runs inserts, updates, loads and deletes. Writes go through
 * bindValues, which copies entity fields into a prepared statement, and reads go through readKey
 * and the two readEntity methods, which pull the same fields back from a cursor. All of them rely
 * on one column order, the one in createTable and in the Properties ordinals: ordinal n is bind
 * parameter n+1 and cursor column offset+n. After an insert, updateKeyAfterInsert puts the new row
 * id into the entity, and getKey reads it back for key-based work.
 */
package es.fenralio.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import es.fenralio.dao.MessageGroup;

// Written by hand in the shape greenDAO 2.1.0 generates.
/** 
 * DAO for table "MESSAGE_GROUP".
*/
public class MessageGroupDao extends AbstractDao<MessageGroup, Long> {

    /**
     * Has to match the quoted table name written into createTable and dropTable, because those SQL
     * strings spell it out instead of using this constant.
     */
    public static final String TABLENAME = "MESSAGE_GROUP";

    /**
     * Properties of entity MessageGroup.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Each Property takes its ordinal, Java type, field name, a primary-key flag and the
         * column name; only Id has the flag set, and its column is _id rather than an upper-cased
         * field name. The ordinals are the same positions used by bindValues and readEntity.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Conversation_id = new Property(1, Long.class, "conversation_id", false, "CONVERSATION_ID");
        public final static Property Uid = new Property(2, Long.class, "uid", false, "UID");
        public final static Property Owner_uid = new Property(3, Long.class, "owner_uid", false, "OWNER_UID");
        public final static Property Owner_uid2 = new Property(4, Long.class, "owner_uid2", false, "OWNER_UID2");
        public final static Property Subject = new Property(5, String.class, "subject", false, "SUBJECT");
        public final static Property Conversation_type = new Property(6, String.class, "conversation_type", false, "CONVERSATION_TYPE");
        public final static Property Avatar_host = new Property(7, String.class, "avatar_host", false, "AVATAR_HOST");
        public final static Property Avatar_url = new Property(8, String.class, "avatar_url", false, "AVATAR_URL");
        public final static Property Unread = new Property(9, Long.class, "unread", false, "UNREAD");
        public final static Property Create_time = new Property(10, Long.class, "create_time", false, "CREATE_TIME");
        public final static Property Update_time = new Property(11, Long.class, "update_time", false, "UPDATE_TIME");
        public final static Property Last_check = new Property(12, Long.class, "last_check", false, "LAST_CHECK");
    };


    /**
     * Builds the DAO without a session; both constructors only pass their arguments on to
     * AbstractDao.
     */
    public MessageGroupDao(DaoConfig config) {
        super(config);
    }
    
    public MessageGroupDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement reads CREATE TABLE IF NOT EXISTS, so it does nothing
        // when the table already exists instead of failing with an SQL error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // SQLite treats a column declared INTEGER PRIMARY KEY as the row id, so an insert with no
        // id bound gets a fresh id, which updateKeyAfterInsert copies back. No column is NOT NULL,
        // so any of them may hold NULL. Adding or moving a column means putting Properties,
        // bindValues and both readEntity methods into the same order.
        db.execSQL("CREATE TABLE " + constraint + "\"MESSAGE_GROUP\" (" + //
                "\"_id\" INTEGER PRIMARY KEY," + // 0: id
                "\"CONVERSATION_ID\" INTEGER," + // 1: conversation_id
                "\"UID\" INTEGER," + // 2: uid
                "\"OWNER_UID\" INTEGER," + // 3: owner_uid
                "\"OWNER_UID2\" INTEGER," + // 4: owner_uid2
                "\"SUBJECT\" TEXT," + // 5: subject
                "\"CONVERSATION_TYPE\" TEXT," + // 6: conversation_type
                "\"AVATAR_HOST\" TEXT," + // 7: avatar_host
                "\"AVATAR_URL\" TEXT," + // 8: avatar_url
                "\"UNREAD\" INTEGER," + // 9: unread
                "\"CREATE_TIME\" INTEGER," + // 10: create_time
                "\"UPDATE_TIME\" INTEGER," + // 11: update_time
                "\"LAST_CHECK\" INTEGER);"); // 12: last_check
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // ifExists adds IF EXISTS, so a missing table is not an error; without it execSQL fails
        // when the table is absent.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"MESSAGE_GROUP\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, MessageGroup entity) {
        // Clears any values left from an earlier entity. The statement may be reused, and because
        // null fields below are simply not bound, a parameter kept from a previous row would be
        // written where NULL belongs. Unbound parameters are NULL in SQLite.
        stmt.clearBindings();
 
        // Bind parameters count from one, one above the Property ordinal, so id at ordinal 0 goes
        // to parameter 1. A null id leaves parameter 1 NULL, which lets SQLite pick the row id on
        // insert.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long conversation_id = entity.getConversation_id();
        if (conversation_id != null) {
            stmt.bindLong(2, conversation_id);
        }
 
        Long uid = entity.getUid();
        if (uid != null) {
            stmt.bindLong(3, uid);
        }
 
        Long owner_uid = entity.getOwner_uid();
        if (owner_uid != null) {
            stmt.bindLong(4, owner_uid);
        }
 
        Long owner_uid2 = entity.getOwner_uid2();
        if (owner_uid2 != null) {
            stmt.bindLong(5, owner_uid2);
        }
 
        // Text columns use bindString; subject, at ordinal 5, is parameter 6.
        String subject = entity.getSubject();
        if (subject != null) {
            stmt.bindString(6, subject);
        }
 
        String conversation_type = entity.getConversation_type();
        if (conversation_type != null) {
            stmt.bindString(7, conversation_type);
        }
 
        String avatar_host = entity.getAvatar_host();
        if (avatar_host != null) {
            stmt.bindString(8, avatar_host);
        }
 
        String avatar_url = entity.getAvatar_url();
        if (avatar_url != null) {
            stmt.bindString(9, avatar_url);
        }
 
        Long unread = entity.getUnread();
        if (unread != null) {
            stmt.bindLong(10, unread);
        }
 
        Long create_time = entity.getCreate_time();
        if (create_time != null) {
            stmt.bindLong(11, create_time);
        }
 
        Long update_time = entity.getUpdate_time();
        if (update_time != null) {
            stmt.bindLong(12, update_time);
        }
 
        // last_check, at ordinal 12, is the thirteenth and last parameter, one for each column of
        // the table.
        Long last_check = entity.getLast_check();
        if (last_check != null) {
            stmt.bindLong(13, last_check);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first of the entity's columns, read at offset itself; checking isNull
        // first keeps a NULL key apart from a stored 0 and returns null for it.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public MessageGroup readEntity(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor row, so the same code works
        // when they follow other columns; with offset 3, subject is read from column 8. Values go
        // to the thirteen-argument constructor by position, in column order.
        MessageGroup entity = new MessageGroup( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // conversation_id
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // uid
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3), // owner_uid
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4), // owner_uid2
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // subject
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // conversation_type
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // avatar_host
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // avatar_url
            cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9), // unread
            cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10), // create_time
            cursor.isNull(offset + 11) ? null : cursor.getLong(offset + 11), // update_time
            cursor.isNull(offset + 12) ? null : cursor.getLong(offset + 12) // last_check
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, MessageGroup entity, int offset) {
        // Overwrites every field of an existing instance from the current row and sets a field to
        // null when its column is NULL, so none of the earlier values survive.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setConversation_id(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setUid(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setOwner_uid(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setOwner_uid2(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
        entity.setSubject(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setConversation_type(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setAvatar_host(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setAvatar_url(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setUnread(cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9));
        entity.setCreate_time(cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10));
        entity.setUpdate_time(cursor.isNull(offset + 11) ? null : cursor.getLong(offset + 11));
        entity.setLast_check(cursor.isNull(offset + 12) ? null : cursor.getLong(offset + 12));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(MessageGroup entity, long rowId) {
        // rowId is the id SQLite gave the inserted row; inserting with a null id into a table
        // whose largest id is 41 normally yields 42, which is stored in the entity and returned as
        // its key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(MessageGroup entity) {
        // A null entity, or one that has not been inserted yet, gives a null key.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returns true because MessageGroup is mutable: updateKeyAfterInsert and the in-place
        // readEntity both write into existing instances.
        return true;
    }
    
}
