/*
 * Registers the user and app data key DAOs with greenDAO and creates and drops their tables. It
 * also opens sessions built on copies of its registered configs.
 */
package co.midalor.sdk.internal.dao;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.HashMap;

public class DaoMaster extends AbstractDaoMaster {
    public static final int SCHEMA_VERSION = 1;

    public static void createAllTables(SQLiteDatabase db) {
        // Column lists come from each DAO's Properties through a fresh DaoConfig; IF NOT EXISTS
        // leaves existing tables untouched on a second call.
        RaveDao.createTable(db, UserDao.TABLENAME, new DaoConfig(db, UserDao.class).properties);
        RaveDao.createTable(db, AppDataKeyDao.TABLENAME, new DaoConfig(db, AppDataKeyDao.class).properties);
    }

    public static void dropAllTables(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS '" + UserDao.TABLENAME + "'");
        db.execSQL("DROP TABLE IF EXISTS '" + AppDataKeyDao.TABLENAME + "'");
    }

    public DaoMaster(SQLiteDatabase db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(UserDao.class);
        registerDaoClass(AppDataKeyDao.class);
    }

    /**
     * One stored row is one object in the session (identity scope), so a change made through it is
     * seen by every reader of that row.
     */
    @Override
    public DaoSession newSession() {
        return newSession(IdentityScopeType.Session);
    }

    @Override
    public DaoSession newSession(IdentityScopeType type) {
        // The session gets a copy of the config map, and DaoSession clones each config before
        // scoping it, so the master's configs stay unscoped.
        return new DaoSession(db, type, new HashMap<Class<?>, DaoConfig>(daoConfigMap));
    }
}
