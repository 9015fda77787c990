/*
 * Maps SchoolDBData objects to the SCHOOL_DBDATA SQLite table through greenDAO's AbstractDao,
 * which calls these overrides during inserts, updates, loads and deletes. bindValues copies the
 * fifteen entity fields into a prepared statement, and readKey and the two readEntity methods read
 * them back from a cursor. These methods and the Properties class share one column order, the one
 * written in createTable: ordinal n maps to bind parameter n+1 and to cursor column offset+n.
 * Integer fields are widened to long for binding and read back with getInt. After an insert,
 * updateKeyAfterInsert writes the new row id into the entity, and getKey returns it for key-based
 * operations.
 */
package es.fenralio.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import es.fenralio.dao.SchoolDBData;

// Written by hand in the shape greenDAO 2.1.0 generates.
/** 
 * DAO for table "SCHOOL_DBDATA".
*/
public class SchoolDBDataDao extends AbstractDao<SchoolDBData, Long> {

    /**
     * Must agree with the table name quoted inside createTable and dropTable; those strings do not
     * refer to this constant, so renaming means changing all three.
     */
    public static final String TABLENAME = "SCHOOL_DBDATA";

    /**
     * Properties of entity SchoolDBData.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Each Property gives ordinal, Java type, field name, primary-key flag and column name;
         * only Id is the key, and its column is _id rather than ID. Ordinals 0 to 14 are the
         * positions that bindValues and readEntity use, and the Java types decide between getLong,
         * getInt and getString when reading.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Chinese_name = new Property(1, String.class, "chinese_name", false, "CHINESE_NAME");
        public final static Property Short_name = new Property(2, String.class, "short_name", false, "SHORT_NAME");
        public final static Property English_name = new Property(3, String.class, "english_name", false, "ENGLISH_NAME");
        public final static Property Create_time = new Property(4, Long.class, "create_time", false, "CREATE_TIME");
        public final static Property Update_time = new Property(5, Long.class, "update_time", false, "UPDATE_TIME");
        public final static Property Level = new Property(6, Integer.class, "level", false, "LEVEL");
        public final static Property Website = new Property(7, String.class, "website", false, "WEBSITE");
        public final static Property Address = new Property(8, String.class, "address", false, "ADDRESS");
        public final static Property Details = new Property(9, String.class, "details", false, "DETAILS");
        public final static Property Mode = new Property(10, Integer.class, "mode", false, "MODE");
        public final static Property District = new Property(11, Integer.class, "district", false, "DISTRICT");
        public final static Property Language = new Property(12, Integer.class, "language", false, "LANGUAGE");
        public final static Property Gender = new Property(13, Integer.class, "gender", false, "GENDER");
        public final static Property Religion = new Property(14, Integer.class, "religion", false, "RELIGION");
    };


    /**
     * Builds the DAO without a session; both constructors only hand their arguments to
     * AbstractDao.
     */
    public SchoolDBDataDao(DaoConfig config) {
        super(config);
    }
    
    public SchoolDBDataDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the SQL reads CREATE TABLE IF NOT EXISTS, so calling it when the
        // table already exists does nothing instead of raising an SQL error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // _id is INTEGER PRIMARY KEY, which SQLite makes the row id, so an insert that leaves it
        // unbound is given a new id, which updateKeyAfterInsert copies back. Every other column
        // accepts NULL. The Integer fields use INTEGER columns like the Long ones. Any change in
        // column order must be made in Properties, bindValues and both readEntity methods as well.
        db.execSQL("CREATE TABLE " + constraint + "\"SCHOOL_DBDATA\" (" + //
                "\"_id\" INTEGER PRIMARY KEY," + // 0: id
                "\"CHINESE_NAME\" TEXT," + // 1: chinese_name
                "\"SHORT_NAME\" TEXT," + // 2: short_name
                "\"ENGLISH_NAME\" TEXT," + // 3: english_name
                "\"CREATE_TIME\" INTEGER," + // 4: create_time
                "\"UPDATE_TIME\" INTEGER," + // 5: update_time
                "\"LEVEL\" INTEGER," + // 6: level
                "\"WEBSITE\" TEXT," + // 7: website
                "\"ADDRESS\" TEXT," + // 8: address
                "\"DETAILS\" TEXT," + // 9: details
                "\"MODE\" INTEGER," + // 10: mode
                "\"DISTRICT\" INTEGER," + // 11: district
                "\"LANGUAGE\" INTEGER," + // 12: language
                "\"GENDER\" INTEGER," + // 13: gender
                "\"RELIGION\" INTEGER);"); // 14: religion
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // IF EXISTS is added only when ifExists is true; without it, dropping a table that is not
        // there makes execSQL fail.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"SCHOOL_DBDATA\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, SchoolDBData entity) {
        // Resets every parameter to NULL before binding. Null fields below are skipped rather than
        // bound, so on a reused statement a value left from the previous entity would otherwise be
        // stored in place of NULL.
        stmt.clearBindings();
 
