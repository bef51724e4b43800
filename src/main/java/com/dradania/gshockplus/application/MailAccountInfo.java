/*
 * Mutable holder for one mail account's address, login name and password, description, server name
 * and port, SSL and IMAP choice, enabled flag and newest-seen marker. Callers fill it through the
 * setters or copy it field by field from another instance.
 */
package com.dradania.gshockplus.application;

/**
 * One mail account checked for new mail (row of the mail_account table). The password is kept in
 * plain text here; GshockplusDBHelper encrypts it when storing.
 */
public class MailAccountInfo {
    private String mAddress;
    private String mAccountName;
    private String mAccountPassword;
    private String mDescription;
    private String mServerName;
    private boolean mUseSSL;
    /**
     * Stays 0 until setServerPort is called, because the no-argument constructor sets no default
     * port.
     */
    private int mServerPort;
    private boolean mIsImap;
    private boolean mIsEnabled;
    /**
     * Highest IMAP UID or newest POP date (ms) seen. -1 means "unknown here": storing the account
     * then keeps the value already in the database.
     */
    private long mNewestData = -1;

    /**
     * Leaves the strings null, the three flags false and the port 0, while the newest-seen marker
     * keeps its -1 default.
     */
    public MailAccountInfo() {
    }

    /**
     * Copies every field, the newest-seen marker included, so the copy can be edited without
     * changing aInfo. The string fields share their references, which is harmless because strings
     * cannot change. A null aInfo throws NullPointerException on the first field read.
     */
    public MailAccountInfo(MailAccountInfo aInfo) {
        mAddress = aInfo.mAddress;
        mAccountName = aInfo.mAccountName;
        mAccountPassword = aInfo.mAccountPassword;
        mDescription = aInfo.mDescription;
        mServerName = aInfo.mServerName;
        mUseSSL = aInfo.mUseSSL;
        mServerPort = aInfo.mServerPort;
        mIsImap = aInfo.mIsImap;
        mIsEnabled = aInfo.mIsEnabled;
        mNewestData = aInfo.mNewestData;
    }

    public String getAddress() {
        return mAddress;
    }

    public void setAddress(String aAddress) {
        mAddress = aAddress;
    }

    public String getAccountName() {
        return mAccountName;
    }

    public void setAccountName(String aAccountName) {
        mAccountName = aAccountName;
    }

    public String getAccountPassword() {
        return mAccountPassword;
    }

    public void setAccountPassword(String aAccountPassword) {
        mAccountPassword = aAccountPassword;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String aDescription) {
        mDescription = aDescription;
    }

    public String getServerName() {
        return mServerName;
    }

    public void setServerName(String aServerName) {
        mServerName = aServerName;
    }

    public boolean getUseSSL() {
        return mUseSSL;
    }

    public void setUseSSL(boolean aUseSSL) {
        mUseSSL = aUseSSL;
    }

    public int getServerPort() {
        return mServerPort;
    }

    public void setServerPort(int aServerPort) {
        mServerPort = aServerPort;
    }

    /**
     * Returns false for a new object, because the flag has no default other than false.
     */
    public boolean isImap() {
        return mIsImap;
    }

    public void setIsImap(boolean aIsImap) {
        mIsImap = aIsImap;
    }

    public boolean isEnabled() {
        return mIsEnabled;
    }

    public void setIsEnabled(boolean aIsEnabled) {
        mIsEnabled = aIsEnabled;
    }

    public long getNewestData() {
        return mNewestData;
    }

    public void setNewestData(long aNewestData) {
        mNewestData = aNewestData;
    }

    /**
     * Leaves out the account name, password and description, so a logged account shows only its
     * address, server, port, flags and newest-seen marker.
     */
    @Override
    public String toString() {
        return "MailAccountInfo{address=" + mAddress + ", server=" + mServerName + ":" + mServerPort
                + ", ssl=" + mUseSSL + ", imap=" + mIsImap + ", enabled=" + mIsEnabled
                + ", newestData=" + mNewestData + "}";
    }
}
