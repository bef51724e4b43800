/*
 * Holds one city's data as an immutable, parcelable value and builds the app's city master from
 * bundled comma-separated lists. A city number's ten-thousands digit sets its CityType. The
 * device-aware getters pick the time zone, DST difference, DST rule, code and DST flag that each
 * DeviceType should use. Loader fills Builder objects from four asset lists (world-time cities,
 * map points, presets and HT cities), in that order. When the DST version allows it, Loader lays
 * time zone and DST values from downloaded files over those builders, then builds them and
 * requires one city numbered 0 (UTC). The static check methods validate downloaded files before
 * they are used, by row numbering, value ranges and per-column sums that must match a header row.
 */
package com.dradania.gshockplus.application;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.dradania.gshockplus.airdata.AirDataConfig.CheckFileResult;
import com.dradania.gshockplus.airdata.AirDataConfig.DstFile;
import com.dradania.gshockplus.ble.client.RemoteCasioWatchFeaturesService;
import com.dradania.gshockplus.gts.TimeCorrectInfo;
import com.dradania.gshockplus.util.FileReader;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.GshockplusUtil.DeviceType;
import com.dradania.gshockplus.util.Log;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * 都市情報<br>
 * アプリ共通の都市情報を表すオブジェクト。<br>
 */
public final class CityInfo implements Parcelable, Comparable<CityInfo> {

    /**
     * The type is not stored; getCityType derives it as cityNo / 10000: 0 is WT_APP, 1 is PRESET,
     * 2 is IOS and 3 is ANDROID.
     */
    public enum CityType {
        /**
         * 世界時計アプリ
         */
        WT_APP,
        /**
         * プリセット
         */
        PRESET,
        /**
         * iOS
         */
        IOS,
        /**
         * Android
         */
        ANDROID
    }

    /**
     * この番号以上の世界時計アプリ都市は世界時計に使用しない
     */
    private static final int VIRTUAL_CITY_START_NO = 9000;

    /**
     * 拡張都市を表す配列コード
     */
    public static final String CODE_EXTRA = "APP";

    /**
     * Replaces null city, country, display-city and icon names in the main constructor, so those
     * four fields are never null on objects built that way.
     */
    private static final String EMPTY_STR = "";
    /**
     * Doubles as the city number of the UTC entry (isUtc) and as the Builder default of 0 for time
     * zone, DST difference and DST rule.
     */
    private static final int NO_UTC = 0;
    /**
     * Marks a city as extra: isExtra tests for it, getCode then returns CODE_EXTRA and
     * getCityNoOnDstFlag returns this value. It is also the Builder default, so a row with no DST
     * flag column data counts as extra.
     */
    private static final int DST_FLAG_EXTRA = 101;
    /**
     * Sentinel for a per-device time zone that was never given; getTimeZone then falls back to
     * mTimeZone.
     */
    private static final int TIME_ZONE_UNSET = Integer.MIN_VALUE;

    private final String mCity;
    private final String mCountry;
    private final int mCityNo;
    private final String mDisplayCity;
    /**
     * Offset from UTC in minutes; file values in hours are converted by parseHourToMinite, e.g.
     * "9" becomes 540.
     */
    private final int mTimeZone;
    private final int mDstDiff;
    /**
     * Rule number; the values 101 and 102 are remapped per device by getDstRule, and all other
     * values pass through unchanged.
     */
    private final int mDstRule;
    private final LatLng mLatLng;
    private final String mIconFileName;
    private final int mGroup;
    private final String mTimeZoneId;
    private final boolean mIsCity100;
    private final boolean mIsCity309;
    /**
     * Minutes, or TIME_ZONE_UNSET when the source cell was empty or "×".
     */
    private final int mTimeZoneTypeB;
    private final int mTimeZoneGBA;
    private final String mCode;
    /**
     * Stored as the file value minus 1, with DST_FLAG_EXTRA as the default (see
     * Builder.setDstFlagTypeB).
     */
    private final int mDstFlagTypeB;
    private final int mDstFlagGBA;

    /**
     * Normalizes names before storing them: trims city and country, turns null into an empty
     * string, and rewrites some region names. Because the rewrite is an if/else-if chain on the
     * trimmed values, the Macau branch only runs when the country is neither "Hong Kong" nor
     * "Taiwan". For example, city " Macau " with country "China" and display "MACAU" becomes
     * "Macao", "Macao SAR" and "MACAO". mTimeZoneId and mCode are stored as given, so they can be
     * null.
     */
    private CityInfo(String city, String country, int cityNo, String displayCity,
                     int timeZone, int dstDiff, int dstRule, LatLng latlng,
                     String iconFileName, int group, String timeZoneId,
                     boolean isCity100, boolean isCity309,
                     int timeZoneTypeB, int timeZoneGBA, String code,
                     int dstFlagTypeB, int dstFlagGBA) {
        String trimmedCity = city == null ? EMPTY_STR : city.trim();
        String trimmedCountry = country == null ? EMPTY_STR : country.trim();
        if (displayCity == null) {
            displayCity = EMPTY_STR;
        }
        // 地域名の表記を置き換える
        if ("Hong Kong".equals(trimmedCountry)) {
            trimmedCountry = "Hong Kong SAR";
        } else if ("Taiwan".equals(trimmedCountry)) {
            trimmedCountry = "Taiwan Region";
        } else if ("Macau".equals(trimmedCity)) {
            if ("China".equals(trimmedCountry)) {
                trimmedCountry = "Macao SAR";
            }
            // The display city is compared untrimmed and must be exactly "MACAU"; any other
            // spelling is kept as it is.
            if ("MACAU".equals(displayCity)) {
                displayCity = "MACAO";
            }
            // The city is renamed to "Macao" whatever the country is, as long as the trimmed city
            // is "Macau".
            trimmedCity = "Macao";
        }
        mCity = trimmedCity;
        mCountry = trimmedCountry;
        mCityNo = cityNo;
        mDisplayCity = displayCity;
        mTimeZone = timeZone;
        mDstDiff = dstDiff;
        mDstRule = dstRule;
        mLatLng = latlng;
        mIconFileName = iconFileName == null ? EMPTY_STR : iconFileName;
        mGroup = group;
        mTimeZoneId = timeZoneId;
        mIsCity100 = isCity100;
        mIsCity309 = isCity309;
        mTimeZoneTypeB = timeZoneTypeB;
        mTimeZoneGBA = timeZoneGBA;
        mCode = code;
        mDstFlagTypeB = dstFlagTypeB;
        mDstFlagGBA = dstFlagGBA;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, so a new field must be
     * added at the same position in both methods. No trimming or renaming happens here, because
     * the written values were already normalized.
     */
    private CityInfo(Parcel source) {
        mCity = source.readString();
        mCountry = source.readString();
        mCityNo = source.readInt();
        mDisplayCity = source.readString();
        mTimeZone = source.readInt();
        mDstDiff = source.readInt();
        mDstRule = source.readInt();
        mLatLng = source.readParcelable(LatLng.class.getClassLoader());
        mIconFileName = source.readString();
        mGroup = source.readInt();
        mTimeZoneId = source.readString();
        // Booleans travel as ints, with 1 for true and 0 for false.
        mIsCity100 = source.readInt() != 0;
        mIsCity309 = source.readInt() != 0;
        mTimeZoneTypeB = source.readInt();
        mTimeZoneGBA = source.readInt();
        mCode = source.readString();
        mDstFlagTypeB = source.readInt();
        mDstFlagGBA = source.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mCity);
        dest.writeString(mCountry);
        dest.writeInt(mCityNo);
        dest.writeString(mDisplayCity);
        dest.writeInt(mTimeZone);
        dest.writeInt(mDstDiff);
        dest.writeInt(mDstRule);
        dest.writeParcelable(mLatLng, flags);
        dest.writeString(mIconFileName);
        dest.writeInt(mGroup);
        dest.writeString(mTimeZoneId);
        dest.writeInt(mIsCity100 ? 1 : 0);
        dest.writeInt(mIsCity309 ? 1 : 0);
        dest.writeInt(mTimeZoneTypeB);
        dest.writeInt(mTimeZoneGBA);
        dest.writeString(mCode);
        dest.writeInt(mDstFlagTypeB);
        dest.writeInt(mDstFlagGBA);
    }

    /**
     * Lets the Android framework rebuild CityInfo objects and arrays from a Parcel through the
     * private Parcel constructor.
     */
    public static final Parcelable.Creator<CityInfo> CREATOR
            = new Parcelable.Creator<CityInfo>() {

        @Override
        public CityInfo createFromParcel(Parcel source) {
            return new CityInfo(source);
        }

        @Override
        public CityInfo[] newArray(int size) {
            return new CityInfo[size];
        }
    };

    /**
     * basicデータの第2都市のタイムゾーン・DST差から仮の都市情報を作成します。
     *
     * @param basic : basic
     * @return : 都市情報
     */
    public static CityInfo createDummyCityInfoFromBasic(byte[] basic) {
        // Both basic values are multiplied by 15 to get minutes, e.g. a stored 36 becomes 540
        // minutes and a stored 4 becomes a DST offset of 60.
        int timeZone = RemoteCasioWatchFeaturesService.getBasic2ndCityTimeZone(basic) * 15;
        int dstOffset = RemoteCasioWatchFeaturesService.getBasic2ndCityDstOffset(basic) * 15;
        // Rule 0 is used when there is no DST offset and -1 when there is one.
        int dstRule = dstOffset == 0 ? 0 : -1;
        // With city number -1, getCityType computes -1 / 10000, which Java truncates to 0, so it
        // reports WT_APP. Both per-device time zones equal the base one and both flags are
        // DST_FLAG_EXTRA, so isExtra is true for every device and getCode returns CODE_EXTRA.
        return new CityInfo(null, null, -1, null,
                timeZone, dstOffset, dstRule, null,
                null, -1, null,
                false, false, timeZone, timeZone,
                null, DST_FLAG_EXTRA, DST_FLAG_EXTRA);
    }

