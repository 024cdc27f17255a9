/*
 * Maps Part objects to rows of the PART table for greenDAO. It creates and drops the table and its
 * index on GROUP, writes an entity's 26 fields into a prepared statement, and rebuilds entities
 * from cursor rows. Each field has one ordinal that is used in four places: the Properties list,
 * the CREATE TABLE column list, the cursor position (offset + ordinal) and the statement bind
 * index (ordinal + 1). A column that is added or moved must change in all of them together.
 * Inserts leave _id unbound when it is null, and updateKeyAfterInsert then copies the row id
 * SQLite assigned back into the entity.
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
 * DAO for table "PART".
*/
public class PartDao extends AbstractDao<Part, Long> {

    /**
     * Name of the table. The SQL strings in createTable, dropTable and PartsFragment's queries
     * spell PART out literally, so a rename must touch them too.
     */
    public static final String TABLENAME = "PART";

    /**
     * Properties of entity Part.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each Property takes its ordinal, Java type, property name, primary-key flag and column
         * name. _id is the only one flagged as primary key, and its ordinal 0 is the cursor
         * position readKey reads.
         */
        public final static Property _id = new Property(0, Long.class, "_id", true, "_id");
        public final static Property Title = new Property(1, String.class, "title", false, "TITLE");
        /**
         * The GROUP column name is an SQL keyword, which is why every statement here and in
         * PartsFragment quotes it. PartsFragment reads its value as a comma-separated list.
         */
        public final static Property Group = new Property(2, String.class, "group", false, "GROUP");
        public final static Property Image = new Property(3, String.class, "image", false, "IMAGE");
        public final static Property Groups = new Property(4, String.class, "groups", false, "GROUPS");
        public final static Property ListingTitle = new Property(5, String.class, "listingTitle", false, "LISTING_TITLE");
        public final static Property Keywords = new Property(6, String.class, "keywords", false, "KEYWORDS");
        public final static Property Equation = new Property(7, String.class, "equation", false, "EQUATION");
        public final static Property Conditions = new Property(8, String.class, "conditions", false, "CONDITIONS");
        public final static Property Variations = new Property(9, String.class, "variations", false, "VARIATIONS");
        public final static Property Stock_location = new Property(10, String.class, "stock_location", false, "STOCK_LOCATION");
        /**
         * Category through Depth use primitive types, so they can never hold null, and their
         * columns are declared NOT NULL.
         */
        public final static Property Category = new Property(11, long.class, "category", false, "CATEGORY");
        public final static Property StoreCategory = new Property(12, long.class, "storeCategory", false, "STORE_CATEGORY");
        public final static Property Minpics = new Property(13, int.class, "minpics", false, "MINPICS");
        public final static Property Minprice = new Property(14, int.class, "minprice", false, "MINPRICE");
        public final static Property Maxprice = new Property(15, int.class, "maxprice", false, "MAXPRICE");
        /**
         * Boolean properties are stored as INTEGER 1 or 0. bindValues converts on write, and
         * readEntity treats any non-zero value as true.
         */
        public final static Property Builtin = new Property(16, boolean.class, "builtin", false, "BUILTIN");
        public final static Property Hidden = new Property(17, boolean.class, "hidden", false, "HIDDEN");
        public final static Property Weight_major = new Property(18, int.class, "weight_major", false, "WEIGHT_MAJOR");
        public final static Property Weight_minor = new Property(19, int.class, "weight_minor", false, "WEIGHT_MINOR");
        public final static Property Length = new Property(20, int.class, "length", false, "LENGTH");
        public final static Property Width = new Property(21, int.class, "width", false, "WIDTH");
        public final static Property Depth = new Property(22, int.class, "depth", false, "DEPTH");
        /**
         * Shipping is the one text column among the later ordinals, so bindValues skips it when
         * null while binding all of its neighbours.
         */
        public final static Property Shipping = new Property(23, String.class, "shipping", false, "SHIPPING");
        public final static Property DomesticFlat = new Property(24, boolean.class, "domesticFlat", false, "DOMESTIC_FLAT");
        public final static Property IntlFlat = new Property(25, boolean.class, "intlFlat", false, "INTL_FLAT");
    };


    public PartDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * Passes the owning DaoSession up to the base DAO along with the configuration.
     */
    public PartDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // ifNotExists adds IF NOT EXISTS to both the table and the index statement, so createTable
        // can run on a database that already has them. With false, a second call fails on the
        // existing table.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // The column list follows ordinals 0 to 25. Only TITLE and the primitive-backed columns
        // are NOT NULL, and _id as INTEGER PRIMARY KEY is SQLite's rowid. The trailing index on
        // GROUP serves the group filtering PartsFragment does.
        db.execSQL("CREATE TABLE " + constraint + "\"PART\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: _id
                "\"TITLE\" TEXT NOT NULL ," + // 1: title
                "\"GROUP\" TEXT," + // 2: group
                "\"IMAGE\" TEXT," + // 3: image
                "\"GROUPS\" TEXT," + // 4: groups
                "\"LISTING_TITLE\" TEXT," + // 5: listingTitle
                "\"KEYWORDS\" TEXT," + // 6: keywords
                "\"EQUATION\" TEXT," + // 7: equation
                "\"CONDITIONS\" TEXT," + // 8: conditions
                "\"VARIATIONS\" TEXT," + // 9: variations
                "\"STOCK_LOCATION\" TEXT," + // 10: stock_location
                "\"CATEGORY\" INTEGER NOT NULL ," + // 11: category
                "\"STORE_CATEGORY\" INTEGER NOT NULL ," + // 12: storeCategory
                "\"MINPICS\" INTEGER NOT NULL ," + // 13: minpics
                "\"MINPRICE\" INTEGER NOT NULL ," + // 14: minprice
                "\"MAXPRICE\" INTEGER NOT NULL ," + // 15: maxprice
                "\"BUILTIN\" INTEGER NOT NULL ," + // 16: builtin
                "\"HIDDEN\" INTEGER NOT NULL ," + // 17: hidden
                "\"WEIGHT_MAJOR\" INTEGER NOT NULL ," + // 18: weight_major
                "\"WEIGHT_MINOR\" INTEGER NOT NULL ," + // 19: weight_minor
                "\"LENGTH\" INTEGER NOT NULL ," + // 20: length
                "\"WIDTH\" INTEGER NOT NULL ," + // 21: width
                "\"DEPTH\" INTEGER NOT NULL ," + // 22: depth
                "\"SHIPPING\" TEXT," + // 23: shipping
                "\"DOMESTIC_FLAT\" INTEGER NOT NULL ," + // 24: domesticFlat
                "\"INTL_FLAT\" INTEGER NOT NULL );"); // 25: intlFlat
        // Add Indexes
        db.execSQL("CREATE INDEX " + constraint + "IDX_PART_GROUP ON PART" +
                " (\"GROUP\" ASC);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // ifExists adds IF EXISTS, so dropping a missing table is not an error. SQLite drops the
        // GROUP index together with its table.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"PART\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(DatabaseStatement stmt, Part entity) {
        // The statement is reused across entities, and null fields are skipped rather than bound.
        // Clearing first is what makes a skipped slot read as NULL instead of keeping the previous
        // entity's value.
        stmt.clearBindings();
 
        // The bind index is the property ordinal plus one, because SQL parameters count from 1. A
        // null _id leaves slot 1 as NULL, so an insert lets SQLite choose the row id.
        Long _id = entity.get_id();
        if (_id != null) {
            stmt.bindLong(1, _id);
        }
        // Title is bound with no null check, matching its NOT NULL column, so every Part written
        // must carry a title.
        stmt.bindString(2, entity.getTitle());
 
        String group = entity.getGroup();
        if (group != null) {
            stmt.bindString(3, group);
        }
 
        String image = entity.getImage();
        if (image != null) {
            stmt.bindString(4, image);
        }
 
        String groups = entity.getGroups();
        if (groups != null) {
            stmt.bindString(5, groups);
        }
 
        String listingTitle = entity.getListingTitle();
        if (listingTitle != null) {
            stmt.bindString(6, listingTitle);
        }
 
        String keywords = entity.getKeywords();
        if (keywords != null) {
            stmt.bindString(7, keywords);
        }
 
        String equation = entity.getEquation();
        if (equation != null) {
            stmt.bindString(8, equation);
        }
 
        String conditions = entity.getConditions();
        if (conditions != null) {
            stmt.bindString(9, conditions);
        }
 
        String variations = entity.getVariations();
        if (variations != null) {
            stmt.bindString(10, variations);
        }
 
        String stock_location = entity.getStock_location();
        if (stock_location != null) {
            stmt.bindString(11, stock_location);
        }
        // Primitive fields are bound unconditionally. For example, category has ordinal 11 and
        // goes to slot 12.
        stmt.bindLong(12, entity.getCategory());
        stmt.bindLong(13, entity.getStoreCategory());
        stmt.bindLong(14, entity.getMinpics());
        stmt.bindLong(15, entity.getMinprice());
        stmt.bindLong(16, entity.getMaxprice());
        // Booleans become 1L or 0L to fit their INTEGER columns.
        stmt.bindLong(17, entity.getBuiltin() ? 1L: 0L);
        stmt.bindLong(18, entity.getHidden() ? 1L: 0L);
        stmt.bindLong(19, entity.getWeight_major());
        stmt.bindLong(20, entity.getWeight_minor());
        stmt.bindLong(21, entity.getLength());
        stmt.bindLong(22, entity.getWidth());
        stmt.bindLong(23, entity.getDepth());
 
        String shipping = entity.getShipping();
        if (shipping != null) {
            stmt.bindString(24, shipping);
        }
        stmt.bindLong(25, entity.getDomesticFlat() ? 1L: 0L);
        stmt.bindLong(26, entity.getIntlFlat() ? 1L: 0L);
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(SQLiteStatement stmt, Part entity) {
        // Same slot sequence for Android's own SQLiteStatement. Both overloads must list the same
        // slots in the same order, or the two write paths produce different rows.
        stmt.clearBindings();
 
        Long _id = entity.get_id();
        if (_id != null) {
            stmt.bindLong(1, _id);
        }
        stmt.bindString(2, entity.getTitle());
 
        String group = entity.getGroup();
        if (group != null) {
            stmt.bindString(3, group);
        }
 
        String image = entity.getImage();
        if (image != null) {
            stmt.bindString(4, image);
        }
 
        String groups = entity.getGroups();
        if (groups != null) {
            stmt.bindString(5, groups);
        }
 
        String listingTitle = entity.getListingTitle();
        if (listingTitle != null) {
            stmt.bindString(6, listingTitle);
        }
 
        String keywords = entity.getKeywords();
        if (keywords != null) {
            stmt.bindString(7, keywords);
        }
 
        String equation = entity.getEquation();
        if (equation != null) {
            stmt.bindString(8, equation);
        }
 
        String conditions = entity.getConditions();
        if (conditions != null) {
            stmt.bindString(9, conditions);
        }
 
        String variations = entity.getVariations();
        if (variations != null) {
            stmt.bindString(10, variations);
        }
 
        String stock_location = entity.getStock_location();
        if (stock_location != null) {
            stmt.bindString(11, stock_location);
        }
        stmt.bindLong(12, entity.getCategory());
        stmt.bindLong(13, entity.getStoreCategory());
        stmt.bindLong(14, entity.getMinpics());
        stmt.bindLong(15, entity.getMinprice());
        stmt.bindLong(16, entity.getMaxprice());
        stmt.bindLong(17, entity.getBuiltin() ? 1L: 0L);
        stmt.bindLong(18, entity.getHidden() ? 1L: 0L);
        stmt.bindLong(19, entity.getWeight_major());
        stmt.bindLong(20, entity.getWeight_minor());
        stmt.bindLong(21, entity.getLength());
        stmt.bindLong(22, entity.getWidth());
        stmt.bindLong(23, entity.getDepth());
 
        String shipping = entity.getShipping();
        if (shipping != null) {
            stmt.bindString(24, shipping);
        }
        stmt.bindLong(25, entity.getDomesticFlat() ? 1L: 0L);
        stmt.bindLong(26, entity.getIntlFlat() ? 1L: 0L);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key sits at offset + 0, the _id ordinal. A NULL key comes back as null instead of
        // going through getLong.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Part readEntity(Cursor cursor, int offset) {
        // offset is where this entity's columns begin in the cursor row, so column offset + i
        // holds ordinal i; with offset 3, title is read from column 4. Nullable text columns are
        // checked with isNull first. Title and the primitive columns are read directly, since the
        // schema declares them NOT NULL.
        Part entity = new Part( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // _id
            cursor.getString(offset + 1), // title
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // group
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // image
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // groups
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // listingTitle
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // keywords
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // equation
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // conditions
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // variations
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // stock_location
            cursor.getLong(offset + 11), // category
            cursor.getLong(offset + 12), // storeCategory
            cursor.getInt(offset + 13), // minpics
            cursor.getInt(offset + 14), // minprice
            cursor.getInt(offset + 15), // maxprice
            cursor.getShort(offset + 16) != 0, // builtin
            cursor.getShort(offset + 17) != 0, // hidden
            cursor.getInt(offset + 18), // weight_major
            cursor.getInt(offset + 19), // weight_minor
            cursor.getInt(offset + 20), // length
            cursor.getInt(offset + 21), // width
            cursor.getInt(offset + 22), // depth
            cursor.isNull(offset + 23) ? null : cursor.getString(offset + 23), // shipping
            cursor.getShort(offset + 24) != 0, // domesticFlat
            cursor.getShort(offset + 25) != 0 // intlFlat
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Part entity, int offset) {
        // Refills an existing Part in place from the same column positions. Every field is
        // overwritten, including _id, so nothing from the entity's earlier state survives.
        entity.set_id(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTitle(cursor.getString(offset + 1));
        entity.setGroup(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setImage(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setGroups(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setListingTitle(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setKeywords(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setEquation(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setConditions(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setVariations(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setStock_location(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setCategory(cursor.getLong(offset + 11));
        entity.setStoreCategory(cursor.getLong(offset + 12));
        entity.setMinpics(cursor.getInt(offset + 13));
        entity.setMinprice(cursor.getInt(offset + 14));
        entity.setMaxprice(cursor.getInt(offset + 15));
        // Booleans are read as getShort(...) != 0, so a stored 2 or -1 also becomes true.
        entity.setBuiltin(cursor.getShort(offset + 16) != 0);
        entity.setHidden(cursor.getShort(offset + 17) != 0);
        entity.setWeight_major(cursor.getInt(offset + 18));
        entity.setWeight_minor(cursor.getInt(offset + 19));
        entity.setLength(cursor.getInt(offset + 20));
        entity.setWidth(cursor.getInt(offset + 21));
        entity.setDepth(cursor.getInt(offset + 22));
        entity.setShipping(cursor.isNull(offset + 23) ? null : cursor.getString(offset + 23));
        entity.setDomesticFlat(cursor.getShort(offset + 24) != 0);
        entity.setIntlFlat(cursor.getShort(offset + 25) != 0);
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(Part entity, long rowId) {
        // After an insert, the row id SQLite assigned is written into the entity, so later updates
        // or deletes of the same object find its row. Because _id is INTEGER PRIMARY KEY, the row
        // id and _id are the same value.
        entity.set_id(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Part entity) {
        // A null entity yields a null key instead of an exception.
        if(entity != null) {
            return entity.get_id();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    public boolean hasKey(Part entity) {
        // Unlike getKey, this dereferences entity directly, so it needs a non-null argument. A
        // Part that has not been inserted, whose _id is null, reports no key.
        return entity.get_id() != null;
    }

    /** @inheritdoc */
    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true lets the base DAO run updates on existing PART rows.
        return true;
    }
    
}
