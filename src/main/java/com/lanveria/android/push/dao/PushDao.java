/*
 * Reads and writes the AppInfo and ClientId tables of a greenDAO database kept on external
 * storage. Each static method stands alone. It wraps the caller's context in SdCardContext and
 * asks it for the database file. When that file is null, the method does nothing and returns null
 * or an empty string where it returns a value. Otherwise it builds a DevOpenHelper, DaoMaster and
 * DaoSession, runs one query or write, clears the session, and closes the database and the helper
 * before returning, so no connection outlives the call.
 */
package com.lanveria.android.push.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.lanveria.android.push.utils.Logger;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.List;

/**
 * Dao操作类
 */
public class PushDao {
    /**
     * 查询AppInfo的表内容数组
     *
     * @param context 上下文
     * @return 返回查询到的结果，数据库文件不可用时返回null
     */
    public static List<AppInfo> loadAllAppInfo(Context context) {
        // Stays null when the database file is unavailable, and LanveriaPushKeepAliveReceiver
        // tests for that null; an available but empty table gives an empty list instead.
        List<AppInfo> result = null;
        SdCardContext sdCardContext = new SdCardContext(context);
        // A null path means no write permission, no mounted external storage, or a file that could
        // not be created. The helper below reaches the same file again through SdCardContext's
        // openOrCreateDatabase overrides.
        if (null != sdCardContext.getDatabasePath("lanveria_push.db")) {
            DaoMaster.DevOpenHelper helper = new DaoMaster
                    .DevOpenHelper(sdCardContext, "lanveria_push.db", null);
            SQLiteDatabase db = helper.getReadableDatabase();
            DaoMaster master = new DaoMaster(db);
            DaoSession session = master.newSession();
            AppInfoDao dao = session.getAppInfoDao();
            List<AppInfo> list = dao.loadAll();
            // Releases the session's cached entities; the list already holds its own objects, so
            // it stays usable after the database is closed below.
            session.clear();
            // Closing both the database and the helper ends the connection, so the next call opens
            // the file again from scratch.
            if (db.isOpen()) {
                db.close();
            }
            if (helper != null) {
                helper.close();
            }
            result = list;
        }
        Logger.info("loadAllAppInfo,list.size = " +
                (result == null ? 0 : result.size()));
        return result;
    }

    /**
     * 删除数据库中的应用信息
     *
     * @param context 上下文
     * @param appInfo 被删除的应用信息
     */
    public static void deleteAppInfo(Context context, AppInfo appInfo) {
        // appInfo must not be null, because toString is called on it before any check.
        Logger.info("deleteAppInfo 调用: appInfo = " + appInfo.toString());
        SdCardContext sdCardContext = new SdCardContext(context);
        if (null != sdCardContext.getDatabasePath("lanveria_push.db")) {
            DaoMaster.DevOpenHelper helper = new DaoMaster
                    .DevOpenHelper(sdCardContext, "lanveria_push.db", null);
            SQLiteDatabase db = helper.getWritableDatabase();
            DaoMaster master = new DaoMaster(db);
            DaoSession session = master.newSession();
            AppInfoDao dao = session.getAppInfoDao();
            String appId = appInfo.getAppId();
            String pkgName = appInfo.getPackageName();
            QueryBuilder<AppInfo> builder = dao.queryBuilder();
            // Each non-empty field adds a condition, and greenDAO joins repeated where calls with
            // AND. With both fields empty the query has no condition, so it matches every row and
            // the first row of the table is the one deleted.
            if (!TextUtils.isEmpty(appId)) {
                builder.where(AppInfoDao.Properties.AppId.eq(appId));
            }
            if (!TextUtils.isEmpty(pkgName)) {
                builder.where(AppInfoDao.Properties.PackageName.eq(pkgName));
            }
            List<AppInfo> list = builder.list();
            // Only the first match is removed, even when several rows share the same appId or
            // package name.
            if (list != null && !list.isEmpty()) {
                Logger.info("真正删除AppInfo :" + list.get(0).toString());
                dao.delete(list.get(0));
            }
            session.clear();
            if (db.isOpen()) {
                db.close();
            }
            if (helper != null) {
                helper.close();
            }
        }
    }

    /**
     * 插入ClientId到数据库中
     *
     * @param context  上下文
     * @param clientId 被插入的clientId
     */
    public static void insertClientId(Context context, String clientId) {
        SdCardContext sdCardContext = new SdCardContext(context);
        if (null != sdCardContext.getDatabasePath("lanveria_push.db")) {
            DaoMaster.DevOpenHelper helper = new DaoMaster
                    .DevOpenHelper(sdCardContext, "lanveria_push.db", null);
            SQLiteDatabase db = helper.getWritableDatabase();
            DaoMaster master = new DaoMaster(db);
            DaoSession session = master.newSession();
            ClientIdDao dao = session.getClientIdDao();
            // Each call adds a new row; nothing here looks for an existing ClientId, and
            // getClientId reads only the first row.
            ClientId cid = new ClientId();
            cid.setClientId(clientId);
            dao.insert(cid);
            Logger.info("insertClientId,clientId = " + clientId);
            session.clear();
            if (db.isOpen()) {
                db.close();
            }
            if (helper != null) {
                helper.close();
            }
        }
    }