    /**
     * TimeZoneから仮の都市情報を作成します。
     *
     * @param cityNo : 仮想都市番号
     * @param tz     : TimeZone
     * @param dstRule
     * @return : 都市情報
     */
    public static CityInfo createDummyCityInfoFromTimeZone(int cityNo, TimeZone tz, int dstRule) {
        // getRawOffset and getDSTSavings are in milliseconds, e.g. 19800000 ms becomes 330
        // minutes.
        int timeZone = (int) TimeUnit.MILLISECONDS.toMinutes(tz.getRawOffset());
        int dstOffset = (int) TimeUnit.MILLISECONDS.toMinutes(tz.getDSTSavings());
        // A zone without DST savings still gets a 60-minute DST difference, so the result never
        // carries 0 here.
        dstOffset = dstOffset == 0 ? 60 : dstOffset;
        // The display city is the string GshockplusUtil.getTimeZone builds from the minute offset;
        // city and country stay empty, so toString returns this string.
        String city = GshockplusUtil.getTimeZone(timeZone);
        // The per-device time zones are unset, so getTimeZone always returns the raw offset for
        // this dummy, and the extra DST flags make isExtra true.
        return new CityInfo(null, null, cityNo, city,
                timeZone, dstOffset, dstRule, null,
                null, -1, tz.getID(),
                false, false, TIME_ZONE_UNSET, TIME_ZONE_UNSET,
                null, DST_FLAG_EXTRA, DST_FLAG_EXTRA);
    }

    /**
     * The zone ID is built as "GMT" plus the string GshockplusUtil.getTimeZone makes from the
     * minutes. TimeZone.getTimeZone falls back to GMT when it cannot parse an ID, so tz.getID() is
     * always non-null. The display city is null here, so the constructor stores an empty string.
     */
    public static CityInfo createDummyCityInfoFrom(int cityNo, int timeZone, int dstDiff, int dstRule) {

        TimeZone tz = TimeZone.getTimeZone("GMT" + GshockplusUtil.getTimeZone(timeZone));

        return new CityInfo(null, null, cityNo, null,
                timeZone, dstDiff, dstRule, null,
                null, -1, tz.getID(),
                false, false, TIME_ZONE_UNSET, TIME_ZONE_UNSET,
                null, DST_FLAG_EXTRA, DST_FLAG_EXTRA);
    }

    /**
     * Copies every field of base except the number, time zone, DST difference and rule; base must
     * be non-null. The constructor's renaming runs again, but the normalized names no longer match
     * the "Hong Kong", "Taiwan" or "Macau" tests, so they stay as they are.
     */
    public static CityInfo createDummyCityInfoFrom(int cityNo, int timeZone, int dstDiff, int dstRule, CityInfo base) {

        return new CityInfo(base.mCity, base.mCountry, cityNo, base.mDisplayCity,
                timeZone, dstDiff, dstRule, base.mLatLng,
                base.mIconFileName, base.mGroup, base.mTimeZoneId,
                base.mIsCity100, base.mIsCity309, base.mTimeZoneTypeB, base.mTimeZoneGBA,
                base.mCode, base.mDstFlagTypeB, base.mDstFlagGBA);
    }

    public String getCity() {
        return mCity;
    }

    /**
     * IOS and ANDROID cities take their name from a time zone ID tail (see Builder.setTimeZoneId),
     * so underscores become spaces, e.g. "New_York" becomes "New York".
     */
    public String getDisplayCityForApp() {
        CityType type = getCityType();
        if (type == CityType.ANDROID || type == CityType.IOS) {
            return mCity.replaceAll("_", " ");
        } else {
            return mCity;
        }
    }

    public String getCountry() {
        return mCountry;
    }

    /**
     * IOS and ANDROID cities show no country; every other type, including a null type, returns
     * mCountry.
     */
    public String getDisplayCountryForApp() {
        CityType type = getCityType();
        if (type == CityType.ANDROID || type == CityType.IOS) {
            return EMPTY_STR;
        } else {
            return mCountry;
        }
    }

    /**
     * 都市番号から、都市タイプを取得します。
     *
     * @return ... WT_APP/PRESET/IOS/ANDROID/null(不明なタイプ)
     */
    public CityType getCityType() {
        // Integer division: 10005 gives 1 (PRESET), 30123 gives 3 (ANDROID), 40000 gives 4 (null),
        // and any number from -9999 to 9999 gives 0 (WT_APP).
        int type = getCityNo() / 10000;
        if (type == 0) {
            return CityType.WT_APP;
        } else if (type == 1) {
            return CityType.PRESET;
        } else if (type == 2) {
            return CityType.IOS;
        } else if (type == 3) {
            return CityType.ANDROID;
        } else {
            return null;
        }
    }

    /**
     * Only numbers from 20000 to 29999 are converted, and only their last three digits are kept,
     * e.g. 20045 becomes 30045 and 21234 becomes 30234; every other number is returned unchanged.
     */
    public static int getAndroidCityNoFromIOS(int cityNo) {
        int type = cityNo / 10000;
        if (type == 2) {
            // cityNoが20xxxの場合
            // 30xxxに変換する
            return 30000 + cityNo % 1000;
        } else {
            return cityNo;
        }
    }

    public int getCityNo() {
        return mCityNo;
    }

    public boolean isUtc() {
        // Loader.loadCityList requires at least one city with this number and keeps the first one
        // it finds.
        return mCityNo == NO_UTC;
    }

    /**
     * For GMIX_GBA_400 a city is extra when its general time zone differs from its GBA time zone
     * or its GBA flag is DST_FLAG_EXTRA. An unset GBA time zone (Integer.MIN_VALUE) differs from
     * any real offset, so a city without one is extra. Every other device looks only at the Type B
     * flag.
     */
    public boolean isExtra(DeviceType deviceType) {
        if (deviceType == DeviceType.GMIX_GBA_400) {
            return mTimeZone != mTimeZoneGBA
                    || mDstFlagGBA == DST_FLAG_EXTRA;
        }
        return mDstFlagTypeB == DST_FLAG_EXTRA;
    }

    public boolean isEnableWT(DeviceType deviceType) {
        // Only WT_APP cities numbered below VIRTUAL_CITY_START_NO qualify; this also excludes
        // PRESET, IOS, ANDROID and unknown types.
        if (getCityType() != CityType.WT_APP || getCityNo() >= VIRTUAL_CITY_START_NO) {
            return false;
        }
        if (deviceType == DeviceType.GSHOCK_TYPE_B_2KEY
                || deviceType == DeviceType.GSHOCK_TYPE_B_3KEY
                || deviceType == DeviceType.CASIO_STB_1000) {
            return mIsCity100;
        }
        if (deviceType == DeviceType.GMIX_GBA_400) {
            return mIsCity309;
        }
        // Devices outside the Type B family and GMIX_GBA_400 accept every qualifying WT_APP city.
        return true;
    }

    /**
     * 表示用の都市名を返却する。
     *
     * @return : 表示用都市名
     */
    public String getDisplayCity() {
        return mDisplayCity;
    }

    public int getTimeZone(DeviceType deviceType) {
        // The Type B time zone replaces the general one only for the three Type B family devices,
        // only for WT_APP cities, and only when it was given. GMIX_GBA_400 always gets mTimeZone
        // here, and mTimeZoneGBA is used only by isExtra.
        if ((deviceType == DeviceType.GSHOCK_TYPE_B_2KEY
                || deviceType == DeviceType.GSHOCK_TYPE_B_3KEY
                || deviceType == DeviceType.CASIO_STB_1000) && getCityType() == CityType.WT_APP
                && mTimeZoneTypeB != TIME_ZONE_UNSET) {
            return mTimeZoneTypeB;
        } else {
            return mTimeZone;
        }
    }

    public String getTimeZoneString(DeviceType deviceType) {
        // Formats the device-specific minute offset with GshockplusUtil.getTimeZone.
        return GshockplusUtil.getTimeZone(getTimeZone(deviceType));
    }

    public int getDstDiff(DeviceType deviceType) {
        if (deviceType == DeviceType.GSHOCK_TYPE_B_2KEY
                || deviceType == DeviceType.GSHOCK_TYPE_B_3KEY
                || deviceType == DeviceType.CASIO_STB_1000
                || deviceType == DeviceType.GMIX_GBA_400) {
            // Type B・GBA-400では世界時計アプリ都市のDST差を60分固定とする
            if (getCityType() == CityType.WT_APP) {
                return 60;
            }
        }
        return mDstDiff;
    }

    public int getDstRule(DeviceType deviceType) {
        // Rules 101 and 102 are swapped between device families: for rule 101 a Type B device gets
        // 25 and every other device gets 0; for rule 102 it is the other way round. This literal
        // 101 is a rule value and is separate from DST_FLAG_EXTRA.
        if (mDstRule == 101) {
            // Type B系では返すルール番号が異なる
            if (deviceType == DeviceType.GSHOCK_TYPE_B_2KEY
                    || deviceType == DeviceType.GSHOCK_TYPE_B_3KEY
                    || deviceType == DeviceType.CASIO_STB_1000) {
                return 25;
            } else {
                return 0;
            }
        } else if (mDstRule == 102) {
            // Type B系では返すルール番号が異なる
            if (deviceType == DeviceType.GSHOCK_TYPE_B_2KEY
                    || deviceType == DeviceType.GSHOCK_TYPE_B_3KEY
                    || deviceType == DeviceType.CASIO_STB_1000) {
                return 0;
            } else {
                return 25;
            }
        } else {
            return mDstRule;
        }
    }

