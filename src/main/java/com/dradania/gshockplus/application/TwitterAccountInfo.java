/*
 * Mutable holder for one linked Twitter account: a numeric user id, a display name, and the access
 * token with its secret. The no-argument constructor leaves the strings null and the id 0, and
 * callers fill each value through its setter.
 */
package com.dradania.gshockplus.application;

/**
 * A linked Twitter account (row of the twitter_account table).
 */
public class TwitterAccountInfo {
    /**
     * Held as a long, unlike the string user id in FacebookAccountInfo.
     */
    private long mUserId;
    private String mUserName;
    private String mAccessToken;
    private String mAccessTokenSecret;

    public TwitterAccountInfo() {
    }

    public long getUserId() {
        return mUserId;
    }

    public void setUserId(long aUserId) {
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

    public String getAccessTokenSecret() {
        return mAccessTokenSecret;
    }

    public void setAccessTokenSecret(String aAccessTokenSecret) {
        mAccessTokenSecret = aAccessTokenSecret;
    }
}
