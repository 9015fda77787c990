/*
 * Connects SocialFeed objects with the SOCIAL_FEED table through greenDAO's AbstractDao. A
 * property's ordinal in Properties is its column position in createTable and its cursor offset in
 * readEntity, and is one below its parameter index in bindValues, so editing one means editing all
 * four. Inserts and updates go through bindValues and reads go through readEntity and readKey.
 * updateKeyAfterInsert copies a freshly assigned row id back into the object.
 */
package es.fenralio.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import es.fenralio.dao.SocialFeed;

// Written by hand in the shape greenDAO 2.1.0 generates.
/** 
 * DAO for table "SOCIAL_FEED".
*/
public class SocialFeedDao extends AbstractDao<SocialFeed, Long> {

    public static final String TABLENAME = "SOCIAL_FEED";

    /**
     * Properties of entity SocialFeed.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Id alone has its primary-key flag set to true, and it maps to the column _id.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property FeedId = new Property(1, Long.class, "feedId", false, "FEED_ID");
        public final static Property PostId = new Property(2, Long.class, "postId", false, "POST_ID");
        public final static Property Flag = new Property(3, Integer.class, "flag", false, "FLAG");
        public final static Property FeedJsonString = new Property(4, String.class, "feedJsonString", false, "FEED_JSON_STRING");
        public final static Property Tab = new Property(5, String.class, "tab", false, "TAB");
        public final static Property Priority = new Property(6, Integer.class, "priority", false, "PRIORITY");
        public final static Property Status = new Property(7, Long.class, "status", false, "STATUS");
        public final static Property Update_time = new Property(8, Long.class, "update_time", false, "UPDATE_TIME");
        public final static Property Create_time = new Property(9, Long.class, "create_time", false, "CREATE_TIME");
    };


    public SocialFeedDao(DaoConfig config) {
        super(config);
    }
    
    public SocialFeedDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // If ifNotExists is false and SOCIAL_FEED already exists, execSQL throws SQLException.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Apart from _id, every column accepts NULL. _id as INTEGER PRIMARY KEY is the SQLite
        // rowid, so a NULL key on insert is replaced by a new number.
        db.execSQL("CREATE TABLE " + constraint + "\"SOCIAL_FEED\" (" + //
                "\"_id\" INTEGER PRIMARY KEY," + // 0: id
                "\"FEED_ID\" INTEGER," + // 1: feedId
                "\"POST_ID\" INTEGER," + // 2: postId
                "\"FLAG\" INTEGER," + // 3: flag
                "\"FEED_JSON_STRING\" TEXT," + // 4: feedJsonString
                "\"TAB\" TEXT," + // 5: tab
                "\"PRIORITY\" INTEGER," + // 6: priority
                "\"STATUS\" INTEGER," + // 7: status
                "\"UPDATE_TIME\" INTEGER," + // 8: update_time
                "\"CREATE_TIME\" INTEGER);"); // 9: create_time
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, a missing table makes this throw.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"SOCIAL_FEED\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, SocialFeed entity) {
        // Null fields are not bound at all, and the compiled statement is reused. Clearing the
        // bindings first means each skipped parameter is NULL, not the last entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // Parameters are numbered from 1, so ordinal 0 binds at index 1. A null id leaves the
            // slot NULL so SQLite picks the key.
            stmt.bindLong(1, id);
        }
 
        Long feedId = entity.getFeedId();
        if (feedId != null) {
            stmt.bindLong(2, feedId);
        }
 
        Long postId = entity.getPostId();
        if (postId != null) {
            stmt.bindLong(3, postId);
        }
 
        Integer flag = entity.getFlag();
        if (flag != null) {
            // The Integer fields flag and priority go through bindLong after widening to long.
            stmt.bindLong(4, flag);
        }
 
        String feedJsonString = entity.getFeedJsonString();
        if (feedJsonString != null) {
            stmt.bindString(5, feedJsonString);
        }
 
        String tab = entity.getTab();
        if (tab != null) {
            stmt.bindString(6, tab);
        }
 
        Integer priority = entity.getPriority();
        if (priority != null) {
            stmt.bindLong(7, priority);
        }
 
        Long status = entity.getStatus();
        if (status != null) {
            stmt.bindLong(8, status);
        }
 
        Long update_time = entity.getUpdate_time();
        if (update_time != null) {
            stmt.bindLong(9, update_time);
        }
 
        Long create_time = entity.getCreate_time();
        if (create_time != null) {
            stmt.bindLong(10, create_time);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads the key at the entity's first column; with offset 0 that is column 0. A NULL value
        // yields null.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public SocialFeed readEntity(Cursor cursor, int offset) {
        // isNull guards every read because getLong and getInt give primitives and have no way to
        // return NULL. With offset 1, column 1 fills id and column 10 fills create_time.
        SocialFeed entity = new SocialFeed( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // feedId
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // postId
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // flag
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // feedJsonString
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // tab
            cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6), // priority
            cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7), // status
            cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8), // update_time
            cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9) // create_time
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, SocialFeed entity, int offset) {
        // Refreshes an existing instance in place, id included. A NULL column sets the field to
        // null rather than leaving the old value.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setFeedId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setPostId(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setFlag(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setFeedJsonString(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setTab(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setPriority(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        entity.setStatus(cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7));
        entity.setUpdate_time(cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8));
        entity.setCreate_time(cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(SocialFeed entity, long rowId) {
        // After an insert, the row id SQLite generated is stored in the entity and also returned
        // as its key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(SocialFeed entity) {
        // Returns null both for a null entity and for one whose id is still unset.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true tells AbstractDao that SocialFeed instances may be modified, as
        // updateKeyAfterInsert does when it sets the id.
        return true;
    }
    
}
