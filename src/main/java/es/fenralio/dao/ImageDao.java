/*
 * Maps Image objects to the IMAGE table for AbstractDao. The Properties ordinals, the column order
 * in createTable, the statement indexes in bindValues and the cursor offsets in readEntity all
 * follow one numbering: 0 to 11 when reading and 1 to 12 when binding. Adding or moving a column
 * therefore means changing all four places together. The base class calls bindValues for writes,
 * readEntity and readKey for loads, and updateKeyAfterInsert with the row id SQLite assigns.
 */
package es.fenralio.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import es.fenralio.dao.Image;

// Written by hand in the shape greenDAO 2.1.0 generates.
/** 
 * DAO for table "IMAGE".
*/
public class ImageDao extends AbstractDao<Image, Long> {

    /**
     * The table name the DAO configuration uses. It must match the quoted name in createTable and
     * dropTable.
     */
    public static final String TABLENAME = "IMAGE";

    /**
     * Properties of entity Image.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The fourth argument marks the primary key, and only Id passes true. The last argument is
         * the column name, _id, which is the key column Android's CursorAdapter expects.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Uid = new Property(1, Long.class, "uid", false, "UID");
        public final static Property Conversation_id = new Property(2, Long.class, "conversation_id", false, "CONVERSATION_ID");
        public final static Property Img_host = new Property(3, String.class, "img_host", false, "IMG_HOST");
        public final static Property Img_url = new Property(4, String.class, "img_url", false, "IMG_URL");
        public final static Property Thumbnail_host = new Property(5, String.class, "thumbnail_host", false, "THUMBNAIL_HOST");
        public final static Property Img_width = new Property(6, Integer.class, "img_width", false, "IMG_WIDTH");
        public final static Property Img_height = new Property(7, Integer.class, "img_height", false, "IMG_HEIGHT");
        public final static Property Type = new Property(8, Long.class, "type", false, "TYPE");
        public final static Property Status = new Property(9, Long.class, "status", false, "STATUS");
        public final static Property Create_time = new Property(10, Long.class, "create_time", false, "CREATE_TIME");
        public final static Property Update_time = new Property(11, Long.class, "update_time", false, "UPDATE_TIME");
    };


    /**
     * Constructor without a session. DaoSession uses the two-argument form below.
     */
    public ImageDao(DaoConfig config) {
        super(config);
    }
    
    public ImageDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // For example, ifNotExists true yields CREATE TABLE IF NOT EXISTS "IMAGE" (...), so a
        // repeat call does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Declaring _id as INTEGER PRIMARY KEY makes it SQLite's row id, so an insert with a null
        // id receives the next free row id.
        db.execSQL("CREATE TABLE " + constraint + "\"IMAGE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY," + // 0: id
                "\"UID\" INTEGER," + // 1: uid
                "\"CONVERSATION_ID\" INTEGER," + // 2: conversation_id
                "\"IMG_HOST\" TEXT," + // 3: img_host
                "\"IMG_URL\" TEXT," + // 4: img_url
                "\"THUMBNAIL_HOST\" TEXT," + // 5: thumbnail_host
                "\"IMG_WIDTH\" INTEGER," + // 6: img_width
                "\"IMG_HEIGHT\" INTEGER," + // 7: img_height
                "\"TYPE\" INTEGER," + // 8: type
                "\"STATUS\" INTEGER," + // 9: status
                "\"CREATE_TIME\" INTEGER," + // 10: create_time
                "\"UPDATE_TIME\" INTEGER);"); // 11: update_time
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, the drop throws when the table is absent.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"IMAGE\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Image entity) {
        // The base class reuses one compiled statement. Without clearing, a null field would skip
        // its bind and keep the previous entity's value instead of writing NULL.
        stmt.clearBindings();
 
        // Each null check leaves its parameter unbound, which SQLite treats as NULL. A null id on
        // insert therefore lets SQLite choose the key.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long uid = entity.getUid();
        if (uid != null) {
            stmt.bindLong(2, uid);
        }
 
        Long conversation_id = entity.getConversation_id();
        if (conversation_id != null) {
            stmt.bindLong(3, conversation_id);
        }
 
        String img_host = entity.getImg_host();
        if (img_host != null) {
            stmt.bindString(4, img_host);
        }
 
        String img_url = entity.getImg_url();
        if (img_url != null) {
            stmt.bindString(5, img_url);
        }
 
        String thumbnail_host = entity.getThumbnail_host();
        if (thumbnail_host != null) {
            stmt.bindString(6, thumbnail_host);
        }
 
        Integer img_width = entity.getImg_width();
        if (img_width != null) {
            // The Integer widens to long for bindLong; for example, a width of 640 binds parameter
            // 7 to 640L.
            stmt.bindLong(7, img_width);
        }
 
        Integer img_height = entity.getImg_height();
        if (img_height != null) {
            stmt.bindLong(8, img_height);
        }
 
        Long type = entity.getType();
        if (type != null) {
            stmt.bindLong(9, type);
        }
 
        Long status = entity.getStatus();
        if (status != null) {
            stmt.bindLong(10, status);
        }
 
        Long create_time = entity.getCreate_time();
        if (create_time != null) {
            stmt.bindLong(11, create_time);
        }
 
        Long update_time = entity.getUpdate_time();
        if (update_time != null) {
            stmt.bindLong(12, update_time);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the key column at offset + 0. The offset is where this entity's columns start
        // in the row, and it is 0 for a plain query on this table.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Image readEntity(Cursor cursor, int offset) {
        // Builds a new instance in column order. Each isNull check keeps a SQL NULL as Java null
        // rather than relying on what getLong or getInt return for a NULL column.
        Image entity = new Image( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // uid
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // conversation_id
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // img_host
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // img_url
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // thumbnail_host
            cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6), // img_width
            cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7), // img_height
            cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8), // type
            cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9), // status
            cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10), // create_time
            cursor.isNull(offset + 11) ? null : cursor.getLong(offset + 11) // update_time
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Image entity, int offset) {
        // Refills an existing instance with the same mapping, so an object the caller already
        // holds reflects the row again.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUid(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setConversation_id(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setImg_host(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setImg_url(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setThumbnail_host(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setImg_width(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        entity.setImg_height(cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7));
        entity.setType(cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8));
        entity.setStatus(cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9));
        entity.setCreate_time(cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10));
        entity.setUpdate_time(cursor.isNull(offset + 11) ? null : cursor.getLong(offset + 11));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Image entity, long rowId) {
        // rowId is the value SQLite returned for the insert. Storing it in the entity makes later
        // updates and deletes on this object target the new row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Image entity) {
        // A null entity gives a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true tells AbstractDao that Image objects can be refilled and updated in
        // place.
        return true;
    }
    
}
