package com.dradania.gshockplus.gts;

import android.content.Context;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

/**
 * What one time-correction update (TimeCorrectInfoUpdater) found: the device settings and
 * network at the start, the location used, the NTP answers and how the time zone/DST and offset
 * steps went. GTSClock turns it into an accurate-time log row.
 */
class Result {
    private final GTSClock.UpdateReason mUpdateReason;

    private String mSimOperator = null;
    private int mNetworkType = 0;
    private int mConnectionType = -1;
    private int mWiFiLinkSpeed = 0;
    private boolean mIsAutoTime = false;
    private boolean mIsAutoTimeZone = false;
    /** Never null: read with TimeZone.getTimeZone even when the settings could not be read. */
    private String mTimeZoneID = "";
    /** Zone offset text of the cached location; never null (NOT NULL column). */
    private String mDiffCacheLOC = "";

    private Location mLastKnownLocation = null;
    private String mProvider = null;
    /** elapsedRealtime (ms) of the location fix. */
    private long mLocationRealtime = 0;
    private double mLatitude = Double.NaN;
    private double mLongitude = Double.NaN;

    private boolean mIsUseTzLib = false;
    private boolean mIsTzDSTUpdateFailed = false;
    private boolean mIsOffsetUpdateFailed = false;
    private boolean mIsTimezoneChanged = false;
    private boolean mIsUnknownTimeZone = false;

    private final List<NtpData> mDataList = new ArrayList<NtpData>();

    Result(GTSClock.UpdateReason aUpdateReason) {
        mUpdateReason = aUpdateReason;
    }

    GTSClock.UpdateReason getUpdateReason() {
        return mUpdateReason;
    }

    String getSimOperator() {
        return mSimOperator;
    }

    void setSimOperator(String aSimOperator) {
        mSimOperator = aSimOperator;
    }

    int getNetworkType() {
        return mNetworkType;
    }

    void setNetworkType(int aNetworkType) {
        mNetworkType = aNetworkType;
    }

    int getConnectionType() {
        return mConnectionType;
    }

    void setConnectionType(int aConnectionType) {
        mConnectionType = aConnectionType;
    }

    int getWiFiLinkSpeed() {
        return mWiFiLinkSpeed;
    }

    void setWiFiLinkSpeed(int aWiFiLinkSpeed) {
        mWiFiLinkSpeed = aWiFiLinkSpeed;
    }

    boolean isAutoTime() {
        return mIsAutoTime;
    }

    void setAutoTime(boolean aIsAutoTime) {
        mIsAutoTime = aIsAutoTime;
    }

    boolean isAutoTimeZone() {
        return mIsAutoTimeZone;
    }

    void setAutoTimeZone(boolean aIsAutoTimeZone) {
        mIsAutoTimeZone = aIsAutoTimeZone;
    }

    String getTimeZoneID() {
        return mTimeZoneID;
    }

    void setTimeZoneID(String aTimeZoneID) {
        mTimeZoneID = aTimeZoneID == null ? "" : aTimeZoneID;
    }

    String getDiffCacheLOC() {
        return mDiffCacheLOC;
    }

    void setDiffCacheLOC(String aDiffCacheLOC) {
        mDiffCacheLOC = aDiffCacheLOC == null ? "" : aDiffCacheLOC;
    }

    Location getLastKnownLocation() {
        return mLastKnownLocation;
    }

    void setLastKnownLocation(Location aLastKnownLocation) {
        mLastKnownLocation = aLastKnownLocation;
    }

    String getProvider() {
        return mProvider;
    }

    void setProvider(String aProvider) {
        mProvider = aProvider;
    }

    long getLocationRealtime() {
        return mLocationRealtime;
    }

    void setLocationRealtime(long aLocationRealtime) {
        mLocationRealtime = aLocationRealtime;
    }

    double getLatitude() {
        return mLatitude;
    }

    void setLatitude(double aLatitude) {
        mLatitude = aLatitude;
    }

