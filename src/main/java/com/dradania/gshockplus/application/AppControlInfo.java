/*
 * Holds one app entry: its package name, its display name and an owner code, with plain getters
 * and setters and no checks. The owner is one of the two int constants and starts as OWNER_USER.
 */
package com.dradania.gshockplus.application;

public final class AppControlInfo {
    /**
     * Owner codes stored in mOwner. setOwner accepts any int, so other values are stored
     * unchanged.
     */
    public static final int OWNER_USER = 0;
    public static final int OWNER_THIS = 1;
    private String mPackageName = null;
    private String mAppName = null;
    private int mOwner = OWNER_USER;

    // ///////////////////////////////////////////////////////////////////
    // constructor 

    public AppControlInfo() {
    }
    
    /**
     * Only the package and app names are copied, so the new instance's owner is the default
     * OWNER_USER whatever the original held.
     */
    public AppControlInfo(AppControlInfo aOriginal) {
        mPackageName = aOriginal.mPackageName;
        mAppName = aOriginal.mAppName;
    }
    
    public AppControlInfo(String aPackageName, String aAppName) {
        mPackageName = aPackageName;
        mAppName = aAppName;
    }

    // ///////////////////////////////////////////////////////////////////
    // package name

    public void setPackageName(String aPackageName) {
        mPackageName = aPackageName;
    }

    public String getPackageName() {
        return mPackageName;
    }

    // ///////////////////////////////////////////////////////////////////
    // app name

    public void setAppName(String aAppName) {
        mAppName = aAppName;
    }

    public String getAppName() {
        return mAppName;
    }

    // ///////////////////////////////////////////////////////////////////
    // owner

    public void setOwner(int aOwner) {
        mOwner = aOwner;
    }

    public int getOwner() {
        return mOwner;
    }
}
