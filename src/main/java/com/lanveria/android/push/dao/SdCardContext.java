/*
 * Redirects database storage to a fixed folder on external storage by wrapping a Context and
 * overriding how it finds and opens database files. getDatabasePath builds the folder and, if
 * needed, creates it along with an empty file. Both openOrCreateDatabase overrides open whatever
 * file getDatabasePath returns, so an SQLiteOpenHelper built on this context works on that
 * external file.
 */
package com.lanveria.android.push.dao;

import android.Manifest;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Process;

import com.lanveria.android.push.utils.Logger;

import java.io.File;
import java.io.IOException;

/**
 * SD卡存储管理类
 *
 * <p>针对SD卡存储数据，该类继承自ContextWrapper类，重写相关方法。
 *
 */
public class SdCardContext extends ContextWrapper {

    public SdCardContext(Context context) {
        super(context);
    }

    @Override
    public File getDatabasePath(String name) {
        // Returned as null when the process lacks WRITE_EXTERNAL_STORAGE, when external storage is
        // not mounted, or when the file cannot be created; PushDao checks for that null before
        // opening anything.
        File result = null;
        //   判断是否有SD卡的写入权限
        if (checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED) {
            String sdStatus = Environment.getExternalStorageState();
            if (!Environment.MEDIA_MOUNTED.equals(sdStatus)) {  // 检测sd是否可用
                Logger.debug("SD卡管理：", "SD卡不存在，请加载SD卡");
            } else {
                // 获取SD卡的根目录
                String sdPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                String dbPath = sdPath + "/lanveria/push/database";
                // For example, the name lanveria_push.db gives <external storage
                // root>/lanveria/push/database/lanveria_push.db.
                String f = dbPath + "/" + name;
                File dir = new File(dbPath);
                // 目录不存在则创建
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                // 数据库文件不存在则创建
                File dbFile = new File(f);
                boolean canCreate = true;
                if (!dbFile.exists()) {
                    try {
                        // createNewFile is reached only when the file is missing, so false here
                        // means creation failed, not that the file already existed.
                        canCreate = dbFile.createNewFile();
                    } catch (IOException e) {
                        Logger.error("数据库文件创建失败 e = " + e.toString());
                        e.printStackTrace();
                        canCreate = false;
                    }
                }
                // 返回数据库文件对象
                if (!canCreate) {
                    Logger.debug("SD卡管理：数据库文件创建失败");
                } else {
                    result = dbFile;
                }
            }
        }
        return result;
    }

    /**
     * 存储在SD中的时候，要传入File对象
     */
    @Override
    public SQLiteDatabase

    openOrCreateDatabase(String name, int mode,
                         SQLiteDatabase.CursorFactory factory) {
        // mode and factory are ignored, and the file from getDatabasePath is opened with no cursor
        // factory. The path is passed on as it comes, so callers first confirm that
        // getDatabasePath is non-null, as PushDao does.
        return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name), null);
    }

    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory,
                                               DatabaseErrorHandler errorHandler) {
        // The error handler is dropped as well, so both overloads open the file in the same way.
        return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name), null);
    }

}