    double getLongitude() {
        return mLongitude;
    }

    void setLongitude(double aLongitude) {
        mLongitude = aLongitude;
    }

    boolean isUseTzLib() {
        return mIsUseTzLib;
    }

    void setUseTzLib(boolean aIsUseTzLib) {
        mIsUseTzLib = aIsUseTzLib;
    }

    boolean isTzDSTUpdateFailed() {
        return mIsTzDSTUpdateFailed;
    }

    void setTzDSTUpdateFailed(boolean aIsTzDSTUpdateFailed) {
        mIsTzDSTUpdateFailed = aIsTzDSTUpdateFailed;
    }

    boolean isOffsetUpdateFailed() {
        return mIsOffsetUpdateFailed;
    }

    void setOffsetUpdateFailed(boolean aIsOffsetUpdateFailed) {
        mIsOffsetUpdateFailed = aIsOffsetUpdateFailed;
    }

    boolean isTimezoneChanged() {
        return mIsTimezoneChanged;
    }

    void setTimezoneChanged() {
        mIsTimezoneChanged = true;
    }

    boolean isUnknownTimeZone() {
        return mIsUnknownTimeZone;
    }

    void setUnknownTimezone() {
        mIsUnknownTimeZone = true;
    }

    /** Called by TimeCorrectInfoUpdater; nothing reads what this and the two below report. */
    void setGetGpsTime(boolean aIsGetGpsTime) {
    }

    void onRequestStart(Context aContext) {
    }

    void onRequestEnd() {
    }

    void addData(NtpData aNtpData) {
        mDataList.add(aNtpData);
    }

    /**
     * @return the NTP answers accepted so far (the list itself, callers sort it in place)
     */
    List<NtpData> getDataList() {
        return mDataList;
    }

    /**
     * One NTP server's answer (or why there was none).
     */
    static class NtpData {
        enum State {
            SUCCESS,
            FAILED_TIMEOUT,
            FAILED_UNKNOWN_HOST,
            FAILED_UNKNOWN,
        }

        private final NtpServer mNtpServer;
        private final State mState;
        private final int mStratum;
        /** Server time (epoch ms) at the moment {@link #mReference}. */
        private final long mTime;
        /** elapsedRealtime (ms) at which {@link #mTime} was valid. */
        private final long mReference;
        private final long mRoundtrip;
        /** True time minus device time (ms), set by {@link #setOffset}. */
        private long mOffset = 0;

        NtpData(NtpServer aNtpServer, String aIpAddress, int aStratum, long aNtpTime,
                long aNtpTimeReference, long aRoundTrip) {
            mNtpServer = aNtpServer;
            mState = State.SUCCESS;
            mStratum = aStratum;
            mTime = aNtpTime;
            mReference = aNtpTimeReference;
            mRoundtrip = aRoundTrip;
        }

        NtpData(NtpServer aNtpServer, State aState) {
            mNtpServer = aNtpServer;
            mState = aState;
            mStratum = 0;
            mTime = 0;
            mReference = 0;
            mRoundtrip = 0;
        }

        State getState() {
            return mState;
        }

        NtpServer getNtpServer() {
            return mNtpServer;
        }

        int getStratum() {
            return mStratum;
        }

        long getTime() {
            return mTime;
        }

        long getReference() {
            return mReference;
        }

        long getRoundtrip() {
            return mRoundtrip;
        }

        long getOffset() {
            return mOffset;
        }

        /**
         * Works out the offset against the device clocks read at one instant.
         *
         * @param aElapsedRealtimeNow SystemClock.elapsedRealtime() now
         * @param aCurrentTimeMillisNow System.currentTimeMillis() at the same instant
         */
        void setOffset(long aElapsedRealtimeNow, long aCurrentTimeMillisNow) {
            long trueNow = mTime + (aElapsedRealtimeNow - mReference);
            mOffset = trueNow - aCurrentTimeMillisNow;
        }
    }
}
