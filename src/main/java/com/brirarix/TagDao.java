/*
 * Translates between Tag objects and TAG rows for greenDAO's AbstractDao, which calls these hooks.
 * Writes go through bindValues, which binds fields to statement slots in column order. Reads go
 * through readEntity, which takes columns at cursor offsets in that same order. The key methods
 * tie the Long _id to SQLite's row id. createTable and dropTable manage the schema, and Properties
 * names each column for query building.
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
 * Maps Tag objects to the TAG table, keyed by _id.
 */
public class TagDao extends AbstractDao<Tag, Long> {

    /**
     * The bare name. The SQL in createTable and dropTable writes it quoted.
     */
    public static final String TABLENAME = "TAG";

    /**
     * Properties of entity Tag. Each ordinal is the column's position; the bind index is the
     * ordinal plus one.
     */
    public static class Properties {
        /**
         * Only _id is flagged as the primary key, and its Long type lets it be null until the row
         * is inserted.
         */
        public final static Property _id = new Property(0, Long.class, "_id", true, "_id");
        public final static Property Type = new Property(1, int.class, "type", false, "TYPE");
        public final static Property Title = new Property(2, String.class, "title", false, "TITLE");
        public final static Property Group = new Property(3, String.class, "group", false, "GROUP");
        public final static Property Description = new Property(4, String.class, "description", false, "DESCRIPTION");
        public final static Property Condition = new Property(5, String.class, "condition", false, "CONDITION");
        public final static Property Order = new Property(6, int.class, "order", false, "ORDER");
        public final static Property Checked = new Property(7, boolean.class, "checked", false, "CHECKED");
    }

    public TagDao(DaoConfig config) {
        super(config);
    }

    public TagDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. GROUP and ORDER are SQL keywords, so names are quoted. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists the statement becomes CREATE TABLE IF NOT EXISTS "TAG" (...), so
        // calling it when the table already exists does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // This column order must match the Properties ordinals, the bind slots (ordinal plus one)
        // and the cursor offsets in readEntity. A single reordered column would shift every value
        // after it. _id INTEGER PRIMARY KEY stands for SQLite's rowid, so an insert with _id left
        // NULL gets a fresh id.
        db.execSQL("CREATE TABLE " + constraint + "\"TAG\" (" +
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: _id
                "\"TYPE\" INTEGER NOT NULL ," + // 1: type
                "\"TITLE\" TEXT," + // 2: title
                "\"GROUP\" TEXT," + // 3: group
                "\"DESCRIPTION\" TEXT," + // 4: description
                "\"CONDITION\" TEXT," + // 5: condition
                "\"ORDER\" INTEGER NOT NULL ," + // 6: order
                "\"CHECKED\" INTEGER NOT NULL );"); // 7: checked
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, dropping a table that is absent raises an error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"TAG\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Tag entity) {
        // Clearing first leaves every slot that is skipped below as NULL. A null _id then lets
        // SQLite assign one, and a null string stores NULL instead of the previous entity's value.
        stmt.clearBindings();
        Long _id = entity.get_id();
        if (_id != null) {
            stmt.bindLong(1, _id);
        }
        // Primitive fields can't be null, so they are always bound. Slot 2 is type, slot 7 is
        // order and slot 8 is checked.
        stmt.bindLong(2, entity.getType());
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(3, title);
        }
        String group = entity.getGroup();
        if (group != null) {
            stmt.bindString(4, group);
        }
        String description = entity.getDescription();
        if (description != null) {
            stmt.bindString(5, description);
        }
        String condition = entity.getCondition();
        if (condition != null) {
            stmt.bindString(6, condition);
        }
        stmt.bindLong(7, entity.getOrder());
        // SQLite has no boolean type, so checked goes in as 1 or 0.
        stmt.bindLong(8, entity.getChecked() ? 1L: 0L);
    }

    /**
     * Same bindings as the DatabaseStatement overload. Keep the two in step.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, Tag entity) {
        stmt.clearBindings();
        Long _id = entity.get_id();
        if (_id != null) {
            stmt.bindLong(1, _id);
        }
        stmt.bindLong(2, entity.getType());
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(3, title);
        }
        String group = entity.getGroup();
        if (group != null) {
            stmt.bindString(4, group);
        }
        String description = entity.getDescription();
        if (description != null) {
            stmt.bindString(5, description);
        }
        String condition = entity.getCondition();
        if (condition != null) {
            stmt.bindString(6, condition);
        }
        stmt.bindLong(7, entity.getOrder());
        stmt.bindLong(8, entity.getChecked() ? 1L: 0L);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor, 0 for a plain select of this
        // table. A NULL _id reads back as null.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public Tag readEntity(Cursor cursor, int offset) {
        // Arguments follow Tag's constructor order, which is the column order. Nullable text
        // columns turn NULL into null, and NOT NULL columns are read directly.
        return new Tag(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // _id
            cursor.getInt(offset + 1), // type
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // title
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // group
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // description
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // condition
            cursor.getInt(offset + 6), // order
            cursor.getShort(offset + 7) != 0 // checked
        );
    }

    @Override
    public void readEntity(Cursor cursor, Tag entity, int offset) {
        // Refills an existing Tag in place, column by column, instead of creating a new one.
        entity.set_id(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setType(cursor.getInt(offset + 1));
        entity.setTitle(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setGroup(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setDescription(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setCondition(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setOrder(cursor.getInt(offset + 6));
        // Any nonzero CHECKED value reads as true.
        entity.setChecked(cursor.getShort(offset + 7) != 0);
    }

    @Override
    protected final Long updateKeyAfterInsert(Tag entity, long rowId) {
        // The new row id is written back into the entity, so hasKey turns true and later updates
        // target that row.
        entity.set_id(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Tag entity) {
        // A null entity has no key and yields null.
        if(entity != null) {
            return entity.get_id();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Tag entity) {
        // entity must be non-null here. A null _id means the Tag has not been stored yet.
        return entity.get_id() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
