/*
 * Maps MPN objects to the MPN SQLite table for greenDAO. Properties gives each column's ordinal,
 * field name and column name; the ordinal is the cursor column offset, and plus one it is the bind
 * position in bindValues. createTable and dropTable manage the schema, and bindValues copies an
 * entity into a statement. readEntity and readKey build or refresh entities from cursor rows, and
 * updateKeyAfterInsert writes the new row id back. The two bindValues overloads must stay in step
 * with each other and with createTable's column list.
 */
package com.brirarix;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class MPNDao extends AbstractDao<MPN, Long> {

    public static final String TABLENAME = "MPN";

    /**
     * Properties of entity MPN.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals must match the column order in createTable and the offsets in the read methods,
         * so reordering one means reordering all of them.
         */
        public final static Property _id = new Property(0, Long.class, "_id", true, "_id");
        public final static Property Part = new Property(1, String.class, "part", false, "PART");
        public final static Property Make = new Property(2, String.class, "make", false, "MAKE");
        public final static Property Model = new Property(3, String.class, "model", false, "MODEL");
        public final static Property Year = new Property(4, int.class, "year", false, "YEAR");
        public final static Property Submodel = new Property(5, String.class, "submodel", false, "SUBMODEL");
        public final static Property History = new Property(6, String.class, "history", false, "HISTORY");
        public final static Property Variations = new Property(7, String.class, "variations", false, "VARIATIONS");
        public final static Property Image = new Property(8, String.class, "image", false, "IMAGE");
        public final static Property Specifics = new Property(9, String.class, "specifics", false, "SPECIFICS");
        public final static Property Assembly = new Property(10, boolean.class, "assembly", false, "ASSEMBLY");
    }


    /**
     * Constructor without a session; the second form passes one on to the base class.
     */
    public MPNDao(DaoConfig config) {
        super(config);
    }
    
    public MPNDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // The same prefix guards the table and both indexes, so passing true on an existing schema
        // does nothing, while false makes SQLite reject an existing table or index.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // _id is INTEGER PRIMARY KEY, so SQLite uses it as the row id and assigns one when it is
        // bound as NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"MPN\" (" +
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: _id
                "\"PART\" TEXT NOT NULL ," + // 1: part
                "\"MAKE\" TEXT NOT NULL ," + // 2: make
                "\"MODEL\" TEXT NOT NULL ," + // 3: model
                "\"YEAR\" INTEGER NOT NULL ," + // 4: year
                "\"SUBMODEL\" TEXT," + // 5: submodel
                "\"HISTORY\" TEXT," + // 6: history
                "\"VARIATIONS\" TEXT," + // 7: variations
                "\"IMAGE\" TEXT," + // 8: image
                "\"SPECIFICS\" TEXT," + // 9: specifics
                "\"ASSEMBLY\" INTEGER NOT NULL );"); // 10: assembly
        // Add Indexes
        db.execSQL("CREATE INDEX " + constraint + "IDX_MPN_SPECIFICS" +
                " ON MPN" +
                " (\"SPECIFICS\" ASC);");
        // A composite index in this column order covers queries filtering on PART alone, on PART
        // and MAKE, and so on through YEAR.
        db.execSQL("CREATE INDEX " + constraint + "IDX_MPN_PART_MAKE_MODEL_YEAR" +
                " ON MPN" +
                " (\"PART\" ASC,\"MAKE\" ASC,\"MODEL\" ASC,\"YEAR\" ASC);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, dropping a missing table makes SQLite report an error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"MPN\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, MPN entity) {
        // Clearing first matters because positions for null fields are left unbound. A null
        // optional field then goes in as NULL rather than as a value left from the previous
        // entity.
        stmt.clearBindings();
 
        Long _id = entity.get_id();
        // A null id leaves position 1 NULL, so an insert gets a new row id.
        if (_id != null) {
            stmt.bindLong(1, _id);
        }
        // Positions are the ordinal plus one; for example, part has ordinal 1 and binds at 2.
        stmt.bindString(2, entity.getPart());
        stmt.bindString(3, entity.getMake());
        stmt.bindString(4, entity.getModel());
        stmt.bindLong(5, entity.getYear());
 
        String submodel = entity.getSubmodel();
        if (submodel != null) {
            stmt.bindString(6, submodel);
        }
 
        String history = entity.getHistory();
        if (history != null) {
            stmt.bindString(7, history);
        }
 
        String variations = entity.getVariations();
        if (variations != null) {
            stmt.bindString(8, variations);
        }
 
        String image = entity.getImage();
        if (image != null) {
            stmt.bindString(9, image);
        }
 
        String specifics = entity.getSpecifics();
        if (specifics != null) {
            stmt.bindString(10, specifics);
        }
        // assembly is written as 1 for true and 0 for false.
        stmt.bindLong(11, entity.getAssembly() ? 1L: 0L);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, MPN entity) {
        // The same bindings for a raw SQLiteStatement; a change to one overload must be made in
        // the other.
        stmt.clearBindings();
 
        Long _id = entity.get_id();
        if (_id != null) {
            stmt.bindLong(1, _id);
        }
        stmt.bindString(2, entity.getPart());
        stmt.bindString(3, entity.getMake());
        stmt.bindString(4, entity.getModel());
        stmt.bindLong(5, entity.getYear());
 
        String submodel = entity.getSubmodel();
        if (submodel != null) {
            stmt.bindString(6, submodel);
        }
 
        String history = entity.getHistory();
        if (history != null) {
            stmt.bindString(7, history);
        }
 
        String variations = entity.getVariations();
        if (variations != null) {
            stmt.bindString(8, variations);
        }
 
        String image = entity.getImage();
        if (image != null) {
            stmt.bindString(9, image);
        }
 
        String specifics = entity.getSpecifics();
        if (specifics != null) {
            stmt.bindString(10, specifics);
        }
        stmt.bindLong(11, entity.getAssembly() ? 1L: 0L);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's first column sits in the cursor row, and each column is
        // read at offset plus its ordinal.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public MPN readEntity(Cursor cursor, int offset) {
        // Example with offset 3: _id comes from column 3, year from 7 and assembly from 13.
        // Optional columns are checked for NULL, while part, make and model are read directly
        // because their columns are NOT NULL.
        MPN entity = new MPN(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // _id
            cursor.getString(offset + 1), // part
            cursor.getString(offset + 2), // make
            cursor.getString(offset + 3), // model
            cursor.getInt(offset + 4), // year
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // submodel
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // history
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // variations
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // image
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // specifics
            cursor.getShort(offset + 10) != 0 // assembly
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, MPN entity, int offset) {
        // Refills an existing instance field by field from the same columns as the constructor
        // form.
        entity.set_id(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setPart(cursor.getString(offset + 1));
        entity.setMake(cursor.getString(offset + 2));
        entity.setModel(cursor.getString(offset + 3));
        entity.setYear(cursor.getInt(offset + 4));
        entity.setSubmodel(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setHistory(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setVariations(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setImage(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setSpecifics(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        // Any non-zero stored value reads as true.
        entity.setAssembly(cursor.getShort(offset + 10) != 0);
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(MPN entity, long rowId) {
        // Copies SQLite's row id into the entity, so later updates and deletes of it find the row.
        entity.set_id(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(MPN entity) {
        // Safe for a null entity, unlike hasKey, which needs a non-null one.
        if(entity != null) {
            return entity.get_id();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    public boolean hasKey(MPN entity) {
        return entity.get_id() != null;
    }

    /** @inheritdoc */
    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true allows rows to be updated through this DAO.
        return true;
    }
    
}
