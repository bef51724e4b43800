/*
 * Mutable holder for one linked Facebook account's user id, display name, access token and token
 * expiry. The no-argument constructor leaves the strings null and the expiry 0, and callers fill
 * each value through its setter.
 */
package com.dradania.gshockplus.application;

/**
 * A linked Facebook account (row of the facebook_account table).
 */
public class FacebookAccountInfo {
    private String mUserId;
    private String mUserName;
    private String mAccessToken;
    /** Expiry of the access token, epoch ms. */
    private long mExpireTime;

    public FacebookAccountInfo() {
    }

    public String getUserId() {
        return mUserId;
    }

    public void setUserId(String aUserId) {
        mUserId = aUserId;
    }

    public String getUserName() {
        return mUserName;
    }

    public void setUserName(String aUserName) {
        mUserName = aUserName;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public void setAccessToken(String aAccessToken) {
        mAccessToken = aAccessToken;
    }

    /**
     * Returns 0 until setExpireTime is called, so an unfilled object reads as a token that expired
     * at the start of the epoch.
     */
    public long getExpireTime() {
        return mExpireTime;
    }

    public void setExpireTime(long aExpireTime) {
        mExpireTime = aExpireTime;
    }
}