    public LatLng getLatLng() {
        return mLatLng;
    }

    public String getIconFileName() {
        return mIconFileName;
    }

    public int getGroup() {
        return mGroup;
    }

    public String getTimeZoneId() {
        return mTimeZoneId;
    }

    public String getCode(DeviceType deviceType) {
        // An extra city reports CODE_EXTRA instead of its own code, so a city whose code cell was
        // empty or "×" (code left at CODE_EXTRA) and an extra city give the same answer.
        if (isExtra(deviceType)) {
            return CODE_EXTRA;
        } else {
            return mCode;
        }
    }

    public int getCityNoOnDstFlag(DeviceType deviceType) {
        // Extra cities always report DST_FLAG_EXTRA; otherwise GMIX_GBA_400 gets the GBA flag and
        // every other device gets the Type B flag.
        if (isExtra(deviceType)) {
            return DST_FLAG_EXTRA;
        } else if (deviceType == DeviceType.GMIX_GBA_400) {
            return mDstFlagGBA;
        } else {
            return mDstFlagTypeB;
        }
    }

    /**
     * サマータイムかどうかを委譲先のDstRulesに判定させます.<br>
     *
     * @param context    : コンテキスト
     * @param deviceType : 機種
     * @return : サマータイムの場合true、違えばfalse
     */
    @Deprecated
    public boolean isSummerTime(Context context, DeviceType deviceType) {
        // The application context must be a GshockplusApplicationBase, or the cast throws
        // ClassCastException; the check itself is done by its DstRules without an explicit time.
        return ((GshockplusApplicationBase) context.getApplicationContext())
                .getDstRules().isSummerTime(this, deviceType);
    }

    /**
     * サマータイムかどうかを委譲先のDstRulesに判定させます.<br>
     *
     * @param context    : コンテキスト
     * @param timeMillis : TIME
     * @param deviceType : 機種
     * @return : サマータイムの場合true、違えばfalse
     */
    public boolean isSummerTime(Context context, long timeMillis, DeviceType deviceType) {
        // Same delegation, but DstRules is asked about the given instant in milliseconds.
        return ((GshockplusApplicationBase) context.getApplicationContext())
                .getDstRules().isSummerTime(this, deviceType, timeMillis);
    }

    /**
     * タイムゾーンIDから、現在サマータイムかどうかを判定します。
     */
    @Deprecated
    public boolean isSummerTimeOnAndroidTimeZone() {

        // Dummies and cities loaded without a time zone ID cannot be checked this way and always
        // report no summer time.
        if (TextUtils.isEmpty(mTimeZoneId)) {
            //IDがない場合は判定しない
            return false;
        }
        TimeZone commonTimeZone = TimeCorrectInfo.getCommonTimeZone(mTimeZoneId);
        // The calendar comes from TimeCorrectInfo for the shared zone; a non-zero DST_OFFSET field
        // at that moment means summer time.
        Calendar calendar = TimeCorrectInfo.getCommonCalendar(commonTimeZone);
        return calendar.get(Calendar.DST_OFFSET) != 0;
    }

    public boolean isSummerTimeOnAndroidTimeZone(long timeMillis) {
        if (TextUtils.isEmpty(mTimeZoneId)) {
            //IDがない場合は判定しない
            return false;
        }
        TimeZone commonTimeZone = TimeCorrectInfo.getCommonTimeZone(mTimeZoneId);
        // Same check as the overload above, but the calendar is set to timeMillis instead of the
        // current time.
        Calendar calendar = TimeCorrectInfo.getCommonCalendar(commonTimeZone, timeMillis);
        return calendar.get(Calendar.DST_OFFSET) != 0;
    }


    @Override
    public int compareTo(CityInfo another) {
        String lhcity = getCity();
        String rhcity = another.getCity();

        if (lhcity == null) {
            return -1;
        }
        if (rhcity == null) {
            return 1;
        }
        //UTCを先頭にする
        if (isUtc()) {
            return -1;
        }
        if (another.isUtc()) {
            return 1;
        }
        return lhcity.compareTo(rhcity);
    }

    /**
     * 「都市, 国」形式の文字列を返却します.
     * 都市・国ともに空の場合は表示用都市名を返却します.
     *
     * @return : 都市名
     */
    @Override
    public String toString() {
        // Joins whichever names exist, e.g. "Tokyo" and "Japan" give "Tokyo, Japan", and a city
        // with only "Tokyo" gives "Tokyo". When both are empty, as for map points and dummies, the
        // display city is returned instead.
        if (!mCountry.isEmpty() || !mCity.isEmpty()) {
            if (mCountry.isEmpty()) {
                return mCity;
            } else if (mCity.isEmpty()) {
                return mCountry;
            } else {
                return mCity + ", " + mCountry;
            }
        } else {
            return mDisplayCity;
        }
    }

    /**
     * Converts three fixed "city, country" strings into the strings toString now produces for
     * those cities after the constructor's renaming, e.g. "Macau, China" becomes "Macao, Macao
     * SAR". Any other input is returned unchanged.
     */
    public static String replaceToStringIfNeeded(String cityDotCountry) {
        // 旧表記を新表記に置き換える
        if ("Hong Kong, Hong Kong".equals(cityDotCountry)) {
            return "Hong Kong, Hong Kong SAR";
        }
        if ("Taipei, Taiwan".equals(cityDotCountry)) {
            return "Taipei, Taiwan Region";
        }
        if ("Macau, China".equals(cityDotCountry)) {
            return "Macao, Macao SAR";
        }
        return cityDotCountry;
    }

    /**
     * CityInfoの生成クラス
     */
    public static final class Builder {
        /**
         * Sentinel for a city number that was never set or failed to parse; build() refuses it.
         */
        private static final int UNSET_CITY_NO = Integer.MIN_VALUE;
        /**
         * Marks a cell with no data in the per-device columns; the setters for those columns
         * ignore it, so the defaults below stay in place.
         */
        private static final String NO_DATA_STR = "×";
        private String mCity = null;
        private String mCountry = null;
        private int mCityNo = UNSET_CITY_NO;
        private String mDisplayCity = null;
        /**
         * Time zone, DST difference and rule default to 0 when a row has no value or an unparsable
         * one.
         */
        private int mTimeZone = NO_UTC;
        private int mDstDiff = NO_UTC;
        private int mDstRule = NO_UTC;
        private LatLng mLatLng = null;
        private String mIconFileName = null;
        /**
         * -1 when no group is given; Loader sets "1" for every map point.
         */
        private int mGroup = -1;
        private String mTimeZoneId = null;
        private boolean mIsCity100 = false;
        private boolean mIsCity309 = false;
        private int mTimeZoneTypeB = TIME_ZONE_UNSET;
        private int mTimeZoneGBA = TIME_ZONE_UNSET;
        /**
         * With the code at CODE_EXTRA and both flags at DST_FLAG_EXTRA, a city built without these
         * columns is extra for every device.
         */
        private String mCode = CODE_EXTRA;
        private int mDstFlagTypeB = DST_FLAG_EXTRA;
        private int mDstFlagGBA = DST_FLAG_EXTRA;

        /**
         * Throws IllegalStateException when setCityNo never stored a number; every other field has
         * a default, so this is the only check.
         */
        public CityInfo build() {
            if (mCityNo == UNSET_CITY_NO) {
                throw new IllegalStateException("Unset CityNo.");
            }
            return new CityInfo(mCity, mCountry, mCityNo, mDisplayCity,
                    mTimeZone, mDstDiff, mDstRule, mLatLng,
                    mIconFileName, mGroup, mTimeZoneId,
                    mIsCity100, mIsCity309,
                    mTimeZoneTypeB, mTimeZoneGBA,
                    mCode, mDstFlagTypeB, mDstFlagGBA);
        }

        public Builder setCity(String city) {
            mCity = city;
            return this;
        }

        public Builder setCountry(String country) {
            mCountry = country;
            return this;
        }

        public int getCityNo() {
            return mCityNo;
        }

        /**
         * An empty string leaves the number unchanged. A parse failure is only logged, so the
         * sentinel can remain and build() then throws.
         */
        public Builder setCityNo(String no) {
            if (!TextUtils.isEmpty(no)) {
                try {
                    mCityNo = Integer.parseInt(no);
                } catch (NumberFormatException e) {
                    Log.w(Log.Tag.OTHER, "Unknown value:" + no, e);
                }
            }
            return this;
        }

        public Builder setDisplayCity(String displayCity) {
            mDisplayCity = displayCity;
            return this;
        }

        /**
         * The value is in hours and may be fractional, e.g. "5.5" gives 330 and "-3.5" gives -210.
         * An empty or unparsable value keeps the previous minutes, which is how download overlays
         * leave fields untouched.
         */
        public Builder setTimeZone(String minuteTimeZone) {
            if (!TextUtils.isEmpty(minuteTimeZone)) {
                try {
                    mTimeZone = parseHourToMinite(minuteTimeZone);
                } catch (NumberFormatException e) {
                    Log.w(Log.Tag.OTHER, "Unknown value:" + minuteTimeZone, e);
                }
            }
            return this;
        }

