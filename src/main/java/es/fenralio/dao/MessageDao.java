/*
 * Maps Message objects to the MESSAGE table. The key is the AUTO_ID column, an AUTOINCREMENT row
 * id: inserts leave it null and updateKeyAfterInsert copies the new value into auto_id, while the
 * ID column is ordinary data. The Properties ordinals, the createTable column order, the cursor
 * offsets and the bind indexes (ordinal plus one) must stay in step across all methods. Boolean
 * fields go into INTEGER columns as 1 or 0 and are read back by testing the stored number against
 * zero. Null in any field travels as SQL NULL in both directions.
 */
package es.fenralio.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import es.fenralio.dao.Message;

// Written by hand in the shape greenDAO 2.1.0 generates.
/** 
 * DAO for table "MESSAGE".
*/
public class MessageDao extends AbstractDao<Message, Long> {

    /**
     * Must stay equal to the quoted table name in createTable and dropTable.
     */
    public static final String TABLENAME = "MESSAGE";

    /**
     * Properties of entity Message.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Unlike the other DAOs shown here, the key column is AUTO_ID rather than _id, so a query
         * that must expose an _id column has to alias it.
         */
        public final static Property Auto_id = new Property(0, Long.class, "auto_id", true, "AUTO_ID");
        /**
         * Marked as not the primary key, so a query condition on Id matches the data column, not
         * the key.
         */
        public final static Property Id = new Property(1, Long.class, "id", false, "ID");
        public final static Property Acc_id = new Property(2, Long.class, "acc_id", false, "ACC_ID");
        public final static Property Conversation_id = new Property(3, Long.class, "conversation_id", false, "CONVERSATION_ID");
        public final static Property Uid = new Property(4, Long.class, "uid", false, "UID");
        public final static Property Name = new Property(5, String.class, "name", false, "NAME");
        public final static Property Avatar_host = new Property(6, String.class, "avatar_host", false, "AVATAR_HOST");
        public final static Property Avatar_url = new Property(7, String.class, "avatar_url", false, "AVATAR_URL");
        public final static Property Create_time = new Property(8, Long.class, "create_time", false, "CREATE_TIME");
        /**
         * Declared Boolean although the column is INTEGER; bindValues and readEntity handle the
         * conversion.
         */
        public final static Property Is_current_user = new Property(9, Boolean.class, "is_current_user", false, "IS_CURRENT_USER");
        public final static Property Message = new Property(10, String.class, "message", false, "MESSAGE");
        public final static Property Images = new Property(11, String.class, "images", false, "IMAGES");
        public final static Property Medias = new Property(12, String.class, "medias", false, "MEDIAS");
        public final static Property App_message_id = new Property(13, String.class, "app_message_id", false, "APP_MESSAGE_ID");
        public final static Property Status = new Property(14, Integer.class, "status", false, "STATUS");
        public final static Property Pending_audio = new Property(15, String.class, "pending_audio", false, "PENDING_AUDIO");
        public final static Property Synced = new Property(16, Boolean.class, "synced", false, "SYNCED");
        public final static Property Draft = new Property(17, Long.class, "draft", false, "DRAFT");
    };


    public MessageDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * The constructor DaoSession uses; it gives the DAO a reference to its owning session.
     */
    public MessageDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // AUTOINCREMENT stops SQLite from reusing the key of a deleted row. If the highest row, 5,
        // is deleted, the next insert still gets 6, which a plain INTEGER PRIMARY KEY does not
        // guarantee.
        db.execSQL("CREATE TABLE " + constraint + "\"MESSAGE\" (" + //
                "\"AUTO_ID\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: auto_id
                "\"ID\" INTEGER," + // 1: id
                "\"ACC_ID\" INTEGER," + // 2: acc_id
                "\"CONVERSATION_ID\" INTEGER," + // 3: conversation_id
                "\"UID\" INTEGER," + // 4: uid
                "\"NAME\" TEXT," + // 5: name
                "\"AVATAR_HOST\" TEXT," + // 6: avatar_host
                "\"AVATAR_URL\" TEXT," + // 7: avatar_url
                "\"CREATE_TIME\" INTEGER," + // 8: create_time
                "\"IS_CURRENT_USER\" INTEGER," + // 9: is_current_user
                "\"MESSAGE\" TEXT," + // 10: message
                "\"IMAGES\" TEXT," + // 11: images
                "\"MEDIAS\" TEXT," + // 12: medias
                "\"APP_MESSAGE_ID\" TEXT," + // 13: app_message_id
                "\"STATUS\" INTEGER," + // 14: status
                "\"PENDING_AUDIO\" TEXT," + // 15: pending_audio
                "\"SYNCED\" INTEGER," + // 16: synced
                "\"DRAFT\" INTEGER);"); // 17: draft
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // Removes the table together with every stored message. With ifExists false, the call
        // throws when the table is absent.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"MESSAGE\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Message entity) {
        // The statement is reused across entities, so clearing first makes each skipped null field
        // bind as NULL rather than keep the prior value.
        stmt.clearBindings();
 
        Long auto_id = entity.getAuto_id();
        // A null auto_id stays unbound, so SQLite assigns the next key on insert.
        if (auto_id != null) {
            stmt.bindLong(1, auto_id);
        }
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(2, id);
        }
 
        Long acc_id = entity.getAcc_id();
        if (acc_id != null) {
            stmt.bindLong(3, acc_id);
        }
 
        Long conversation_id = entity.getConversation_id();
        if (conversation_id != null) {
            stmt.bindLong(4, conversation_id);
        }
 
        Long uid = entity.getUid();
        if (uid != null) {
            stmt.bindLong(5, uid);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(6, name);
        }
 
        String avatar_host = entity.getAvatar_host();
        if (avatar_host != null) {
            stmt.bindString(7, avatar_host);
        }
 
        String avatar_url = entity.getAvatar_url();
        if (avatar_url != null) {
            stmt.bindString(8, avatar_url);
        }
 
        Long create_time = entity.getCreate_time();
        if (create_time != null) {
            stmt.bindLong(9, create_time);
        }
 
        Boolean is_current_user = entity.getIs_current_user();
        if (is_current_user != null) {
            // true binds 1 and false binds 0. A null value is skipped by the check above and
            // stored as NULL, so the column can hold three states.
            stmt.bindLong(10, is_current_user ? 1L: 0L);
        }
 
        String message = entity.getMessage();
        if (message != null) {
            stmt.bindString(11, message);
        }
 
        String images = entity.getImages();
        if (images != null) {
            stmt.bindString(12, images);
        }
 
        String medias = entity.getMedias();
        if (medias != null) {
            stmt.bindString(13, medias);
        }
 
        String app_message_id = entity.getApp_message_id();
        if (app_message_id != null) {
            stmt.bindString(14, app_message_id);
        }
 
        Integer status = entity.getStatus();
        if (status != null) {
            // The Integer status widens to long for bindLong; for example, status 3 binds
            // parameter 15 to 3L.
            stmt.bindLong(15, status);
        }
 
        String pending_audio = entity.getPending_audio();
        if (pending_audio != null) {
            stmt.bindString(16, pending_audio);
        }
 
        Boolean synced = entity.getSynced();
        if (synced != null) {
            // Uses the same 1 or 0 encoding as is_current_user, at bind index 17.
            stmt.bindLong(17, synced ? 1L: 0L);
        }
 
        Long draft = entity.getDraft();
        if (draft != null) {
            stmt.bindLong(18, draft);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads AUTO_ID at offset + 0 because auto_id has ordinal 0. The offset shifts when this
        // entity's columns start later in a joined row.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Message readEntity(Cursor cursor, int offset) {
        // The constructor arguments follow column order, and each isNull check keeps NULL as null.
        // Boolean columns become true for any nonzero value read with getShort.
        Message entity = new Message( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // auto_id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // id
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // acc_id
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3), // conversation_id
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4), // uid
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // name
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // avatar_host
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // avatar_url
            cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8), // create_time
            cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9) != 0, // is_current_user
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // message
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // images
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // medias
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // app_message_id
            cursor.isNull(offset + 14) ? null : cursor.getInt(offset + 14), // status
            cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // pending_audio
            cursor.isNull(offset + 16) ? null : cursor.getShort(offset + 16) != 0, // synced
            cursor.isNull(offset + 17) ? null : cursor.getLong(offset + 17) // draft
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Message entity, int offset) {
        // Refills an existing Message in place. The boolean columns use the same nonzero test, so
        // a stored 2 in SYNCED reads back as true.
        entity.setAuto_id(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setAcc_id(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setConversation_id(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setUid(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
        entity.setName(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setAvatar_host(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setAvatar_url(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setCreate_time(cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8));
        entity.setIs_current_user(cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9) != 0);
        entity.setMessage(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setImages(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setMedias(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setApp_message_id(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setStatus(cursor.isNull(offset + 14) ? null : cursor.getInt(offset + 14));
        entity.setPending_audio(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setSynced(cursor.isNull(offset + 16) ? null : cursor.getShort(offset + 16) != 0);
        entity.setDraft(cursor.isNull(offset + 17) ? null : cursor.getLong(offset + 17));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Message entity, long rowId) {
        // Writes the new key to auto_id, not to id. Later updates and deletes on this object then
        // reach the inserted row, while id keeps whatever value the caller set.
        entity.setAuto_id(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Message entity) {
        // Returns auto_id, the key that the base class and the identity scope use; the id field
        // plays no part.
        if(entity != null) {
            return entity.getAuto_id();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true lets AbstractDao refill and update Message objects in place.
        return true;
    }
    
}