    /**
     * 获取数据库中的唯一的ClientId
     *
     * @param context 上下文
     * @return 返回获取到的clientId，如果为空则返回空字符串
     */
    public static String getClientId(Context context) {
        String result = "";
        SdCardContext sdCardContext = new SdCardContext(context);
        if (null != sdCardContext.getDatabasePath("lanveria_push.db")) {
            DaoMaster.DevOpenHelper helper = new DaoMaster
                    .DevOpenHelper(sdCardContext, "lanveria_push.db", null);
            SQLiteDatabase db = helper.getReadableDatabase();
            DaoMaster master = new DaoMaster(db);
            DaoSession session = master.newSession();
            ClientIdDao dao = session.getClientIdDao();
            List<ClientId> list = dao.loadAll();
            if (list != null && !list.isEmpty()) {
                // The first stored row wins, and its value is returned as stored. The initial
                // value remains only when the table is empty or the database is unavailable.
                result = list.get(0).getClientId();
            }
            session.clear();
            if (db.isOpen()) {
                db.close();
            }
            if (helper != null) {
                helper.close();
            }
        }
        Logger.info("getClientId,clientId = " + result);
        return result;
    }


    /**
     * 插入appInfo 到数据库中
     *
     * @param context 上下文
     * @param appInfo 插入的appInfo
     */
    public static void insertAppInfo(Context context, AppInfo appInfo) {
        SdCardContext sdCardContext = new SdCardContext(context);
        if (null != sdCardContext.getDatabasePath("lanveria_push.db")) {
            DaoMaster.DevOpenHelper helper = new DaoMaster
                    .DevOpenHelper(sdCardContext, "lanveria_push.db", null);
            SQLiteDatabase db = helper.getWritableDatabase();
            DaoMaster master = new DaoMaster(db);
            DaoSession session = master.newSession();
            AppInfoDao dao = session.getAppInfoDao();
            QueryBuilder<AppInfo> builder = dao.queryBuilder();
            // Only appId is matched here, unlike deleteAppInfo and getAppInfo, which also filter
            // on package name.
            builder.where(AppInfoDao.Properties.AppId.eq(appInfo.getAppId()));
            List<AppInfo> list = builder.list();
            // Example: with a stored row (appId a, package p1), inserting (a, p2) updates that row
            // to p2, inserting (a, p1) changes nothing, and inserting (b, p1) adds a second row
            // for the same package.
            if (list == null || list.isEmpty()) {
                dao.insert(appInfo);
                Logger.info("insertAppInfo ,insert appInfo = "
                        + appInfo.toString());
            } else {
                AppInfo appInfoSrc = list.get(0);
                if (!appInfoSrc.getPackageName().equals(appInfo.getPackageName())) {
                    Logger.info("insertAppInfo ,update appInfoSrc  = "
                            + appInfoSrc.toString() + ",appInfoUpdate = " + appInfo.toString());
                    // Only the package name is copied onto the stored row; any other field of the
                    // passed appInfo is ignored on update.
                    appInfoSrc.setPackageName(appInfo.getPackageName());
                    dao.update(appInfoSrc);
                }
            }
            session.clear();
            if (db.isOpen()) {
                db.close();
            }
            if (helper != null) {
                helper.close();
            }
        }
    }

    /**
     * 查询AppInfo
     *
     * @param context 上下文
     * @param info    传入的AppInfo,不能为null
     * @return 为查询到的AppInfo，如果没有则为null
     */
    public static AppInfo getAppInfo(Context context, AppInfo info) {
        // Null when the database is unavailable or no row matches.
        AppInfo result = null;
        SdCardContext sdCardContext = new SdCardContext(context);
        if (null != sdCardContext.getDatabasePath("lanveria_push.db")) {
            DaoMaster.DevOpenHelper helper = new DaoMaster
                    .DevOpenHelper(sdCardContext, "lanveria_push.db", null);
            SQLiteDatabase db = helper.getReadableDatabase();
            DaoMaster master = new DaoMaster(db);
            DaoSession session = master.newSession();
            AppInfoDao dao = session.getAppInfoDao();
            String appId = info.getAppId();
            String pkgName = info.getPackageName();
            QueryBuilder<AppInfo> builder = dao.queryBuilder();
            // Same AND filtering as deleteAppInfo: empty fields are skipped, and with both empty
            // the first row of the whole table is returned.
            if (!TextUtils.isEmpty(appId)) {
                builder.where(AppInfoDao.Properties.AppId.eq(appId));
            }
            if (!TextUtils.isEmpty(pkgName)) {
                builder.where(AppInfoDao.Properties.PackageName.eq(pkgName));
            }
            List<AppInfo> list = builder.list();
            if (list != null && !list.isEmpty()) {
                result = list.get(0);
            }
            session.clear();
            if (db.isOpen()) {
                db.close();
            }
            if (helper != null) {
                helper.close();
            }
        }
        Logger.info("getAppInfo");
        return result;
    }

}