        // Parameters count from one, so id at ordinal 0 is parameter 1; leaving it unbound when id
        // is null lets SQLite choose the row id on insert.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        // Text fields use bindString; chinese_name, at ordinal 1, is parameter 2.
        String chinese_name = entity.getChinese_name();
        if (chinese_name != null) {
            stmt.bindString(2, chinese_name);
        }
 
        String short_name = entity.getShort_name();
        if (short_name != null) {
            stmt.bindString(3, short_name);
        }
 
        String english_name = entity.getEnglish_name();
        if (english_name != null) {
            stmt.bindString(4, english_name);
        }
 
        Long create_time = entity.getCreate_time();
        if (create_time != null) {
            stmt.bindLong(5, create_time);
        }
 
        Long update_time = entity.getUpdate_time();
        if (update_time != null) {
            stmt.bindLong(6, update_time);
        }
 
        Integer level = entity.getLevel();
        if (level != null) {
            // bindLong takes a long, so the Integer is widened without loss; level, at ordinal 6,
            // is parameter 7.
            stmt.bindLong(7, level);
        }
 
        String website = entity.getWebsite();
        if (website != null) {
            stmt.bindString(8, website);
        }
 
        String address = entity.getAddress();
        if (address != null) {
            stmt.bindString(9, address);
        }
 
        String details = entity.getDetails();
        if (details != null) {
            stmt.bindString(10, details);
        }
 
        Integer mode = entity.getMode();
        if (mode != null) {
            stmt.bindLong(11, mode);
        }
 
        Integer district = entity.getDistrict();
        if (district != null) {
            stmt.bindLong(12, district);
        }
 
        Integer language = entity.getLanguage();
        if (language != null) {
            stmt.bindLong(13, language);
        }
 
        Integer gender = entity.getGender();
        if (gender != null) {
            stmt.bindLong(14, gender);
        }
 
        Integer religion = entity.getReligion();
        if (religion != null) {
            // religion, at ordinal 14, is parameter 15, the last of the fifteen placeholders.
            stmt.bindLong(15, religion);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key sits in the first of the entity's columns, at offset itself; testing isNull
        // first keeps a NULL key apart from a stored 0 and returns null for it.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public SchoolDBData readEntity(Cursor cursor, int offset) {
        // offset marks where this entity's columns begin in the row, so with offset 2 english_name
        // is read from column 5. Integer fields use getInt and Long fields use getLong, and all
        // fifteen values go to the constructor by position in column order.
        SchoolDBData entity = new SchoolDBData( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // chinese_name
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // short_name
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // english_name
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4), // create_time
            cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5), // update_time
            cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6), // level
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // website
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // address
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // details
            cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10), // mode
            cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11), // district
            cursor.isNull(offset + 12) ? null : cursor.getInt(offset + 12), // language
            cursor.isNull(offset + 13) ? null : cursor.getInt(offset + 13), // gender
            cursor.isNull(offset + 14) ? null : cursor.getInt(offset + 14) // religion
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, SchoolDBData entity, int offset) {
        // Rewrites every field of the given instance from the current row, setting null where a
        // column is NULL, so no earlier value is left behind.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setChinese_name(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setShort_name(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setEnglish_name(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setCreate_time(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
        entity.setUpdate_time(cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5));
        entity.setLevel(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        entity.setWebsite(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setAddress(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setDetails(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setMode(cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10));
        entity.setDistrict(cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11));
        entity.setLanguage(cursor.isNull(offset + 12) ? null : cursor.getInt(offset + 12));
        entity.setGender(cursor.isNull(offset + 13) ? null : cursor.getInt(offset + 13));
        entity.setReligion(cursor.isNull(offset + 14) ? null : cursor.getInt(offset + 14));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(SchoolDBData entity, long rowId) {
        // rowId is the id SQLite assigned to the new row; inserting with a null id into a table
        // whose largest id is 9 normally gives 10, which becomes the entity's id and the returned
        // key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(SchoolDBData entity) {
        // Gives null both for a null entity and for one that has not been inserted yet.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returns true because SchoolDBData is mutable: updateKeyAfterInsert and the in-place
        // readEntity both change existing instances.
        return true;
    }
    
}
