/*
 * Builds one UserDao and one AppDataKeyDao for a database and registers them by entity class. Each
 * DAO gets its own clone of the master's config with the requested identity scope.
 */
package co.midalor.sdk.internal.dao;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * The DAOs of one database.
 */
public class DaoSession extends AbstractDaoSession {
    private final UserDao userDao;
    private final AppDataKeyDao appDataKeyDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<?>, DaoConfig> configs) {
        super(db);
        userDao = new UserDao(config(configs, UserDao.class, type), this);
        appDataKeyDao = new AppDataKeyDao(config(configs, AppDataKeyDao.class, type), this);
        registerDao(User.class, userDao);
        registerDao(AppDataKey.class, appDataKeyDao);
    }

    private static DaoConfig config(Map<Class<?>, DaoConfig> configs, Class<?> daoClass, IdentityScopeType type) {
        // Cloned so the identity scope set next belongs to this session only. A DAO class absent
        // from the map makes get return null and this line throw NullPointerException.
        DaoConfig config = configs.get(daoClass).clone();
        config.initIdentityScope(type);
        return config;
    }

    public UserDao getUserDao() {
        return userDao;
    }

    public AppDataKeyDao getAppDataKeyDao() {
        return appDataKeyDao;
    }
}
