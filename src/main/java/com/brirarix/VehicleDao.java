/*
 * Converts between Vehicle objects and rows of a nine-column SQLite table for greenDAO's
 * AbstractDao. createTable and dropTable issue the table's SQL. bindValues writes an entity's
 * fields into a statement in column order, and readEntity rebuilds a Vehicle from a cursor,
 * starting at a given column offset. The Properties ordinals, the column order in createTable, the
 * bind indexes and the cursor offsets must all agree, so adding or moving a column means changing
 * all four together.
 */
package com.brirarix;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * Maps Vehicle objects to the VEHICLE table, keyed by the downloaded vehicle id.
 */
public class VehicleDao extends AbstractDao<Vehicle, Long> {

    public static final String TABLENAME = "VEHICLE";

    /**
     * Properties of entity Vehicle. Each ordinal is the column's position; the bind index is the
     * ordinal plus one.
     */
    public static class Properties {
        /**
         * The boolean marks _id as the primary key; the last argument is the column name used in
         * SQL, here the same as the property name.
         */
        public final static Property _id = new Property(0, Long.class, "_id", true, "_id");
        public final static Property Type = new Property(1, String.class, "type", false, "TYPE");
        public final static Property Year = new Property(2, int.class, "year", false, "YEAR");
        public final static Property Make = new Property(3, String.class, "make", false, "MAKE");
        public final static Property Model = new Property(4, String.class, "model", false, "MODEL");
        public final static Property Submodel = new Property(5, String.class, "submodel", false, "SUBMODEL");
        public final static Property Title = new Property(6, String.class, "title", false, "TITLE");
        public final static Property Keywords = new Property(7, String.class, "keywords", false, "KEYWORDS");
        public final static Property Types = new Property(8, String.class, "types", false, "TYPES");
    }

    public VehicleDao(DaoConfig config) {
        super(config);
    }

    public VehicleDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With true, schema setup can run again on a database that already has the table; with
        // false, a second call fails because the table exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // An INTEGER PRIMARY KEY column is SQLite's rowid alias, so an insert that leaves _id NULL
        // gets a newly assigned row id.
        db.execSQL("CREATE TABLE " + constraint + "\"VEHICLE\" (" +
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: _id
                "\"TYPE\" TEXT," + // 1: type
                "\"YEAR\" INTEGER NOT NULL ," + // 2: year
                "\"MAKE\" TEXT," + // 3: make
                "\"MODEL\" TEXT," + // 4: model
                "\"SUBMODEL\" TEXT," + // 5: submodel
                "\"TITLE\" TEXT," + // 6: title
                "\"KEYWORDS\" TEXT," + // 7: keywords
                "\"TYPES\" TEXT);"); // 8: types
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"VEHICLE\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Vehicle entity) {
        // Resets every parameter to NULL; without it, a statement reused for the next entity would
        // keep the previous entity's value in any slot this entity leaves null.
        stmt.clearBindings();
        Long _id = entity.get_id();
        if (_id != null) {
            // Bind indexes are one-based: ordinal 0 goes to parameter 1, and ordinal 8 (types)
            // goes to parameter 9.
            stmt.bindLong(1, _id);
        }
        String type = entity.getType();
        if (type != null) {
            stmt.bindString(2, type);
        }
        // Bound without a null check because year is a primitive, which matches the NOT NULL
        // column.
        stmt.bindLong(3, entity.getYear());
        String make = entity.getMake();
        if (make != null) {
            stmt.bindString(4, make);
        }
        String model = entity.getModel();
        if (model != null) {
            stmt.bindString(5, model);
        }
        String submodel = entity.getSubmodel();
        if (submodel != null) {
            stmt.bindString(6, submodel);
        }
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(7, title);
        }
        String keywords = entity.getKeywords();
        if (keywords != null) {
            stmt.bindString(8, keywords);
        }
        String types = entity.getTypes();
        if (types != null) {
            stmt.bindString(9, types);
        }
    }

    /**
     * Same bindings as the DatabaseStatement overload. Keep the two in step.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, Vehicle entity) {
        stmt.clearBindings();
        Long _id = entity.get_id();
        if (_id != null) {
            stmt.bindLong(1, _id);
        }
        String type = entity.getType();
        if (type != null) {
            stmt.bindString(2, type);
        }
        stmt.bindLong(3, entity.getYear());
        String make = entity.getMake();
        if (make != null) {
            stmt.bindString(4, make);
        }
        String model = entity.getModel();
        if (model != null) {
            stmt.bindString(5, model);
        }
        String submodel = entity.getSubmodel();
        if (submodel != null) {
            stmt.bindString(6, submodel);
        }
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(7, title);
        }
        String keywords = entity.getKeywords();
        if (keywords != null) {
            stmt.bindString(8, keywords);
        }
        String types = entity.getTypes();
        if (types != null) {
            stmt.bindString(9, types);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor; with offset 9, the key comes
        // from column 9 and types from column 17.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public Vehicle readEntity(Cursor cursor, int offset) {
        // The isNull checks turn NULL columns into null fields. year is read with getInt directly
        // because its column cannot be NULL.
        return new Vehicle(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // _id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // type
            cursor.getInt(offset + 2), // year
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // make
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // model
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // submodel
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // title
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // keywords
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8) // types
        );
    }

    /**
     * Vehicles are only loaded, never refreshed in place, so Vehicle has no setters.
     */
    @Override
    public void readEntity(Cursor cursor, Vehicle entity, int offset) {
        throw new UnsupportedOperationException("Vehicle is read only through readEntity(cursor, offset)");
    }

    @Override
    protected final Long updateKeyAfterInsert(Vehicle entity, long rowId) {
        // Returns the SQLite row id as the key; because _id is the rowid alias, the two are equal.
        // Vehicle has no setter, so the entity object keeps the _id it was built with.
        return rowId;
    }

    @Override
    public Long getKey(Vehicle entity) {
        // A null entity yields a null key instead of an exception.
        if(entity != null) {
            return entity.get_id();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Vehicle entity) {
        // True only when the entity was built with an id, such as one from the download or one
        // read back from a row.
        return entity.get_id() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
