/*
 * Implements greenDAO's binding, reading and key handling once for the entities here. Each
 * subclass only lists its values as an Object array in property order and rebuilds itself from
 * one. Writes bind by the runtime class of each value, while reads convert by the declared
 * Property type. So Boolean columns hold 0 or 1, and Date columns hold epoch milliseconds.
 */
package co.midalor.sdk.internal.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Date;

/**
 * Shared greenDAO plumbing for the entities here: a Long "_id" key at ordinal 0, and columns
 * read and bound by the type of their Property (String, Long, Boolean, Date).
 */
abstract class RaveDao<T> extends AbstractDao<T, Long> {

    RaveDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** The entity's values in property order, id first. */
    protected abstract Object[] toRow(T entity);

    protected abstract void fromRow(T entity, Object[] row);

    protected abstract T newEntity();

    static void createTable(SQLiteDatabase db, String table, Property[] properties) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS '" + table + "' ('_id' INTEGER PRIMARY KEY");
        for (int i = 1; i < properties.length; i++) {
            // Starts at 1 because column 0 is the fixed '_id' key; String properties become TEXT
            // and every other type becomes INTEGER.
            sql.append(", '").append(properties[i].columnName).append(properties[i].type == String.class ? "' TEXT" : "' INTEGER");
        }
        db.execSQL(sql.append(");").toString());
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, T entity) {
        // Cleared first because a null value binds nothing, which leaves that parameter NULL
        // instead of a previous row's value.
        stmt.clearBindings();
        Object[] row = toRow(entity);
        for (int i = 0; i < row.length; i++) {
            Object value = row[i];
            if (value instanceof String) {
                stmt.bindString(i + 1, (String) value);
            } else if (value instanceof Long) {
                stmt.bindLong(i + 1, (Long) value);
            } else if (value instanceof Boolean) {
                // For example, true binds 1 and false binds 0; a Date below binds getTime(), its
                // milliseconds since the epoch.
                stmt.bindLong(i + 1, (Boolean) value ? 1L : 0L);
            } else if (value instanceof Date) {
                stmt.bindLong(i + 1, ((Date) value).getTime());
            }
        }
    }

    @Override
    protected void readEntity(Cursor cursor, T entity, int offset) {
        Property[] properties = getProperties();
        Object[] row = new Object[properties.length];
        for (int i = 0; i < properties.length; i++) {
            int column = offset + i;
            Class<?> type = properties[i].type;
            if (cursor.isNull(column)) {
                // Leaves the slot null, so a NULL column becomes a null field rather than 0 or
                // false.
                continue;
            }
            if (type == String.class) {
                row[i] = cursor.getString(column);
            } else if (type == Boolean.class) {
                // Any non-zero value reads as true.
                row[i] = cursor.getShort(column) != 0;
            } else if (type == Date.class) {
                row[i] = new Date(cursor.getLong(column));
            } else {
                // Long and any other declared type are read as a long.
                row[i] = cursor.getLong(column);
            }
        }
        fromRow(entity, row);
    }

    @Override
    protected T readEntity(Cursor cursor, int offset) {
        T entity = newEntity();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    protected Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    @Override
    protected Long getKey(T entity) {
        // Builds the whole row just to take slot 0, the id.
        return entity == null ? null : (Long) toRow(entity)[0];
    }

    @Override
    protected Long updateKeyAfterInsert(T entity, long rowId) {
        Object[] row = toRow(entity);
        // The new row id replaces slot 0 and fromRow writes every field back, which sets the
        // entity's id after insert.
        row[0] = rowId;
        fromRow(entity, row);
        return rowId;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