        /**
         * Same hours-to-minutes conversion as setTimeZone, e.g. "1" gives 60 and "0.5" gives 30.
         */
        public Builder setDstDiff(String minuteDstDiff) {
            if (!TextUtils.isEmpty(minuteDstDiff)) {
                try {
                    mDstDiff = parseHourToMinite(minuteDstDiff);
                } catch (NumberFormatException e) {
                    Log.w(Log.Tag.OTHER, "Unknown value:" + minuteDstDiff, e);
                }
            }
            return this;
        }

        public Builder setDstRule(String no) {
            if (!TextUtils.isEmpty(no)) {
                try {
                    mDstRule = Integer.parseInt(no);
                } catch (NumberFormatException e) {
                    Log.w(Log.Tag.OTHER, "Unknown value:" + no, e);
                }
            }
            return this;
        }

        /**
         * Both values are required; if one is empty or either fails to parse, the previous
         * location (null by default) is kept. Callers must pass latitude first.
         */
        public Builder setLatLng(String lat, String lng) {
            if (!TextUtils.isEmpty(lat) && !TextUtils.isEmpty(lng)) {
                try {
                    mLatLng = new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));
                } catch (NumberFormatException e) {
                    Log.w(Log.Tag.OTHER, "Unknown value:" + lat + ", " + lng, e);
                }
            }
            return this;
        }

        public Builder setIconFileName(String iconFileName) {
            if (!TextUtils.isEmpty(iconFileName)) {
                // Dashes become underscores and the part from the last dot on is removed, e.g.
                // "tokyo-night.png" becomes "tokyo_night". A name whose only dot is at index 0,
                // such as ".png", is kept whole.
                String temp = iconFileName.replace('-', '_');
                int offset = temp.lastIndexOf(".");
                mIconFileName = offset > 0 ? temp.substring(0, offset) : temp;
            }
            return this;
        }

        /**
         * Unparsable input keeps the previous group, -1 by default.
         */
        public Builder setGroup(String select) {
            if (!TextUtils.isEmpty(select)) {
                try {
                    mGroup = Integer.parseInt(select);
                } catch (NumberFormatException e) {
                    Log.w(Log.Tag.OTHER, "Unknown value:" + select, e);
                }
            }
            return this;
        }

        /**
         * The city is filled from the text after the last "/" only when no city was set yet, e.g.
         * "Asia/Tokyo" gives "Tokyo" and "UTC" gives "UTC". Call setCity first to keep an explicit
         * name. A null ID throws NullPointerException from split.
         */
        public Builder setTimeZoneId(String timeZoneId) {
            mTimeZoneId = timeZoneId;
            if (mCity == null) {
                String[] ary = timeZoneId.split("/");
                if (ary != null && ary.length > 0) {
                    mCity = ary[(ary.length - 1)];
                }
            }
            return this;
        }

        public Builder setIsCity100(boolean containsCity100) {
            mIsCity100 = containsCity100;
            return this;
        }

        public Builder setIsCity309(boolean containsCity309) {
            mIsCity309 = containsCity309;
            return this;
        }

        public Builder setTimeZoneTypeB(String endTime) {
            // Empty cells and "×" keep TIME_ZONE_UNSET; any other value is read as hours and
            // stored as minutes.
            if (!TextUtils.isEmpty(endTime) && !NO_DATA_STR.equals(endTime)) {
                try {
                    mTimeZoneTypeB = parseHourToMinite(endTime);
                } catch (NumberFormatException e) {
                    Log.w(Log.Tag.OTHER, "Unknown value:" + endTime, e);
                }
            }
            return this;
        }

        public Builder setTimeZoneGBA(String endTime) {
            if (!TextUtils.isEmpty(endTime) && !NO_DATA_STR.equals(endTime)) {
                try {
                    mTimeZoneGBA = parseHourToMinite(endTime);
                } catch (NumberFormatException e) {
                    Log.w(Log.Tag.OTHER, "Unknown value:" + endTime, e);
                }
            }
            return this;
        }

        public Builder setCode(String code) {
            // Empty cells and "×" leave the code at CODE_EXTRA.
            if (!TextUtils.isEmpty(code) && !NO_DATA_STR.equals(code)) {
                mCode = code;
            }
            return this;
        }

        public Builder setDstFlagTypeB(String no) {
            // Empty cells and "×" leave DST_FLAG_EXTRA. Because one is subtracted, a file value of
            // 102 becomes 101 and marks the city as extra.
            if (!TextUtils.isEmpty(no) && !NO_DATA_STR.equals(no)) {
                try {
                    // 0 -> -1, 1 -> 0, 100 -> 99, 101 -> 100.
                    mDstFlagTypeB = Integer.parseInt(no) - 1;
                } catch (NumberFormatException e) {
                    Log.w(Log.Tag.OTHER, "Unknown value:" + no, e);
                }
            }
            return this;
        }

        public Builder setDstFlagGBA(String no) {
            // Same rules as setDstFlagTypeB: a file value of 102 becomes DST_FLAG_EXTRA, while
            // empty cells and "×" keep that default.
            if (!TextUtils.isEmpty(no) && !NO_DATA_STR.equals(no)) {
                try {
                    // 0 -> -1, 1 -> 0, 100 -> 99, 101 -> 100.
                    mDstFlagGBA = Integer.parseInt(no) - 1;
                } catch (NumberFormatException e) {
                    Log.w(Log.Tag.OTHER, "Unknown value:" + no, e);
                }
            }
            return this;
        }
    }

    /**
     * 都市マスタロード定義
     */
    public static final class Loader {

        /**
         * 世界時計都市リストのカラム位置
         */
        private static class IndexWTCity {
            /**
             * Zero-based column positions in a world-time city row; each index is the previous one
             * plus one.
             */
            public static final int CITY_NO = 0;                // 都市番号
            public static final int TIMEZONE = CITY_NO + 1;        // タイムゾーン
            public static final int DST_DIFF = TIMEZONE + 1;    // サマータイム時間
            public static final int DST_RULE = DST_DIFF + 1;    // サマータイムルール
            public static final int CITY = DST_RULE + 1;                // 都市名
            public static final int DISPLAY_CITY = CITY + 1;    // 表示用都市
            public static final int COUNTRY = DISPLAY_CITY + 1;    // 国
            public static final int ICON_FILE_NAME = COUNTRY + 1;//アイコン
            public static final int LONGITUDE = ICON_FILE_NAME + 1;//経度
            public static final int LATITUDE = LONGITUDE + 1;        //緯度
            public static final int GROUP = LATITUDE + 1;            //グループ
            public static final int IS_CITY100 = GROUP + 1;        // On 世界時計100都市リスト
            public static final int IS_CITY309 = IS_CITY100 + 1;
            public static final int TIMEZONE_TYPE_B = IS_CITY309 + 1; // 配列コード用タイムゾーン(タイプB)
            public static final int TIMEZONE_GBA = TIMEZONE_TYPE_B + 1;
            public static final int CODE = TIMEZONE_GBA + 1;            // 配列コード用都市名，"×"の場合あり
            public static final int DST_FLAG_TYPE_B = CODE + 1;    // 配列コード用DSTフラグ
            public static final int DST_FLAG_GBA = DST_FLAG_TYPE_B + 1;
            /**
             * A bundled row needs all 18 columns; any shorter row is skipped.
             */
            public static final int MIN_LENGTH = DST_FLAG_GBA + 1;    // フィールド長
            /**
             * Download rows need only the first four columns: number, time zone, DST difference
             * and rule.
             */
            public static final int DOWNLOAD_DATA_MIN_LENGTH = DST_RULE + 1;    // フィールド長
        }

        /**
         * プリセット都市リストのカラム位置
         */
        private static class IndexPreset {
            /**
             * The first column (NO) is not read by the loader; the app city number is taken from
             * the CITY_NO column at index 4.
             */
            public static final int NO = 0;
            public static final int TIMEZONE = NO + 1;
            public static final int DST_DIFF = TIMEZONE + 1;
            public static final int DST_RULE = DST_DIFF + 1;
            public static final int CITY_NO = DST_RULE + 1;
            public static final int CITY = CITY_NO + 1;
            public static final int DISPLAY_CITY = CITY + 1;

            public static final int MIN_LENGTH = DISPLAY_CITY + 1;
        }

        /**
         * HT都市リストのカラム位置
         */
        private static class IndexHTCity {
            public static final int CITY_NO = 0;                    // 都市ID
            public static final int TIMEZONE = CITY_NO + 1;            // タイムゾーン（GMTとの時差，時間）
            public static final int DST_DIFF = TIMEZONE + 1;        // サマータイムの時間
            public static final int DST_RULE = DST_DIFF + 1;        // サマータイムルール
            /**
             * A time zone ID such as "Asia/Tokyo"; setTimeZoneId also derives the city name from
             * it.
             */
            public static final int TIMEZONE_ID = DST_RULE + 1; // Javaのタイムゾーン
            public static final int DISPLAY_CITY = TIMEZONE_ID + 1;    // 都市名
            // 次のフィールド数
            public static final int MIN_LENGTH = DISPLAY_CITY + 1;
            /**
             * Download rows and the HT check need only the first four columns.
             */
            public static final int DOWNLOAD_DATA_MIN_LENGTH = DST_RULE + 1;                // フィールド長
        }

        /**
         * HT追加都市リストのカラム位置
         */
        private static class IndexHTCityAdd {
            /**
             * Unlike the other lists, the city number comes last here, after the time zone ID and
             * display city.
             */
            public static final int TIMEZONE_ID = 0;                    // Javaのタイムゾーン
            public static final int DISPLAY_CITY = TIMEZONE_ID + 1;    // 都市名
            public static final int CITY_NO = DISPLAY_CITY + 1;                // 都市ID
            public static final int DOWNLOAD_DATA_MIN_LENGTH = CITY_NO + 1;                // フィールド長
        }

        /**
         * マップポイントリストのカラム位置
         */
        private static class IndexMapPoint {
            public static final int CITY_NO = 0;                    // 都市ID
            public static final int TIMEZONE = CITY_NO + 1;            // タイムゾーン（GMTとの時差，時間）
            public static final int LONGITUDE = TIMEZONE + 1;        // 経度
            public static final int LATITUDE = LONGITUDE + 1;        // 緯度
            // 次のフィールド数
            public static final int MIN_LENGTH = LATITUDE + 1;
        }

        /**
         * Filled by loadCityList in the order WT, map points, presets, HT; getCityInfoList hands
         * out this same list object.
         */
        private final List<CityInfo> mCityList = new ArrayList<>();
        private final GshockplusApplicationBase mApplication;
        /**
         * Fixed when the Loader is created; a change in the DST version later needs a new Loader
         * to take effect.
         */
        private final boolean mUseDownloadData;
        /**
         * Set by loadCityList to the first city numbered 0; it stays null until loadCityList has
         * run.
         */
        private CityInfo mUtcCityInfo = null;

        /**
         * コンストラクタ。
         * ダウンロードデータを利用するか否かを判定して保持します。
         *
         * @param application : Applicationインスタンス
         */
        public Loader(GshockplusApplicationBase application) {
            mApplication = application;
            // Decides once whether the downloaded CITY_WT, SELECTION, CITY_HT and CITY_HTADD files
            // are laid over the bundled lists.
            mUseDownloadData = mApplication.getDstVersion().isUseDownloadFile();
        }

        /**
         * 都市マスタを読み込みます。<br>
         */
        public void loadCityList() {
            // Clearing first makes a repeat call replace the list instead of appending duplicates.
            mCityList.clear();
            mUtcCityInfo = null;

            // The call order sets the list order, and it decides which city numbered 0 is found
            // first as UTC.
            loadWTCityList();
            loadMapPointList();
            loadPresetList();
            loadHTCityList();

            // Only the first city numbered 0 is kept; any later ones stay in the list but are not
            // used as the UTC entry.
            for (CityInfo cityInfo : mCityList) {
                if (cityInfo.isUtc()) {
                    mUtcCityInfo = cityInfo;
                    break;
                }
            }
            if (mUtcCityInfo == null) {
                // A missing UTC city, for example because every list path is null, stops loading
                // with an unchecked exception.
                throw new RuntimeException("No UTC city data.");
            }
        }

        public List<CityInfo> getCityInfoList() {
            return mCityList;
        }

        public CityInfo getUtcCityInfo() {
            return mUtcCityInfo;
        }

        /**
         * 世界時計都市リストを読み込む。
         * 更新データがある場合はTZ/DST情報を上書きする。
         */
        private void loadWTCityList() {
            // A null path in the config means this list is not part of the app, and nothing is
            // added.
            String path = mApplication.getConfig().mWTCityListFilePath;
            if (path == null) {
                return;
            }

            List<Builder> dataList = new ArrayList<>();
            boolean isFirst = true;
            FileReader reader = null;

            try {

                reader = FileReader.createFromAssets(mApplication, path);

                String line;
                while ((line = reader.readLine()) != null) {
                    // 今回は、1行目はコメント行なので、1行目は読み飛ばす
                    if (isFirst) {
                        isFirst = false;
                        continue;
                    }

                    String[] buff = line.split(",");
                    // String.split drops trailing empty fields, so a row whose last columns are
                    // blank counts as too short and is skipped entirely.
                    if (buff.length < IndexWTCity.MIN_LENGTH) {
                        Log.w(Log.Tag.OTHER, "Unknown value:" + line);
                        continue;
                    }
                    String no = buff[IndexWTCity.CITY_NO];
                    String timeZone = buff[IndexWTCity.TIMEZONE];
                    String dstDiff = buff[IndexWTCity.DST_DIFF];
                    String dstRule = buff[IndexWTCity.DST_RULE];
                    String city = buff[IndexWTCity.CITY];
                    String displayCity = buff[IndexWTCity.DISPLAY_CITY];
                    String country = buff[IndexWTCity.COUNTRY];
                    String iconFileName = buff[IndexWTCity.ICON_FILE_NAME];
                    String longitude = buff[IndexWTCity.LONGITUDE];
                    String latitude = buff[IndexWTCity.LATITUDE];
                    String group = buff[IndexWTCity.GROUP];
                    // Any non-empty cell counts as membership; the cell's value is not read.
                    boolean isCity100 = !TextUtils.isEmpty(buff[IndexWTCity.IS_CITY100]);
                    boolean isCity309 = !TextUtils.isEmpty(buff[IndexWTCity.IS_CITY309]);
                    String timeZoneTypeB = buff[IndexWTCity.TIMEZONE_TYPE_B];
                    String timeZoneGBA = buff[IndexWTCity.TIMEZONE_GBA];
                    String code = buff[IndexWTCity.CODE];
                    String dstFlagTypeB = buff[IndexWTCity.DST_FLAG_TYPE_B];
                    String dstFlagGBA = buff[IndexWTCity.DST_FLAG_GBA];

                    try {

                        Builder builder = new Builder();
                        builder.setCityNo(no)
                                .setTimeZone(timeZone)
                                .setDstDiff(dstDiff)
                                .setDstRule(dstRule);

                        builder.setCity(city)
                                .setDisplayCity(displayCity)
                                .setCountry(country)
                                .setIconFileName(iconFileName);

                        // setLatLng takes latitude first, although the file stores longitude
                        // before latitude.
                        builder.setLatLng(latitude, longitude)
                                .setGroup(group);

                        builder.setIsCity100(isCity100)
                                .setIsCity309(isCity309)
                                .setTimeZoneTypeB(timeZoneTypeB)
                                .setTimeZoneGBA(timeZoneGBA);

                        builder.setCode(code)
                                .setDstFlagTypeB(dstFlagTypeB)
                                .setDstFlagGBA(dstFlagGBA);

                        // Builders are kept unbuilt so the download overlay below can still change
                        // their time zone and DST values.
                        dataList.add(builder);

                    } catch (IllegalStateException e) {
                        Log.w(Log.Tag.OTHER, "Unknown value:" + line, e);
                    }
                }
            } catch (IOException e) {
                Log.w(Log.Tag.OTHER, "catch:", e);
            } finally {
                if (reader != null) {
                    reader.close();
                }
            }

            // 更新データがある場合には、更新データを利用する
            if (mUseDownloadData) {
                File file = DstFile.CITY_WT.getFile(mApplication);
                if (file.exists()) {

                    reader = null;
                    try {
                        isFirst = true;
                        reader = FileReader.createFromFile(file);

                        String line;
                        while ((line = reader.readLine()) != null) {
                            // 今回は、1行目はコメント行なので、1行目は読み飛ばす
                            if (isFirst) {
                                isFirst = false;
                                continue;
                            }

                            String[] buff = line.split(",");
                            // Only the first four columns are read, so shorter rows are skipped
                            // and extra columns are ignored.
                            if (buff.length < IndexWTCity.DOWNLOAD_DATA_MIN_LENGTH) {
                                Log.w(Log.Tag.OTHER, "Unknown value:" + line);
                                continue;
                            }
                            String no = buff[IndexWTCity.CITY_NO];
                            String timeZone = buff[IndexWTCity.TIMEZONE];
                            String dstDiff = buff[IndexWTCity.DST_DIFF];
                            String dstRule = buff[IndexWTCity.DST_RULE];

                            try {
                                // The number is parsed through a Builder so it follows the same
                                // rules as the bundled list. Only the first city with that number
                                // is updated, and numbers not in the bundled list are ignored.
                                Builder targetBuilder = new Builder();
                                targetBuilder.setCityNo(no);
                                for (Builder builder : dataList) {
                                    if (builder.getCityNo() == targetBuilder.getCityNo()) {
                                        // 既に同一の都市Noのデータが存在するため上書き
                                        builder.setTimeZone(timeZone)
                                                .setDstDiff(dstDiff)
                                                .setDstRule(dstRule);
                                        break;
                                    }
                                }
                            } catch (IllegalStateException e) {
                                Log.w(Log.Tag.OTHER, "Unknown value:" + line, e);
                            }
                        }
                    } catch (IOException e) {
                        Log.w(Log.Tag.OTHER, "catch:", e);
                    } finally {
                        if (reader != null) {
                            reader.close();
                        }
                    }
                }
            }
            // Building happens last so each city reflects the download overlay; a builder without
            // a city number makes build() throw here.
            for (Builder builder : dataList) {
                mCityList.add(builder.build());
            }
        }

        /**
         * 世界時計アプリの都市リストの内容からファイルが正常かチェックします。
         *
         * @param file : 世界時計アプリの都市ファイル
         * @return : 正常時true、異常時false
         */
        public static boolean checkCityWtFile(File file) {
            // Validates a downloaded world-time file. The first line is a header holding the
            // expected per-column sums, with time zone and DST difference written in hours. Data
            // rows must be numbered 0, 1, 2 and so on without gaps. For example, header "3,18,2,5"
            // with rows numbered 0, 1 and 2 expects those numbers to sum to 3, time zones to 1080
            // minutes, DST differences to 120 minutes and rules to 5.
            if (!file.exists()) {
                Log.w(Log.Tag.OTHER, "checkCityWtFile() file is not found.");
                return false;
            }

            boolean isFirst;
            CheckFileResult result = CheckFileResult.NO_DATA;

            FileReader reader = null;
            String line = null;

            String[] buff;
            try {
                reader = FileReader.createFromFile(file);

                isFirst = true;
                // One slot per checked column; -1 in size[0] means that no header has been read
                // yet.
                int[] size = new int[IndexWTCity.DOWNLOAD_DATA_MIN_LENGTH];
                int[] count = new int[IndexWTCity.DOWNLOAD_DATA_MIN_LENGTH];
                Arrays.fill(size, -1);
                Arrays.fill(count, 0);
                int preNo = -1;
                while ((line = reader.readLine()) != null) {
                    buff = line.split(",");
                    if (buff.length < IndexWTCity.DOWNLOAD_DATA_MIN_LENGTH) {
                        Log.w(Log.Tag.OTHER, "Unknown value:" + line);
                        result = CheckFileResult.FORMAT_ERR;
                        break;
                    }

                    // Unlike the loaders, the check treats the first line as the header of
                    // expected sums rather than skipping it.
                    if (isFirst) {
                        // IndexHTCity positions 0 to 3 are the same columns as IndexWTCity's
                        // number, time zone, DST difference and rule.
                        size[IndexHTCity.CITY_NO] = Integer.parseInt(buff[IndexHTCity.CITY_NO]);
                        size[IndexHTCity.TIMEZONE] = parseHourToMinite(buff[IndexHTCity.TIMEZONE]);
                        size[IndexHTCity.DST_DIFF] = parseHourToMinite(buff[IndexHTCity.DST_DIFF]);
                        size[IndexHTCity.DST_RULE] = Integer.parseInt(buff[IndexHTCity.DST_RULE]);
                        isFirst = false;
                        continue;
                    }

                    int no = Integer.parseInt(buff[IndexWTCity.CITY_NO]);
                    int timeZone = parseHourToMinite(buff[IndexWTCity.TIMEZONE]);
                    int dstDiff = parseHourToMinite(buff[IndexWTCity.DST_DIFF]);
                    int dstRule = Integer.parseInt(buff[IndexWTCity.DST_RULE]);
                    // Sums are taken before the row is validated, but they are used only when no
                    // row failed.
                    count[IndexHTCity.CITY_NO] += no;
                    count[IndexHTCity.TIMEZONE] += timeZone;
                    count[IndexHTCity.DST_DIFF] += dstDiff;
                    count[IndexHTCity.DST_RULE] += dstRule;

                    // preNo starts at -1, so the first data row must be numbered 0, and each later
                    // row must be exactly one more than the previous one.
                    preNo++;
                    if (preNo != no) {
                        Log.w(Log.Tag.OTHER, "invalid city no:" + line);
                        result = CheckFileResult.FORMAT_ERR;
                        break;
                    }
                    //GMT±14時間以内
                    if (timeZone < -840 || 840 < timeZone) {
                        Log.w(Log.Tag.OTHER, "invalid timezone:" + line);
                        result = CheckFileResult.FORMAT_ERR;
                        break;
                    }
                    // Only DST differences of 0, 30, 60 and 120 minutes are accepted, e.g. "0.5"
                    // in the file passes as 30.
                    if (dstDiff != 0 && dstDiff != 30 && dstDiff != 60 && dstDiff != 120) {
                        Log.w(Log.Tag.OTHER, "invalid dst-diff:" + line);
                        result = CheckFileResult.FORMAT_ERR;
                        break;
                    }
                    // Rules 0 to 45 pass, and so do 101 and 102, which getDstRule remaps per
                    // device.
                    if ((dstRule < 0 || 45 < dstRule) && dstRule != 101 && dstRule != 102) {
                        Log.w(Log.Tag.OTHER, "invalid dst-rule:" + line);
                        result = CheckFileResult.FORMAT_ERR;
                        break;
                    }
                    preNo = no;
                }
                // An empty file never sets size[0], so it stays NO_DATA and fails. A header with
                // no data rows passes only if every expected sum is 0.
                if (size[0] != -1
                        && result != CheckFileResult.FORMAT_ERR) {
                    // all size list
                    boolean isCheck = true;
                    for (int i = 0; i < size.length; i++) {
                        // All four sums must match exactly; a single mismatch gives
                        // SIZE_CHECK_ERR.
                        isCheck = isCheck && (size[i] == count[i]);
                    }
                    result = isCheck ? CheckFileResult.SUCCESS : CheckFileResult.SIZE_CHECK_ERR;
                    if (!isCheck) {
                        Log.w(Log.Tag.OTHER, "checkCityWtFile size="
                                + Arrays.toString(size) + ", count=" + Arrays.toString(count));
                    }
                }

            } catch (IOException e) {
                // An I/O failure leaves the result at NO_DATA or at what the loop set, neither of
                // which counts as success.
                Log.w(Log.Tag.OTHER, "catch:", e);
            } catch (NumberFormatException e) {
                Log.w(Log.Tag.OTHER, "Unknown value:" + line, e);
                // Any unparsable number, in the header or in a data row, fails the whole file.
                result = CheckFileResult.FORMAT_ERR;
            } finally {
                if (reader != null) {
                    reader.close();
                }
            }

            // Only SUCCESS counts as valid; NO_DATA, FORMAT_ERR and SIZE_CHECK_ERR all return
            // false.
            boolean ret = result == CheckFileResult.SUCCESS;
            Log.d(Log.Tag.OTHER, "checkCityWtFile() ret=" + ret);
            Log.d(Log.Tag.OTHER, "[VALD] " + file.getName() + ", result=" + result);
            return ret;
        }

        /**
         * アプリ提供分のプリセット都市のロードを行う
         * TZ/DST情報を読み込みます
         */
        private void loadPresetList() {
            // Loads the preset cities from assets, then lays the downloaded SELECTION values over
            // them, and appends them to mCityList after map points.
            String path = mApplication.getConfig().mDstSelectionFilePath;
            if (path == null) {
                return;
            }
            List<Builder> builders = new ArrayList<>();
            boolean isFirst = true;
            {
                FileReader reader = null;
                try {
                    reader = FileReader.createFromAssets(mApplication, path);

                    String line;
                    while ((line = reader.readLine()) != null) {
                        if (isFirst) {
                            isFirst = false;
                            continue;
                        }
                        String[] buff = line.split(",");
                        if (buff.length < IndexPreset.MIN_LENGTH) {
                            Log.w(Log.Tag.OTHER, "Unknown value:" + line);
                            continue;
                        }

                        String timeZone = buff[IndexPreset.TIMEZONE];
                        String dstDiff = buff[IndexPreset.DST_DIFF];
                        String dstRule = buff[IndexPreset.DST_RULE];
                        // This column holds the app city number (10000 plus the file's number),
                        // which the download overlay below matches against.
                        String no = buff[IndexPreset.CITY_NO];
                        String city = buff[IndexPreset.CITY];
                        String displayCity = buff[IndexPreset.DISPLAY_CITY];

                        try {
                            Builder builder = new Builder();
                            builder.setCityNo(no)
                                    .setTimeZone(timeZone)
                                    .setDstDiff(dstDiff)
                                    .setDstRule(dstRule);

                            builder.setCity(city)
                                    .setDisplayCity(displayCity);

                            builders.add(builder);
                        } catch (IllegalStateException e) {
                            Log.w(Log.Tag.OTHER, "Unknown value:" + line, e);
                        }
                    }
                } catch (IOException e) {
                    Log.w(Log.Tag.OTHER, "catch:", e);
                } finally {
                    if (reader != null) {
                        reader.close();
                    }
                }
            }

            // 更新データがある場合には、更新データを利用する
            if (mUseDownloadData) {
                File file = DstFile.SELECTION.getFile(mApplication);
                if (file.exists()) {
                    FileReader reader = null;
                    try {
                        isFirst = true;
                        reader = FileReader.createFromFile(file);

                        String line;
                        while ((line = reader.readLine()) != null) {
                            // 今回は、1行目はコメント行なので、1行目は読み飛ばす
                            if (isFirst) {
                                isFirst = false;
                                continue;
                            }
                            String[] buff = line.split(",");
                            // Download preset rows use fixed positions 0 to 3 for number, time
                            // zone, DST difference and rule, rather than IndexPreset.
                            if (buff.length < 4) {
                                Log.w(Log.Tag.OTHER, "Unknown value:" + line);
                                continue;
                            }
                            String no = buff[0];
                            String timeZone = buff[1];
                            String dstDiff = buff[2];
                            String dstRule = buff[3];

                            try {
                                // The file number is the bare preset number, e.g. "5" matches the
                                // builder numbered 10005; only the first match is updated, and
                                // numbers without a match are ignored.
                                int num = Integer.parseInt(no);
                                for (Builder builder : builders) {
                                    // プリセット都市の都市Noは、アプリ内では 10000+no として扱う
                                    if (builder.getCityNo() == num + 10000) {
                                        builder.setTimeZone(timeZone)
                                                .setDstDiff(dstDiff)
                                                .setDstRule(dstRule);
                                        break;
                                    }
                                }
                            } catch (IllegalStateException e) {
                                Log.w(Log.Tag.OTHER, "Unknown value:" + line, e);
                            }
                        }
                    } catch (IOException e) {
                        Log.w(Log.Tag.OTHER, "catch:", e);
                    } finally {
                        if (reader != null) {
                            reader.close();
                        }

                    }
                }
            }
            // Presets are built after the overlay, so they carry any downloaded time zone and DST
            // values.
            for (Builder builder : builders) {
                mCityList.add(builder.build());
            }
        }

        /**
         * マップポイントの都市リストを読み込む
         */
        private void loadMapPointList() {
            // Map points are built immediately and have no download overlay; they carry only a
            // number, time zone, location and group 1.
            String path = mApplication.getConfig().mMapPointListFilePath;
            if (path == null) {
                return;
            }

            boolean isFirst = true;
            FileReader reader = null;
            try {
                reader = FileReader.createFromAssets(mApplication, path);
                String line;
                while ((line = reader.readLine()) != null) {
                    // 今回は、1行目はコメント行なので、1行目は読み飛ばす
                    if (isFirst) {
                        isFirst = false;
                        continue;
                    }

                    String[] buff = line.split(",");
                    if (buff.length < IndexMapPoint.MIN_LENGTH) {
                        Log.w(Log.Tag.OTHER, "Unknown value:" + line);
                        continue;
                    }
                    String no = buff[IndexMapPoint.CITY_NO];
                    String timeZone = buff[IndexMapPoint.TIMEZONE];
                    String longitude = buff[IndexMapPoint.LONGITUDE];
                    String latitude = buff[IndexMapPoint.LATITUDE];

                    try {
                        Builder builder = new Builder();

                        // DST difference and rule keep their default of 0, and the code and flags
                        // keep the extra defaults.
                        builder.setCityNo(no)
                                .setTimeZone(timeZone);

                        builder.setLatLng(latitude, longitude)
                                .setGroup("1");

                        // Unlike the WT and HT lists, build() runs inside the try, so a row
                        // without a usable number is logged and skipped here.
                        mCityList.add(builder.build());
                    } catch (IllegalStateException e) {
                        Log.w(Log.Tag.OTHER, "Unknown value:" + line, e);
                    }
                }
            } catch (IOException e) {
                Log.w(Log.Tag.OTHER, "catch:", e);
            } finally {
                if (reader != null) {
                    reader.close();
                }

            }
        }

        /**
         * HT都市リストを読み込む。
         * 更新データがある場合はTZ/DST情報、タイムゾーンID、都市名を反映する。
         */
        private void loadHTCityList() {
            // Loads HT cities, lays the downloaded CITY_HT values over them (adding unknown
            // numbers), then applies CITY_HTADD names, and appends the result last.
            String path = mApplication.getConfig().mHTCityListFilePath;

            if (path == null) {
                return;
            }

            List<Builder> builders = new ArrayList<>();

            boolean isFirst = true;

            FileReader reader = null;

            try {
                reader = FileReader.createFromAssets(mApplication, path);


                String line;
                while ((line = reader.readLine()) != null) {
                    // 今回は、1行目はコメント行なので、1行目は読み飛ばす
                    if (isFirst) {
                        isFirst = false;
                        continue;
                    }

                    String[] buff = line.split(",");
                    if (buff.length < IndexHTCity.MIN_LENGTH) {
                        Log.w(Log.Tag.OTHER, "Unknown value:" + line);
                        continue;
                    }
                    String no = buff[IndexHTCity.CITY_NO];
                    String timeZone = buff[IndexHTCity.TIMEZONE];
                    String dstDiff = buff[IndexHTCity.DST_DIFF];
                    String dstRule = buff[IndexHTCity.DST_RULE];
                    String timeZoneId = buff[IndexHTCity.TIMEZONE_ID];
                    String displayCity = buff[IndexHTCity.DISPLAY_CITY];

                    try {
                        Builder builder = new Builder();

                        builder.setCityNo(no)
                                .setTimeZone(timeZone)
                                .setDstDiff(dstDiff)
                                .setDstRule(dstRule);
                        // No city is set on this builder, so setTimeZoneId fills the city from the
                        // ID tail, e.g. "Europe/Paris" gives "Paris".
                        builder.setTimeZoneId(timeZoneId)
                                .setDisplayCity(displayCity);
                        builders.add(builder);

                    } catch (IllegalStateException e) {
                        Log.w(Log.Tag.OTHER, "Unknown value:" + line, e);
                    }
                }
            } catch (IOException e) {
                Log.w(Log.Tag.OTHER, "catch:", e);
            } finally {
                if (reader != null) {
                    reader.close();
                }
            }

            // 更新データがある場合には、更新データを利用する
            if (mUseDownloadData) {
                // Unlike the WT and preset overlays, a number missing from the bundled list is
                // added as a new builder with only number, time zone and DST values.
                File file = DstFile.CITY_HT.getFile(mApplication);
                if (file.exists()) {

                    FileReader dataFileReader = null;
                    try {
                        isFirst = true;
                        dataFileReader = FileReader.createFromFile(file);

                        String htDataLine;
                        while ((htDataLine = dataFileReader.readLine()) != null) {
                            // 今回は、1行目はコメント行なので、1行目は読み飛ばす
                            if (isFirst) {
                                isFirst = false;
                                continue;
                            }
                            String[] htData = htDataLine.split(",");
                            if (htData.length < IndexHTCity.DOWNLOAD_DATA_MIN_LENGTH) {
                                Log.w(Log.Tag.OTHER, "Unknown value:" + htDataLine);
                                continue;
                            }
                            String no = htData[IndexHTCity.CITY_NO];
                            String timeZone = htData[IndexHTCity.TIMEZONE];
                            String dstDiff = htData[IndexHTCity.DST_DIFF];
                            String dstRule = htData[IndexHTCity.DST_RULE];
                            try {
                                // The throwaway builder parses the number; when an existing city
                                // matches, it is replaced by that city so the setters below update
                                // it in place.
                                Builder targetBuilder = new Builder();
                                targetBuilder.setCityNo(no);
                                boolean isFind = false;
                                for (Builder builder : builders) {
                                    if (builder.getCityNo() == targetBuilder.getCityNo()) {
                                        // 既に同一の都市Noのデータが存在するため上書き
                                        targetBuilder = builder;
                                        isFind = true;
                                        break;
                                    }
                                }
                                targetBuilder.setTimeZone(timeZone)
                                        .setDstDiff(dstDiff)
                                        .setDstRule(dstRule);
                                // An added city has no time zone ID or name, so its names stay
                                // empty unless the CITY_HTADD file below supplies an ID.
                                if (!isFind) {
                                    // 同一の都市Noのデータが存在しない場合はリストに追加
                                    builders.add(targetBuilder);
                                }
                            } catch (IllegalStateException e) {
                                Log.w(Log.Tag.OTHER, "Unknown value:" + htDataLine, e);
                            }
                        }
                    } catch (IOException e) {
                        Log.w(Log.Tag.OTHER, "catch:", e);
                    } finally {
                        if (dataFileReader != null) {
                            dataFileReader.close();
                        }
                    }
                }

                // Runs after the CITY_HT overlay, so it can also name cities that the overlay just
                // added; it is applied even when the CITY_HT file is absent.
                File htaddFile = DstFile.CITY_HTADD.getFile(mApplication);
                if (htaddFile.exists()) {
                    FileReader htaddFileReader = null;
                    try {
                        isFirst = true;
                        htaddFileReader = FileReader.createFromFile(htaddFile);

                        String htaddDataLine;
                        while ((htaddDataLine = htaddFileReader.readLine()) != null) {
                            // 今回は、1行目はコメント行なので、1行目は読み飛ばす
                            if (isFirst) {
                                isFirst = false;
                                continue;
                            }
                            String[] htaddData = htaddDataLine.split(",");
                            if (htaddData.length < IndexHTCityAdd.DOWNLOAD_DATA_MIN_LENGTH) {
                                Log.w(Log.Tag.OTHER, "Unknown value:" + htaddDataLine);
                                continue;
                            }
                            String timeZoneId = htaddData[IndexHTCityAdd.TIMEZONE_ID];
                            String displayCity = htaddData[IndexHTCityAdd.DISPLAY_CITY];
                            String no = htaddData[IndexHTCityAdd.CITY_NO];
                            try {
                                Builder builder = new Builder();
                                builder.setCityNo(no);
                                // Only cities already present are updated; HT-add numbers that
                                // match none are ignored.
                                for (Builder mapPointBuilder : builders) {
                                    if (mapPointBuilder.getCityNo() == builder.getCityNo()) {
                                        // 既に同一の都市Noのデータが存在するため、TimeZoneIdと都市名を上書き
                                        mapPointBuilder.setTimeZoneId(timeZoneId).setDisplayCity(displayCity);
                                        break;
                                    }
                                }

                            } catch (IllegalStateException e) {
                                Log.w(Log.Tag.OTHER, "Unknown value:" + htaddDataLine, e);
                            }
                        }

                    } catch (IOException e) {
                        Log.w(Log.Tag.OTHER, "catch:", e);
                    } finally {
                        if (htaddFileReader != null) {
                            htaddFileReader.close();
                        }
                    }

                }
            }

            // Building last means every HT city reflects both download files.
            for (Builder builder : builders) {
                mCityList.add(builder.build());
            }
        }

        /**
         * HT都市リストの内容からファイルが正常かチェックします。
         *
         * @param file : HT都市ファイル
         * @return : 正常時true、異常時false
         */
        public static boolean checkCityHtFile(File file) {
            // Works like checkCityWtFile on the first four columns, but numbering must start at
            // 30000, and rules 101 and 102 are rejected.
            if (!file.exists()) {
                Log.w(Log.Tag.OTHER, "checkCityHtFile() file is not found.");
                return false;
            }

            boolean isFirst;
            CheckFileResult result = CheckFileResult.NO_DATA;

            FileReader reader = null;
            String line = null;

            String[] buff;
            try {
                reader = FileReader.createFromFile(file);

                isFirst = true;
                int[] size = new int[IndexHTCity.DOWNLOAD_DATA_MIN_LENGTH];
                int[] count = new int[IndexHTCity.DOWNLOAD_DATA_MIN_LENGTH];
                Arrays.fill(size, -1);
                Arrays.fill(count, 0);
                // preNo starts at 29999, so the first data row must be numbered 30000, the next
                // 30001, and so on.
                int preNo = 29999;
                while ((line = reader.readLine()) != null) {
                    buff = line.split(",");
                    if (buff.length < IndexHTCity.DOWNLOAD_DATA_MIN_LENGTH) {
                        Log.w(Log.Tag.OTHER, "Unknown value:" + line);
                        result = CheckFileResult.FORMAT_ERR;
                        break;
                    }

                    if (isFirst) {
                        size[IndexHTCity.CITY_NO] = Integer.parseInt(buff[IndexHTCity.CITY_NO]);
                        size[IndexHTCity.TIMEZONE] = parseHourToMinite(buff[IndexHTCity.TIMEZONE]);
                        size[IndexHTCity.DST_DIFF] = parseHourToMinite(buff[IndexHTCity.DST_DIFF]);
                        size[IndexHTCity.DST_RULE] = Integer.parseInt(buff[IndexHTCity.DST_RULE]);
                        isFirst = false;
                        continue;
                    }

                    int no = Integer.parseInt(buff[IndexHTCity.CITY_NO]);
                    int timeZone = parseHourToMinite(buff[IndexHTCity.TIMEZONE]);
                    int dstDiff = parseHourToMinite(buff[IndexHTCity.DST_DIFF]);
                    int dstRule = Integer.parseInt(buff[IndexHTCity.DST_RULE]);
                    count[IndexHTCity.CITY_NO] += no;
                    count[IndexHTCity.TIMEZONE] += timeZone;
                    count[IndexHTCity.DST_DIFF] += dstDiff;
                    count[IndexHTCity.DST_RULE] += dstRule;

                    preNo++;
                    if (preNo != no) {
                        Log.w(Log.Tag.OTHER, "invalid city no:" + line);
                        result = CheckFileResult.FORMAT_ERR;
                        break;
                    }
                    //GMT±14時間以内
                    if (timeZone < -840 || 840 < timeZone) {
                        Log.w(Log.Tag.OTHER, "invalid timezone:" + line);
                        result = CheckFileResult.FORMAT_ERR;
                        break;
                    }
                    if (dstDiff != 0 && dstDiff != 30 && dstDiff != 60 && dstDiff != 120) {
                        Log.w(Log.Tag.OTHER, "invalid dst-diff:" + line);
                        result = CheckFileResult.FORMAT_ERR;
                        break;
                    }
                    // Only rules 0 to 45 pass here; the 101 and 102 accepted by the WT check fail
                    // this one.
                    if (dstRule < 0 || 45 < dstRule) {
                        Log.w(Log.Tag.OTHER, "invalid dst-rule:" + line);
                        result = CheckFileResult.FORMAT_ERR;
                        break;
                    }
                    preNo = no;
                }
                // As in the WT check, an empty file stays NO_DATA, and a header with no rows
                // passes only if all expected sums are 0.
                if (size[0] != -1
                        && result != CheckFileResult.FORMAT_ERR) {
                    // all size list
                    boolean isCheck = true;
                    for (int i = 0; i < size.length; i++) {
                        isCheck = isCheck && (size[i] == count[i]);
                    }
                    result = isCheck ? CheckFileResult.SUCCESS : CheckFileResult.SIZE_CHECK_ERR;
                    if (!isCheck) {
                        Log.w(Log.Tag.OTHER, "checkDstVersionFile size="
                                + Arrays.toString(size) + ", count=" + Arrays.toString(count));
                    }
                }

            } catch (IOException e) {
                Log.w(Log.Tag.OTHER, "catch:", e);
            } catch (NumberFormatException e) {
                Log.w(Log.Tag.OTHER, "Unknown value:" + line, e);
                result = CheckFileResult.FORMAT_ERR;
            } finally {
                if (reader != null) {
                    reader.close();
                }
            }

            boolean ret = result == CheckFileResult.SUCCESS;
            Log.d(Log.Tag.OTHER, "checkDstVersionFile() ret=" + ret);
            Log.d(Log.Tag.OTHER, "[VALD] " + file.getName() + ", result=" + result);
            return ret;
        }

        /**
         * HT追加都市リストの内容からファイルが正常かチェックします。
         *
         * @param file : タイムゾーンIDの都市ファイル
         * @return : 正常時true、異常時false
         */
        public static boolean checkCityHtAddFile(File file) {
            // Validates a downloaded HT-add file. Its header gives the expected total length of
            // all time zone IDs, the total length of all display names and the sum of the city
            // numbers, all as plain integers. Data rows can start at any number but must then be
            // consecutive, and every display name must be upper case.
            if (!file.exists()) {
                Log.w(Log.Tag.OTHER, "checkCityHtAddFile() file is not found.");
                return false;
            }

            boolean isFirst;
            CheckFileResult result = CheckFileResult.NO_DATA;

            FileReader reader = null;
            String line = null;

            String[] buff;
            try {
                reader = FileReader.createFromFile(file);

                isFirst = true;
                int[] size = new int[IndexHTCityAdd.DOWNLOAD_DATA_MIN_LENGTH];
                int[] count = new int[IndexHTCityAdd.DOWNLOAD_DATA_MIN_LENGTH];
                Arrays.fill(size, -1);
                Arrays.fill(count, 0);
                int preNo = -1;
                while ((line = reader.readLine()) != null) {
                    buff = line.split(",");
                    if (buff.length < IndexHTCityAdd.DOWNLOAD_DATA_MIN_LENGTH) {
                        Log.w(Log.Tag.OTHER, "Unknown value:" + line);
                        result = CheckFileResult.FORMAT_ERR;
                        break;
                    }

                    if (isFirst) {
                        // These header values are integers, not hours, because two of the sums are
                        // string lengths.
                        size[IndexHTCityAdd.TIMEZONE_ID] = Integer.parseInt(buff[IndexHTCityAdd.TIMEZONE_ID]);
                        size[IndexHTCityAdd.DISPLAY_CITY] = Integer.parseInt(buff[IndexHTCityAdd.DISPLAY_CITY]);
                        size[IndexHTCityAdd.CITY_NO] = Integer.parseInt(buff[IndexHTCityAdd.CITY_NO]);
                        isFirst = false;
                        continue;
                    }

                    String timeZoneId = buff[IndexHTCityAdd.TIMEZONE_ID];
                    String displayCity = buff[IndexHTCityAdd.DISPLAY_CITY];
                    int no = Integer.parseInt(buff[IndexHTCityAdd.CITY_NO]);

                    // String lengths are summed instead of values, e.g. IDs "Asia/Tokyo" and "UTC"
                    // add up to 13.
                    count[IndexHTCityAdd.TIMEZONE_ID] += timeZoneId.length();
                    count[IndexHTCityAdd.DISPLAY_CITY] += displayCity.length();
                    count[IndexHTCityAdd.CITY_NO] += no;

                    // The first data row only sets the starting number; from the second row on,
                    // each number must be one more than the previous one.
                    if (preNo != -1) {
                        preNo++;
                        if (preNo != no) {
                            Log.w(Log.Tag.OTHER, "invalid city no:" + line);
                            result = CheckFileResult.FORMAT_ERR;
                            break;
                        }
                    }

                    // A name that GshockplusUtil.toUpperCase changes, such as "Paris", fails,
                    // while "PARIS" passes.
                    String upperCaseCityName = GshockplusUtil.toUpperCase(displayCity);
                    if (!upperCaseCityName.equals(displayCity)) {
                        Log.w(Log.Tag.OTHER, "invalid city name:" + line);
                        result = CheckFileResult.FORMAT_ERR;
                        break;
                    }
                    preNo = no;
                }
                // An empty file stays NO_DATA and fails; otherwise all three sums must match the
                // header for SUCCESS.
                if (size[0] != -1
                        && result != CheckFileResult.FORMAT_ERR) {
                    // all size list
                    boolean isCheck = true;
                    for (int i = 0; i < size.length; i++) {
                        isCheck = isCheck && (size[i] == count[i]);
                    }
                    result = isCheck ? CheckFileResult.SUCCESS : CheckFileResult.SIZE_CHECK_ERR;
                    if (!isCheck) {
                        Log.w(Log.Tag.OTHER, "checkCityHtAddFile size="
                                + Arrays.toString(size) + ", count=" + Arrays.toString(count));
                    }
                }

            } catch (IOException e) {
                Log.w(Log.Tag.OTHER, "catch:", e);
            } catch (NumberFormatException e) {
                Log.w(Log.Tag.OTHER, "Unknown value:" + line, e);
                result = CheckFileResult.FORMAT_ERR;
            } finally {
                if (reader != null) {
                    reader.close();
                }
            }

            boolean ret = result == CheckFileResult.SUCCESS;
            Log.d(Log.Tag.OTHER, "checkCityHtAddFile() ret=" + ret);
            Log.d(Log.Tag.OTHER, "[VALD] " + file.getName() + ", result=" + result);
            return ret;
        }
    }

    /**
     * Converts hours, possibly fractional, to whole minutes with rounding, e.g. "9" gives 540,
     * "5.75" gives 345 and "-9.5" gives -570. Non-numeric text throws NumberFormatException, which
     * every caller catches or lets reach its own handler.
     */
    private static int parseHourToMinite(String hour) throws NumberFormatException {
        return Math.round(60f * Float.parseFloat(hour));
    }
}
