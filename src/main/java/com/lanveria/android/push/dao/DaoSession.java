/*
 * Binds the two push DAOs to one database and one identity scope. The constructor clones each
 * DAO's config from DaoMaster's map, creates a cache of the requested type on the clone and builds
 * the DAO on it. Each session therefore has caches separate from other sessions. clear empties
 * those caches without touching the database.
 */
package com.lanveria.android.push.dao;

import android.database.sqlite.SQLiteDatabase;

import java.util.Map;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * Session of the push DAOs (greenDAO 2.1.0 form): hands out AppInfoDao and ClientIdDao.
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig appInfoDaoConfig;
    private final DaoConfig clientIdDaoConfig;

    private final AppInfoDao appInfoDao;
    private final ClientIdDao clientIdDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning keeps this session's identity scope off the shared config, so two sessions never
        // share cached entities.
        appInfoDaoConfig = daoConfigMap.get(AppInfoDao.class).clone();
        appInfoDaoConfig.initIdentityScope(type);

        clientIdDaoConfig = daoConfigMap.get(ClientIdDao.class).clone();
        clientIdDaoConfig.initIdentityScope(type);

        appInfoDao = new AppInfoDao(appInfoDaoConfig, this);
        clientIdDao = new ClientIdDao(clientIdDaoConfig, this);

        // Maps each entity class to its DAO, so the session's generic insert, load and delete
        // calls find the right table.
        registerDao(AppInfo.class, appInfoDao);
        registerDao(ClientId.class, clientIdDao);
    }

    public void clear() {
        // Only the caches are emptied. Entities already handed out stay valid but are no longer
        // the ones later loads return.
        appInfoDaoConfig.getIdentityScope().clear();
        clientIdDaoConfig.getIdentityScope().clear();
    }

    public AppInfoDao getAppInfoDao() {
        return appInfoDao;
    }

    public ClientIdDao getClientIdDao() {
        return clientIdDao;
    }

}
