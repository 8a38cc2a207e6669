/*
 * Holds one row of APP_INFO: an optional numeric key, an app id and a package name. AppInfoDao
 * builds it from cursors and writes it through bindValues.
 */
package com.lanveria.android.push.dao;

/**
 * Entity mapped to table "APP_INFO" (greenDAO 2.1.0 form): the apps registered with the push service.
 */
public class AppInfo {

    /**
     * Null until the row is inserted; AppInfoDao.updateKeyAfterInsert then sets it to the new row
     * id.
     */
    private Long id;
    private String appId;
    private String packageName;

    public AppInfo() {
    }

    public AppInfo(Long id) {
        this.id = id;
    }

    public AppInfo(Long id, String appId, String packageName) {
        this.id = id;
        this.appId = appId;
        this.packageName = packageName;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

}
