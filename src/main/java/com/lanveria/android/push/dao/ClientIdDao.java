/*
 * Maps ClientId objects to the two-column CLIENT_ID table, following the same greenDAO pattern as
 * AppInfoDao. createTable and dropTable manage the schema for DaoMaster. bindValues fills insert
 * and update statements, and the readEntity overloads and readKey rebuild objects from cursor
 * rows. Column 0 is _id and column 1 is CLIENT_ID in the Properties ordinals, the SQL, the
 * bindings and the cursor offsets alike.
 */
package com.lanveria.android.push.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "CLIENT_ID" (greenDAO 2.1.0 form).
 */
public class ClientIdDao extends AbstractDao<ClientId, Long> {

    public static final String TABLENAME = "CLIENT_ID";

    /**
     * Properties of entity ClientId.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * This constant shares its name with the entity class ClientId. Inside this class, code
         * must therefore reach the entity type by its full name if it needs it.
         */
        public final static Property ClientId = new Property(1, String.class, "clientId", false, "CLIENT_ID");
    };


    public ClientIdDao(DaoConfig config) {
        super(config);
    }

    public ClientIdDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Nothing in the table limits it to one row. How many client ids it holds depends only on
        // how callers insert.
        db.execSQL("CREATE TABLE " + constraint + "\"CLIENT_ID\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"CLIENT_ID\" TEXT);"); // 1: clientId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CLIENT_ID\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, ClientId entity) {
        // The statement is reused across entities. Clearing it first makes a null clientId insert
        // as NULL instead of the previous value.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // A null id is left unbound, so SQLite assigns the next rowid to the INTEGER PRIMARY
            // KEY.
            stmt.bindLong(1, id);
        }

        String clientId = entity.getClientId();
        if (clientId != null) {
            stmt.bindString(2, clientId);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The offset is the index of _id in the cursor. It is 0 for a plain query on this table.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public ClientId readEntity(Cursor cursor, int offset) {
        // Columns offset+0 and offset+1 map to id and clientId, and a NULL column becomes a Java
        // null.
        ClientId entity = new ClientId( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1) // clientId
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, ClientId entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        // This overload fills an existing object in place, overwriting both fields, including
        // setting them to null.
        entity.setClientId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
     }

    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(ClientId entity, long rowId) {
        // Writes the row id SQLite assigned back into the entity, so a later update or delete can
        // find the row.
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(ClientId entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    protected boolean isEntityUpdateable() {
        // Returning true allows UPDATE statements on this table.
        return true;
    }

}
