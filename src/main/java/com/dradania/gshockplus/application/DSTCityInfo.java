/*
 * Pairs a CityInfo with a daylight saving choice, either automatic or a fixed on or off, and
 * decides whether summer time applies. Instances can be written into an Intent with saveDataTo and
 * rebuilt with createFrom using the same key prefix. In automatic mode the answer comes from the
 * city's DST rule or its Android time zone; otherwise the stored on/off flag is returned.
 */
package com.dradania.gshockplus.application;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.dradania.gshockplus.ble.client.DstWatchStateValuesCreator;
import com.dradania.gshockplus.util.GshockplusUtil;

public class DSTCityInfo
{
    public enum DSTSetting
    {
        AUTO, DST_ON, DST_OFF,
    }

    /**
     * Each key is prefixed by the caller, so several instances can share one Intent; prefix
     * "home_" gives "home_extra_auto".
     */
    private static final String EXTRA_CITY_INFO = "extra_city_info";
    private static final String EXTRA_AUTO = "extra_auto";
    private static final String EXTRA_DST_ON = "extra_dst_on";

    // local member

    private final Context mContext;
    private final CityInfo mCityInfo;
    private boolean mAuto = false;
    private boolean mDstOn = false;

    /**
     * Copies field references, so the copy shares the same Context and CityInfo objects as the
     * original.
     */
    public DSTCityInfo(DSTCityInfo aOriginal)
    {
        mContext = aOriginal.mContext;
        mCityInfo = aOriginal.mCityInfo;
        mAuto = aOriginal.mAuto;
        mDstOn = aOriginal.mDstOn;
    }

    public DSTCityInfo(Context aContext, CityInfo aCityInfo)
    {
        // Defaults to automatic DST with the manual flag off.
        this(aContext, aCityInfo, true, false);
    }

    public DSTCityInfo(Context aContext, CityInfo aCityInfo, final boolean aAuto, final boolean aDstOn)
    {
        mContext = aContext;
        mCityInfo = aCityInfo;
        mAuto = aAuto;
        mDstOn = aDstOn;
    }

    /**
     * Returns null when the city extra is missing. Missing flags fall back to auto true and DST
     * off, matching the two-argument constructor.
     */
    public static DSTCityInfo createFrom(Context aContext, Intent aIntent, String aExtraPrefix)
    {
        CityInfo cityInfo = aIntent.getParcelableExtra(aExtraPrefix + EXTRA_CITY_INFO);
        boolean auto = aIntent.getBooleanExtra(aExtraPrefix + EXTRA_AUTO, true);
        boolean dstOn = aIntent.getBooleanExtra(aExtraPrefix + EXTRA_DST_ON, false);

        if (cityInfo == null) {
            return null;
        }

        return new DSTCityInfo(aContext, cityInfo, auto, dstOn);
    }

    /**
     * The prefix must match the one later passed to createFrom for the values to be read back.
     */
    public void saveDataTo(Intent aIntent, String aExtraPrefix)
    {
        aIntent.putExtra(aExtraPrefix + EXTRA_CITY_INFO, mCityInfo);
        aIntent.putExtra(aExtraPrefix + EXTRA_AUTO, mAuto);
        aIntent.putExtra(aExtraPrefix + EXTRA_DST_ON, mDstOn);
    }

    public CityInfo getCityInfo()
    {
        return mCityInfo;
    }

    /**
     * Choosing AUTO leaves mDstOn as it was; it is ignored while mAuto is set.
     */
    public void setDSTSetting(DSTSetting aSetting)
    {
        switch (aSetting) {
            case AUTO:
                mAuto = true;
                break;
            case DST_ON:
                mAuto = false;
                mDstOn = true;
                break;
            case DST_OFF:
                mAuto = false;
                mDstOn = false;
                break;
        }
    }

    /**
     * Auto takes precedence, so a stored mDstOn of true still reports AUTO while mAuto is set.
     */
    public DSTSetting getDSTSetting()
    {
        if (mAuto) {
            return DSTSetting.AUTO;
        }
        if (mDstOn) {
            return DSTSetting.DST_ON;
        }
        return DSTSetting.DST_OFF;
    }

    /**
     * Checked in order: a city number with an enabled DST rule or a non-zero rule for the device
     * type is computed by the city; otherwise a non-empty time zone id uses the Android time zone;
     * otherwise false. In manual mode the stored flag is returned.
     */
    public boolean isSummerTime(GshockplusUtil.DeviceType aType)
    {
        if (mAuto && DstWatchStateValuesCreator.isEnableDstRule(mCityInfo.getCityNo())) {
            return mCityInfo.isSummerTime(mContext, aType);
        } else if (mAuto) {
            // any non-zero DST rule is evaluated by the city info itself
            if (mCityInfo.getDstRule(aType) != 0) {
                return mCityInfo.isSummerTime(mContext, aType);
            }
            if (!TextUtils.isEmpty(mCityInfo.getTimeZoneId())) {
                return mCityInfo.isSummerTimeOnAndroidTimeZone();
            }
            // Automatic mode with no rule and no time zone id means no summer time.
            return false;
        } else {
            return mDstOn;
        }
    }

    /**
     * Same decision order as the method above, but evaluated at the given time instead of now.
     */
    public boolean isSummerTime(long aTimeMillsec, GshockplusUtil.DeviceType aType)
    {
        if (mAuto && DstWatchStateValuesCreator.isEnableDstRule(mCityInfo.getCityNo())) {
            return mCityInfo.isSummerTime(mContext, aTimeMillsec, aType);
        } else if (mAuto) {
            // any non-zero DST rule is evaluated by the city info itself
            if (mCityInfo.getDstRule(aType) != 0) {
                return mCityInfo.isSummerTime(mContext, aTimeMillsec, aType);
            }
            if (!TextUtils.isEmpty(mCityInfo.getTimeZoneId())) {
                return mCityInfo.isSummerTimeOnAndroidTimeZone(aTimeMillsec);
            }
            return false;
        } else {
            return mDstOn;
        }
    }
}
