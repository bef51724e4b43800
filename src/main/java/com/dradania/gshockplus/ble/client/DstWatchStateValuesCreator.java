package com.dradania.gshockplus.ble.client;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.dradania.gshockplus.application.CityInfo;
import com.dradania.gshockplus.application.CityInfo.CityType;
import com.dradania.gshockplus.application.DSTCityInfo;
import com.dradania.gshockplus.application.DstRules;
import com.dradania.gshockplus.application.GshockplusApplicationBase;
import com.dradania.gshockplus.application.WatchInfo;
import com.dradania.gshockplus.application.WatchInfo.TzProvider;
import com.dradania.gshockplus.ble.common.BleConstants;
import com.dradania.gshockplus.gts.TimeCorrectInfo;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.Log;
import com.dradania.gshockplus.util.Log.Tag;

import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 *  DST Watch State / DST Setting / City Name を生成するためのクラス<br>
 *  Watch Features Service のキャラクタリスティックと、CityInfo マネージャーを使用する
 */
public class DstWatchStateValuesCreator {

    // Watch No. 種類
    /** Watch No. 上限 : 0 - 40 は都市 Watch なので、番兵としては使用する値は 41 以降とする */
    private static final int WATCH_NO_PRESET_MAX = 40;
    /** Watch No. : ホーム都市 */
    private static final int CN_INDEX_WATCH_NO = 0;

    // City No. 種類
    /** City No. : なし */
    private static final int CITY_NO_NONE = 0xFFFF;
    /** City No. : 非サポート */
    public static final int CITY_NO_UNSUPPORT = 0xFFFD;
    /** City No. : 未設定 */
    public static final int CITY_NO_CLEARED = 0xFFFE;

    // DST Watch State Value のデータ Index
    /** 長さ */
    private static final int DST_WATCH_STATE_VALUE_LENGTH = 14;
    /** [R5429] 長さ */
    private static final int DST_WATCH_STATE_VALUE_MIN_LENGTH_5429 = 8;
    /** [0] : Home Time の Watch No */
    private static final int DWS_INDEX_WATCH_NO_HT = 0;
    /** [1] : World Time の Watch No */
    private static final int DWS_INDEX_WATCH_NO_WT = 1;
    /** [2] : Home Time の DST/State Master */
    private static final int DWS_INDEX_DST_STATE_HT = 2;
    /** [3] : World Time の DST/State Master */
    private static final int DWS_INDEX_DST_STATE_WT = 3;
    /** [4-5] : City No. 1 [R5429: Home Time の City No.] */
    private static final int DWS_INDEX_CITY_NO_1 = 4;
    /** [6-7] : City No. 2 [R5429: World Time の City No.] */
    private static final int DWS_INDEX_CITY_NO_2 = 6;
    /** [8-9] : City No. 3 */
    private static final int DWS_INDEX_CITY_NO_3 = 8;
    /** [10-11] : City No. 4 */
    private static final int DWS_INDEX_CITY_NO_4 = 10;
    /** [12-13] : City No. 5 */
    private static final int DWS_INDEX_CITY_NO_5 = 12;

    /** City No. 下位8ビットMask */
    private static final int CITY_NO_BIT_MASK = 0xFF;
    /** City No. 上位8ビット開始位置 */
    private static final int CITY_NO_SECOND_BIT_SHIFT = 8; // 1 * 8

    /** City No. 下位8ビット開始位置 */
    private static final int CITY_NO_FIEST_BIT_SHIFT = 0; // 0 * 8

    // DST Watch State の 8-bit Value の情報定義
    /** DST はオンか */
    private static final int DST_STATE_BIT_MASK_DST_ON = 0x01;
    /** AUTO は ON か */
    private static final int DST_STATE_BIT_MASK_AUTO = 0x02;

    // DST Setting Value のデータ Index
    /** 長さ */
    private static final int DST_SETTING_VALUE_LENGTH = 6;
    /** [0] : Watch No. */
    private static final int DS_INDEX_WATCH_NO = 0;
    /** [1-2] : City No. */
    private static final int DS_INDEX_CITY_NO = 1;
    /** [3] : Time Zone */
    private static final int DS_INDEX_TIME_ZONE = 3;
    /** [4] : DST Difference */
    private static final int DS_INDEX_DST_DIFF = 4;
    /** [5] : DST Rule */
    private static final int DS_INDEX_DST_RULE = 5;

    // DST Setting の Time Zone, DST Diff の単位
    /** [Min] Time Zone, DST Diff の 1 には、 15 分が設定される */
    private static final int TIME_DEVISION_NUMBER = 15;

    /** [R5429] Watch No. 下位8ビットMask */
    private static final int WATCH_NO_BIT_MASK = 0xFF;
    /** [R5429] DST Difference 下位8ビットMask */
    private static final int DST_DIFF_BIT_MASK = 0xFF;
    /** [R5429] DST Rule 下位8ビットMask */
    private static final int DST_RULE_BIT_MASK = 0xFF;

    // ----------------------------------------------------------------
    // Constructor
    // ----------------------------------------------------------------
    /**
     * インスタンスの作成をこのクラス内に限定する。
     */
    private DstWatchStateValuesCreator(){}

    // ----------------------------------------------------------------
    // private Methods
    // ----------------------------------------------------------------

    private static DstRules getDstRules(Context context) {
        // The application context must be a GshockplusApplicationBase. Any other type throws
        // ClassCastException here.
        return ((GshockplusApplicationBase) context.getApplicationContext()).getDstRules();
    }

    private static List<CityInfo> getCityInfoList(Context context) {
        return ((GshockplusApplicationBase) context.getApplicationContext()).getCityInfoList();
    }

    /**
     * ホーム時計のタイムゾーンを取得する
     */
    public static CityInfo getHTCityInfo(Context context) {
        // The home city comes from the TimeCorrectInfo singleton, not from the watch. Callers pass
        // gattClientService as the Context.
        TimeCorrectInfo timeCorrectInfo = TimeCorrectInfo.getInstance();
        return timeCorrectInfo.getGtsCityInfo(context).getCityInfo();
    }

    /**
     * Android 端末からのホーム時計タイムゾーンから、近似値の都市情報を取得する
     * @param context コンテキスト
     * @param timeZone Android 端末のタイムゾーン
     * @return 都市情報
     */
    public static CityInfo getHTCityInfo(Context context, TimeZone timeZone) {
        String tzId = timeZone.getID();
        CityInfo cityInfo = null;
        // Only ANDROID-type cities are matched, by exact time zone ID, and the first match wins.
        for(CityInfo info : getCityInfoList(context)) {
            if (info.getCityType() != CityType.ANDROID) {
                continue;
            }
            if (tzId.equals(info.getTimeZoneId())) {
                cityInfo = info;
                break;
            }
        }
        // When nothing matches, the result is a dummy numbered 0xFFFD (UNSUPPORT). Its DST rule is
        // derived from the device time zone.
        if (cityInfo == null) {
            // ダミーCITYを生成する
            int cityNo = CITY_NO_UNSUPPORT; // null のときは 0xFFFD を使用する
            cityInfo = CityInfo.createDummyCityInfoFromTimeZone(cityNo, timeZone, getDstRules(context).getDstRuleFromTimeZone(timeZone));
        }
        Log.d(Tag.OTHER, "getHTCityInfo id=" + tzId + ", city-no=" + cityInfo.getCityNo());
        return cityInfo;
    }

    /**
     * CITY_NO, DST_Info より、都市情報を取得する
     * @param cityNo City No.
     * @return 都市情報(見つからない場合はダミーが返る)
     */
    private static CityInfo getCityInfo(Context context, int cityNo) {
        return getCityInfo(context, cityNo, true);
    }

    /**
     * CITY_NO, DST_Info より、都市情報を取得する
     * @param cityNo City No.
     * @param createDummy 見つからないとき、ダミーCityInfoを生成する場合は True
     * @return 都市情報(見つからず、ダミーを生成しない場合は Null が返る)
     */
    private static CityInfo getCityInfo(Context context, int cityNo, boolean createDummy) {
        CityInfo cityInfo = null;
        for(CityInfo info : getCityInfoList(context)) {
            if (info.getCityNo() == cityNo) {
                cityInfo = info;
                break;
            }
        }
        // An unlisted number yields a dummy with Time Zone 0, DST Diff 0 and DST Rule 0, so
        // callers using this overload never receive null.
        if (createDummy && cityInfo == null) {
            // 見つからないときはダミー作成
            cityInfo = CityInfo.createDummyCityInfoFrom(cityNo,
                    0, // timeZone
                    0, // dstDiff-minute
                    0); // dstRule
        }
        return cityInfo;
    }

    /**
     * コネクト時に取得したCTS LTIデータ更新
     * @param timeZone Os情報のTimeZone(min)
     * @param dstDiff Os情報のDST diff(min)
     * @param dstOn DST がオンのとき true
     */
    private static void setCtsLtiDataOnConnectForWatchInfo(GattClientService gattClientService,
            int timeZone, int dstDiff, boolean dstOn) {
        // With no connected device this returns silently and nothing is recorded.
        BluetoothDevice connectingDevice = gattClientService.getConnectionDevice();
        if (connectingDevice == null) {
            return; // 未コネクト
        }
        WatchInfo watchInfo = gattClientService.getWatchInfo(connectingDevice);
        if (watchInfo != null) {
            // The DST Diff is sent as 0 while DST is off. The provider is DEVICE when the city
            // comes from the OS time zone, and TZ_LIB otherwise.
            watchInfo.setCtsLtiDataOnConnect(
                    timeZone,
                    dstOn ? dstDiff : 0, // DST がオンのときだけ dstDiff を設定する
                    TimeCorrectInfo.getInstance().isCityInfoByOsTimezone() ? TzProvider.DEVICE : TzProvider.TZ_LIB);
        }
    }

    // ----------------------------------------------------------------
    // public Methods : Rx 用
    // ----------------------------------------------------------------
    /**
     * [R5427] DST Watch State のメンテナンス、および、DST Watch Setting と City Name と生成し、<br>
     *         DST Watch State / DST Watch Setting / City Name をワンセットにした Value を返す
     * @param gattClientService GATT クライアント
     * @param dstWatchStateValue DST Watch State Value
     * @return  DST Watch State / DST Watch Setting / City Name セット。失敗の場合 null。
     */
    public static DstWatchStateValues getDstWatchStateValuesOn5427(final GattClientService gattClientService, final byte[] dstWatchStateValue) {
        Log.d(Tag.BLUETOOTH, "getDstWatchStateValuesOn5427  value:" + Arrays.toString(dstWatchStateValue));
        // A 5427 value must be the full 14 bytes. Shorter input returns null before anything is
        // built.
        if (dstWatchStateValue == null || dstWatchStateValue.length < DST_WATCH_STATE_VALUE_LENGTH) {
            Log.d(Tag.BLUETOOTH, "  invalid value.");
            return null;
        }

        CityInfo cityInfo41 = getHTCityInfo(gattClientService);
        int defaultCityNo = CITY_NO_NONE;
        int watchNo = getDstWatchStateWatchNo(dstWatchStateValue, DWS_INDEX_WATCH_NO_HT);
        // Slots 2, 4 and 5 are converted with getAndroidCityNoFromIOS. Both the comparison at the
        // home-city check and the values written back use the converted numbers. CITY_NO_3 and the
        // WT Watch No. are left as read.
        int cityNo42 = getDstWatchStateCityNo(dstWatchStateValue, DWS_INDEX_CITY_NO_2);
        int cityNo43 = getDstWatchStateCityNo(dstWatchStateValue, DWS_INDEX_CITY_NO_4);
        int cityNo44 = getDstWatchStateCityNo(dstWatchStateValue, DWS_INDEX_CITY_NO_5);
        int cityNo2 = CityInfo.getAndroidCityNoFromIOS(cityNo42);
        int cityNo3 = CityInfo.getAndroidCityNoFromIOS(cityNo43);
        int cityNo4 = CityInfo.getAndroidCityNoFromIOS(cityNo44);
        // The edits go to a copy, so the caller's array is never modified.
        byte[] newDstWatchStateValue = Arrays.copyOf(dstWatchStateValue, DST_WATCH_STATE_VALUE_LENGTH);
        // ------------------------
        // DST Watch State の編集
        // ------------------------
        // HT = 41: ホーム時計
        setDstWatchStateWatchNo(newDstWatchStateValue, DWS_INDEX_WATCH_NO_HT, 41); // 強制的にホーム時計を 41 に設定
        // AUTO is switched on only when the watch's home clock is 41 and the city stored for it
        // differs from the phone's current home city. This method never switches AUTO off.
        if (watchNo == 41 && cityNo2 != cityInfo41.getCityNo()) {
            // ホーム時計の都市が変わったとき
            setDstWatchStateDstStateAuto(newDstWatchStateValue, DWS_INDEX_DST_STATE_HT, true); // AUTO を On にする
        }
        // The HT Watch No. was forced to 41 above, so updateDstStateIfAutoOn5427 reads CITY_NO_2
        // for the home city. Slot 1 is therefore set to 0xFFFF (none).
        setDstWatchStateCityNo(newDstWatchStateValue, DWS_INDEX_CITY_NO_1, defaultCityNo); // HT City No = 実質未使用 : なしに設定
        setDstWatchStateCityNo(newDstWatchStateValue, DWS_INDEX_CITY_NO_2, cityInfo41.getCityNo()); // 強制的にホーム時計の都市にする
        setDstWatchStateCityNo(newDstWatchStateValue, DWS_INDEX_CITY_NO_4, cityNo3);
        setDstWatchStateCityNo(newDstWatchStateValue, DWS_INDEX_CITY_NO_5, cityNo4);
        //都市情報を取得
        final CityInfo cityInfo42 = getCityInfo(gattClientService, cityNo3);
        final CityInfo cityInfo43 = getCityInfo(gattClientService, cityNo4);
        // A home city of UNSUPPORT (0xFFFD) is skipped by updateDstStateIfAutoOn5427, because
        // isEnableDstRule returns false for it. So this is the only place its DST-on bit is
        // recomputed, and it happens only while AUTO is on.
        if (cityInfo41.getCityNo() == CITY_NO_UNSUPPORT) {
            // ホーム時計が City No:0xFFFD (UNSUPPORT) のときは、DST Watch State の DST State (AUTO ON) の DST の ON/OFF を設定する
            if (isDstWatchStateDstStateAuto(newDstWatchStateValue, DWS_INDEX_DST_STATE_HT)) {
                // AUTO がオンのときだけ ON/OFF を設定する
                // - 未設定(AUTO OFF)のときは、書き込んだ値で ON/OFF が Watch に設定される
                final TimeCorrectInfo timeCorrectInfo = TimeCorrectInfo.getInstance();
                boolean isDstOn = timeCorrectInfo.isCityInfoByOsTimezone() ? cityInfo41.isSummerTimeOnAndroidTimeZone(timeCorrectInfo.currentTimeMillis())
                                                     : cityInfo41.isSummerTime(gattClientService, timeCorrectInfo.currentTimeMillis(), null); // 夏時間 を使用する
                setDstWatchStateDstStateDstOn(newDstWatchStateValue, DWS_INDEX_DST_STATE_HT, isDstOn);
            }
        }
        // ------------------------
        // DST State が AUTO のときは、 DST Master は City No から引き直す
        // ------------------------
        updateDstStateIfAutoOn5427(gattClientService, newDstWatchStateValue);

        //CTS LTI設定のため、ホーム時計の都市情報を設定
        setCtsLtiDataOnConnectForWatchInfo(gattClientService,
                                        cityInfo41.getTimeZone(null),
                                        cityInfo41.getDstDiff(null),
                                        isDstWatchStateDstStateDstOn(newDstWatchStateValue, DWS_INDEX_DST_STATE_HT));

        // The listener runs later, after the watch's two DST Settings have been read. Slots 41 and
        // 42 are always rebuilt from CityInfo. Only slot 43 can keep the watch's second read
        // value, and only when its city is UNSUPPORT or CLEARED.
        return new DstWatchStateValues(newDstWatchStateValue, new IOnReadDstSettingsListener() {
            @Override
            public void onReadDstSettings(DstWatchStateValues values, byte[] dstSettingValue1, byte[] dstSettingValue2) {
                // Clearing first keeps the lists in strict slot order (41, 42, 43) even if the
                // listener runs again. The write sequence relies on index i of both lists
                // referring to the same watch.
                values.clear();
                values.addDstSettingValue(createDstSettingValue(41, cityInfo41));
                values.addCityNameValue(createCityNameValue(41, cityInfo41));
                values.addDstSettingValue(createDstSettingValue(42, cityInfo42));
                values.addCityNameValue(createCityNameValue(42, cityInfo42));
                values.addDstSettingValue(createDstSettingValue(43, cityInfo43, gattClientService, dstSettingValue2));
                values.addCityNameValue(createCityNameValue(43, cityInfo43));
                values.dump();
           }

        });
    }

    public static DstWatchStateValues getDstWatchStateValuesOn5429(final GattClientService gattClientService, final byte[] dstWatchStateValue) {
        Log.d(Tag.BLUETOOTH, "getDstWatchStateValuesOn5429  value:" + Arrays.toString(dstWatchStateValue));
        if (dstWatchStateValue == null || dstWatchStateValue.length < DST_WATCH_STATE_VALUE_MIN_LENGTH_5429) {
            Log.d(Tag.BLUETOOTH, "  invalid value.");
            return null;
        }

        CityInfo cityInfo0 = getHTCityInfo(gattClientService); // Home Time
        int cityNo0 = getDstWatchStateCityNo(dstWatchStateValue, DWS_INDEX_CITY_NO_1);
        int cityNo01 = getDstWatchStateCityNo(dstWatchStateValue, DWS_INDEX_CITY_NO_2);
        int cityNo02 = CityInfo.getAndroidCityNoFromIOS(cityNo0);
        int cityNo03 = CityInfo.getAndroidCityNoFromIOS(cityNo01);
        final CityInfo cityInfo1 = getCityInfo(gattClientService, cityNo03); // World Time
        // A 5429 value may be only 8 bytes long. copyOf zero-pads it to 14, and slots 3-5 are then
        // set to 0xFFFF, so the padding never reaches the watch as zeros.
        byte[] newDstWatchStateValue = Arrays.copyOf(dstWatchStateValue, DST_WATCH_STATE_VALUE_LENGTH);

        // ------------------------
        // DST Watch State の編集
        // ------------------------
        // HT = 0: ホーム時計
        setDstWatchStateWatchNo(newDstWatchStateValue, DWS_INDEX_WATCH_NO_HT, CN_INDEX_WATCH_NO);
        // WT = 1: ワールドタイム時計
        setDstWatchStateWatchNo(newDstWatchStateValue, DWS_INDEX_WATCH_NO_WT, 1);
        // Unlike 5427, the Watch No. is not checked here. Any difference between the watch's home
        // city and the phone's home city turns AUTO on.
        if (cityNo02 != cityInfo0.getCityNo()) {
            // Home Time
            setDstWatchStateDstStateAuto(newDstWatchStateValue, DWS_INDEX_DST_STATE_HT, true); // AUTO を On にする
        }
        setDstWatchStateCityNo(newDstWatchStateValue, DWS_INDEX_CITY_NO_1, cityInfo0.getCityNo()); // 強制的にホーム時計の都市にする
        setDstWatchStateCityNo(newDstWatchStateValue, DWS_INDEX_CITY_NO_2, cityNo03);
        setDstWatchStateCityNo(newDstWatchStateValue, DWS_INDEX_CITY_NO_3, CITY_NO_NONE);
        setDstWatchStateCityNo(newDstWatchStateValue, DWS_INDEX_CITY_NO_4, CITY_NO_NONE);
        setDstWatchStateCityNo(newDstWatchStateValue, DWS_INDEX_CITY_NO_5, CITY_NO_NONE);
        if (cityInfo0.getCityNo() == CITY_NO_UNSUPPORT) {
            // ホーム時計が City No:0xFFFD (UNSUPPORT) のときは、DST Watch State の DST State (AUTO ON) の DST の ON/OFF を設定する
            if (isDstWatchStateDstStateAuto(newDstWatchStateValue, DWS_INDEX_DST_STATE_HT)) {
                // AUTO がオンのときだけ ON/OFF を設定する
                // - 未設定(AUTO OFF)のときは、書き込んだ値で ON/OFF が Watch に設定される
                final TimeCorrectInfo timeCorrectInfo = TimeCorrectInfo.getInstance();
                boolean isDstOn = timeCorrectInfo.isCityInfoByOsTimezone() ? cityInfo0.isSummerTimeOnAndroidTimeZone(timeCorrectInfo.currentTimeMillis())
                                                     : cityInfo0.isSummerTime(gattClientService, timeCorrectInfo.currentTimeMillis(), null); // 夏時間 を使用する
                setDstWatchStateDstStateDstOn(newDstWatchStateValue, DWS_INDEX_DST_STATE_HT, isDstOn);
            }
        }
        // ------------------------
        // DST State が AUTO のときは、 DST Master は City No から引き直す
        // ------------------------
        updateDstStateIfAutoOn5429(gattClientService, newDstWatchStateValue);

        //CTS LTI設定のため、ホーム時計の都市情報を設定
        setCtsLtiDataOnConnectForWatchInfo(gattClientService,
                                        cityInfo0.getTimeZone(null),
                                        cityInfo0.getDstDiff(null),
                                        isDstWatchStateDstStateDstOn(newDstWatchStateValue, DWS_INDEX_DST_STATE_HT));

        return new DstWatchStateValues(newDstWatchStateValue, new IOnReadDstSettingsListener() {
            @Override
            public void onReadDstSettings(DstWatchStateValues values, byte[] dstSettingValue1, byte[] dstSettingValue2) {
                values.clear();
                values.addDstSettingValue(createDstSettingValue(0, cityInfo0));
                // Slot 1 keeps the watch's second read DST Setting only when the World Time city
                // is UNSUPPORT or CLEARED. Otherwise it is rebuilt from CityInfo. 5429 sends no
                // City Name values.
                values.addDstSettingValue(createDstSettingValue(1, cityInfo1, gattClientService, dstSettingValue2));
                values.dump();
           }

        });
    }

    /**
     * [R5427] ホーム時計の DST State で Manual/Auto, DST ON/OFF の設定を変更し、<br>
     *         DST Watch State / DST Watch Setting と City Name と生成し、DST Watch State / DST Watch Setting / City Name をワンセットにした Value を返す
     * @param context コンテキスト
     * @param dstWatchStateValue DST Watch State Value
     * @param dstOn DST オン
     * @param autoOn DST State Master Auto オン
     * @return  DST Watch State / DST Watch Setting / City Name セット。失敗の場合 null。
     */
    public static DstWatchStateValues getDstWatchStateValuesSetHTDstOn5427(
            final Context context, byte[] dstWatchStateValue, boolean dstOn, boolean autoOn) {

        Log.d(Tag.BLUETOOTH, "getDstWatchStateValuesSetHTDstOn5427  value:" + Arrays.toString(dstWatchStateValue) + ", DstOn=" + dstOn + ", auto=" + autoOn);
        if (dstWatchStateValue == null || dstWatchStateValue.length < DST_WATCH_STATE_VALUE_LENGTH) {
            Log.d(Tag.BLUETOOTH, "  invalid value.");
            return null;
        }

        byte[] newDstWatchStateValue = Arrays.copyOf(dstWatchStateValue, DST_WATCH_STATE_VALUE_LENGTH);
        // ------------------------
        // DST Watch State の編集
        // ------------------------
        setDstWatchStateDstStateAuto(newDstWatchStateValue, DWS_INDEX_DST_STATE_HT, autoOn);
        // When autoOn is true and the city has a rule, updateDstStateIfAutoOn5427 below overwrites
        // this dstOn value.
        setDstWatchStateDstStateDstOn(newDstWatchStateValue, DWS_INDEX_DST_STATE_HT, dstOn);
        //都市情報を取得（Home Time/World Time/Call Time）
        final CityInfo cityInfo41 = getCityInfo(context, getDstWatchStateCityNo(newDstWatchStateValue, DWS_INDEX_CITY_NO_2));
        final CityInfo cityInfo42 = getCityInfo(context, getDstWatchStateCityNo(newDstWatchStateValue, DWS_INDEX_CITY_NO_4));
        final CityInfo cityInfo43 = getCityInfo(context, getDstWatchStateCityNo(newDstWatchStateValue, DWS_INDEX_CITY_NO_5));
        // ------------------------
        // DST State が AUTO のときは、 DST Master は City No から引き直す
        // ------------------------
        updateDstStateIfAutoOn5427(context, newDstWatchStateValue);

        return new DstWatchStateValues(newDstWatchStateValue, new IOnReadDstSettingsListener() {
            @Override
            public void onReadDstSettings(DstWatchStateValues values, byte[] dstSettingValue1, byte[] dstSettingValue2) {
                values.clear();
                values.addDstSettingValue(createDstSettingValue(41, cityInfo41, context, dstSettingValue1));
                values.addCityNameValue(createCityNameValue(41, cityInfo41));
                values.addDstSettingValue(createDstSettingValue(42, cityInfo42));
                values.addCityNameValue(createCityNameValue(42, cityInfo42));
                values.addDstSettingValue(createDstSettingValue(43, cityInfo43, context, dstSettingValue2));
                values.addCityNameValue(createCityNameValue(43, cityInfo43));
                values.dump();
            }

        });
    }

    /**
     * [R5429] ホーム時計の DST State で Manual/Auto, DST ON/OFF の設定を変更し、<br>
     *         DST Watch State / DST Watch Setting と City Name と生成し、DST Watch State / DST Watch Setting / City Name をワンセットにした Value を返す
     * @param context コンテキスト
     * @param dstWatchStateValue DST Watch State Value
     * @param dstOn DST オン
     * @param autoOn DST State Master Auto オン
     * @return  DST Watch State / DST Watch Setting / City Name セット。失敗の場合 null。
     */
    public static DstWatchStateValues getDstWatchStateValuesSetHTDstOn5429(
            final Context context, byte[] dstWatchStateValue, boolean dstOn, boolean autoOn) {
        Log.d(Tag.BLUETOOTH, "getDstWatchStateValuesSetHTDstOn5429  value:" + Arrays.toString(dstWatchStateValue) + ", DstOn=" + dstOn + ", auto=" + autoOn);
        if (dstWatchStateValue == null || dstWatchStateValue.length < DST_WATCH_STATE_VALUE_MIN_LENGTH_5429) {
            Log.d(Tag.BLUETOOTH, "  invalid value.");
            return null;
        }

        byte[] newDstWatchStateValue = Arrays.copyOf(dstWatchStateValue, DST_WATCH_STATE_VALUE_LENGTH);
        // ------------------------
        // DST Watch State の編集
        // ------------------------
        setDstWatchStateWatchNo(newDstWatchStateValue, DWS_INDEX_WATCH_NO_HT, CN_INDEX_WATCH_NO); // 強制的にホーム時計を 0 に設定
        setDstWatchStateWatchNo(newDstWatchStateValue, DWS_INDEX_WATCH_NO_WT, 1); // 強制的に World Time を 1 に設定
        setDstWatchStateDstStateAuto(newDstWatchStateValue, DWS_INDEX_DST_STATE_HT, autoOn);
        setDstWatchStateDstStateDstOn(newDstWatchStateValue, DWS_INDEX_DST_STATE_HT, dstOn);
        setDstWatchStateCityNo(newDstWatchStateValue, DWS_INDEX_CITY_NO_3, CITY_NO_NONE);
        setDstWatchStateCityNo(newDstWatchStateValue, DWS_INDEX_CITY_NO_4, CITY_NO_NONE);
        setDstWatchStateCityNo(newDstWatchStateValue, DWS_INDEX_CITY_NO_5, CITY_NO_NONE);
        //都市情報を取得（Home Time/World Time）
        final CityInfo cityInfo0 = getCityInfo(context, getDstWatchStateCityNo(newDstWatchStateValue, DWS_INDEX_CITY_NO_1));
        final CityInfo cityInfo1 = getCityInfo(context, getDstWatchStateCityNo(newDstWatchStateValue, DWS_INDEX_CITY_NO_2));
        // ------------------------
        // DST State が AUTO のときは、 DST Master は City No から引き直す
        // ------------------------
        updateDstStateIfAutoOn5429(context, newDstWatchStateValue);

        return new DstWatchStateValues(newDstWatchStateValue, new IOnReadDstSettingsListener() {
            @Override
            public void onReadDstSettings(DstWatchStateValues values, byte[] dstSettingValue1, byte[] dstSettingValue2) {
                values.clear();
                values.addDstSettingValue(createDstSettingValue(0, cityInfo0, context, dstSettingValue1));
                values.addDstSettingValue(createDstSettingValue(1, cityInfo1, context, dstSettingValue2));
                values.dump();
            }

        });
    }

    /**
     * [R5427] ワールドタイム時計の City No. を変更し、<br>
     *         DST Watch State / DST Watch Setting と City Name と生成し、DST Watch State / DST Watch Setting / City Name をワンセットにした Value を返す
     * @param context コンテキスト(Watch Features Service が存在するデバイス)
     * @param dstWatchStateValue DST Watch State Value
     * @param cityInfoWT World Time 用の CityInfo
     * @param dstOnWT World Time の DST On にするか
     * @param autoOnWT World Time の DST Auto On にするか
     * @return  変更後 DST Watch State / DST Watch Setting / City Name セット。失敗の場合 null。
     */
    public static DstWatchStateValues getDstWatchStateValuesSetWTOn5427(final Context context, byte[] dstWatchStateValue, final CityInfo cityInfoWT, boolean dstOnWT, boolean autoOnWT) {
        Log.d(Tag.BLUETOOTH, "getDstWatchStateValuesSetWTOn5427  value:" + Arrays.toString(dstWatchStateValue) + ", cityInfo=" + cityInfoWT + ", DstOn=" + dstOnWT + ", auto=" + autoOnWT);
        if (dstWatchStateValue == null || dstWatchStateValue.length < DST_WATCH_STATE_VALUE_LENGTH) {
            Log.d(Tag.BLUETOOTH, "  invalid value.");
            return null;
        }

        byte[] newDstWatchStateValue = Arrays.copyOf(dstWatchStateValue, DST_WATCH_STATE_VALUE_LENGTH);
        // ------------------------
        // DST Watch State の編集
        // ------------------------
        int wtIndex = 42;
        // Forcing 42 makes updateDstStateIfAutoOn5427 read CITY_NO_4, which is where the new city
        // is written.
        setDstWatchStateWatchNo(newDstWatchStateValue, DWS_INDEX_WATCH_NO_WT, wtIndex); // 強制的に World Time を 42 に設定
        setDstWatchStateDstStateAuto(newDstWatchStateValue, DWS_INDEX_DST_STATE_WT, autoOnWT);
        setDstWatchStateDstStateDstOn(newDstWatchStateValue, DWS_INDEX_DST_STATE_WT, dstOnWT);
        setDstWatchStateCityNo(newDstWatchStateValue, DWS_INDEX_CITY_NO_4, cityInfoWT.getCityNo());
        setDstWatchStateCityNo(newDstWatchStateValue, DWS_INDEX_CITY_NO_5, CITY_NO_NONE); // 未使用はなしに設定
        //都市情報を取得（Home Time/World Time/Call Time)
        final CityInfo cityInfo41 = getCityInfo(context, getDstWatchStateCityNo(newDstWatchStateValue, DWS_INDEX_CITY_NO_2));
        final CityInfo cityInfo42 = cityInfoWT;
        // 0xFFFF resolves to a listed city with that number or to a dummy with zero offsets.
        final CityInfo cityInfo43 = getCityInfo(context, CITY_NO_NONE); // 未使用
        // ------------------------
        // DST State が AUTO のときは、 DST Master は City No から引き直す
        // ------------------------
        updateDstStateIfAutoOn5427(context, newDstWatchStateValue);

        return new DstWatchStateValues(newDstWatchStateValue, new IOnReadDstSettingsListener() {
            @Override
            public void onReadDstSettings(DstWatchStateValues values, byte[] dstSettingValue1, byte[] dstSettingValue2) {
                values.clear();
                values.addDstSettingValue(createDstSettingValue(41, cityInfo41, context, dstSettingValue1));
                values.addCityNameValue(createCityNameValue(41, cityInfo41));
                values.addDstSettingValue(createDstSettingValue(42, cityInfo42));
                values.addCityNameValue(createCityNameValue(42, cityInfo42));
                values.addDstSettingValue(createDstSettingValue(43, cityInfo43));
                values.addCityNameValue(createCityNameValue(43, cityInfo43));
                values.dump();
            }

        });
    }

    /**
     * [R5429] ワールドタイム時計の City No. を変更し、<br>
     *         DST Watch State / DST Watch Setting と City Name と生成し、DST Watch State / DST Watch Setting / City Name をワンセットにした Value を返す
     * @param context コンテキスト(Watch Features Service が存在するデバイス)
     * @param dstWatchStateValue DST Watch State Value
     * @param cityInfoWT World Time 用の CityInfo
     * @param dstOnWT World Time の DST On にするか
     * @param autoOnWT World Time の DST Auto On にするか
     * @return  変更後 DST Watch State / DST Watch Setting / City Name セット。失敗の場合 null。
     */
    public static DstWatchStateValues getDstWatchStateValuesSetWTOn5429(final Context context, byte[] dstWatchStateValue, final CityInfo cityInfoWT, boolean dstOnWT, boolean autoOnWT) {
        Log.d(Tag.BLUETOOTH, "getDstWatchStateValuesSetWTOn5429  value:" + Arrays.toString(dstWatchStateValue) + ", cityInfo=" + cityInfoWT + ", DstOn=" + dstOnWT + ", auto=" + autoOnWT);
        if (dstWatchStateValue == null || dstWatchStateValue.length < DST_WATCH_STATE_VALUE_MIN_LENGTH_5429) {
            Log.d(Tag.BLUETOOTH, "  invalid value.");
            return null;
        }

        byte[] newDstWatchStateValue = Arrays.copyOf(dstWatchStateValue, DST_WATCH_STATE_VALUE_LENGTH);
        // ------------------------
        // DST Watch State の編集
        // ------------------------
        int wtIndex = 1;
        setDstWatchStateWatchNo(newDstWatchStateValue, DWS_INDEX_WATCH_NO_HT, CN_INDEX_WATCH_NO); // 強制的にホーム時計を 0 に設定
        setDstWatchStateWatchNo(newDstWatchStateValue, DWS_INDEX_WATCH_NO_WT, wtIndex); // 強制的に World Time を 1 に設定
        setDstWatchStateDstStateAuto(newDstWatchStateValue, DWS_INDEX_DST_STATE_WT, autoOnWT);
        setDstWatchStateDstStateDstOn(newDstWatchStateValue, DWS_INDEX_DST_STATE_WT, dstOnWT);
        setDstWatchStateCityNo(newDstWatchStateValue, DWS_INDEX_CITY_NO_2, cityInfoWT.getCityNo());
        setDstWatchStateCityNo(newDstWatchStateValue, DWS_INDEX_CITY_NO_3, CITY_NO_NONE);
        setDstWatchStateCityNo(newDstWatchStateValue, DWS_INDEX_CITY_NO_4, CITY_NO_NONE);
        setDstWatchStateCityNo(newDstWatchStateValue, DWS_INDEX_CITY_NO_5, CITY_NO_NONE);
        //都市情報を取得（Home Time/World Time）
        final CityInfo cityInfo0 = getCityInfo(context, getDstWatchStateCityNo(newDstWatchStateValue, DWS_INDEX_CITY_NO_1));
        final CityInfo cityInfo1 = cityInfoWT;
        // ------------------------
        // DST State が AUTO のときは、 DST Master は City No から引き直す
        // ------------------------
        updateDstStateIfAutoOn5429(context, newDstWatchStateValue);

        return new DstWatchStateValues(newDstWatchStateValue, new IOnReadDstSettingsListener() {
            @Override
            public void onReadDstSettings(DstWatchStateValues values, byte[] dstSettingValue1, byte[] dstSettingValue2) {
                values.clear();
                values.addDstSettingValue(createDstSettingValue(0, cityInfo0, context, dstSettingValue1));
                values.addDstSettingValue(createDstSettingValue(1, cityInfo1));
                values.dump();
            }

        });
    }

    /**
     * [R5427] ホーム時計とワールドタイム時計を入れ替え、<br>
     *         DST Watch State / DST Watch Setting / City Name をワンセットにした Value を返す
     * @param context コンテキスト
     * @param dstWatchStateValue DST Watch State Value
     * @return  変更後 DST Watch State / DST Watch Setting / City Name セット。失敗の場合 null。
     */
    public static DstWatchStateValues getDstWatchStateValuesReplaceHTWTOn5427(final Context context, byte[] dstWatchStateValue) {
        Log.d(Tag.BLUETOOTH, "getDstWatchStateValuesReplaceHTWTOn5427  value:" + Arrays.toString(dstWatchStateValue));
        if (dstWatchStateValue == null || dstWatchStateValue.length < DST_WATCH_STATE_VALUE_LENGTH) {
            Log.d(Tag.BLUETOOTH, "  invalid value.");
            return null;
        }

        // ------------------------------
        // 入れ替えパターンを決める
        //   1: HT=Preset,     WT=Preset
        //   2: HT=Preset,     WT=42
        //   3: HT=Preset,     WT=それ以外
        //   4: HT=それ以外,   WT=Preset
        //   5: HT=それ以外,   WT=42
        //   6: HT=それ以外,   WT=それ以外
        // ------------------------------
        int htWatchNo = getDstWatchStateWatchNo(dstWatchStateValue, DWS_INDEX_WATCH_NO_HT);
        int wtWatchNo = getDstWatchStateWatchNo(dstWatchStateValue, DWS_INDEX_WATCH_NO_WT);
        final int pattern;
        // Watch Nos. 0-40 are preset cities. Among the others, only 42 is told apart, and every
        // other value (41, 43, and so on) is treated alike.
        if (htWatchNo <= WATCH_NO_PRESET_MAX) {
            if (wtWatchNo <= WATCH_NO_PRESET_MAX) {
                pattern = 1;
            } else if (wtWatchNo == 42) {
                pattern = 2;
            } else {
                pattern = 3;
            }
        } else if (wtWatchNo <= WATCH_NO_PRESET_MAX) {
            pattern = 4;
        } else if (wtWatchNo == 42) {
            pattern = 5;
        } else {
            pattern = 6;
        }

        byte[] newDstWatchStateValue = Arrays.copyOf(dstWatchStateValue, DST_WATCH_STATE_VALUE_LENGTH);
        // ------------------------
        // DST Watch State の編集
        // ------------------------
        // 新しい HT の Watch No : 元の WT が Preset ならその Watch No、それ以外は 41
        if (pattern != 1 && pattern != 4) {
            setDstWatchStateWatchNo(newDstWatchStateValue, DWS_INDEX_WATCH_NO_HT, 41);
        } else {
            newDstWatchStateValue[DWS_INDEX_WATCH_NO_HT] = dstWatchStateValue[DWS_INDEX_WATCH_NO_WT];
        }
        // 新しい WT の Watch No : 元の HT が Preset ならその Watch No、それ以外は 43
        if (pattern < 4) {
            newDstWatchStateValue[DWS_INDEX_WATCH_NO_WT] = dstWatchStateValue[DWS_INDEX_WATCH_NO_HT];
        } else {
            setDstWatchStateWatchNo(newDstWatchStateValue, DWS_INDEX_WATCH_NO_WT, 43);
        }
        // HT / WT の DST State を交換する
        newDstWatchStateValue[DWS_INDEX_DST_STATE_HT] = dstWatchStateValue[DWS_INDEX_DST_STATE_WT];
        newDstWatchStateValue[DWS_INDEX_DST_STATE_WT] = dstWatchStateValue[DWS_INDEX_DST_STATE_HT];
        // 元の WT の City No を HT 側へ移す
        if (pattern != 1 && pattern != 4) {
            setDstWatchStateCityNo(newDstWatchStateValue, DWS_INDEX_CITY_NO_1, CITY_NO_NONE);
        } else {
            setDstWatchStateCityNo(newDstWatchStateValue, DWS_INDEX_CITY_NO_1, getDstWatchStateCityNo(dstWatchStateValue, DWS_INDEX_CITY_NO_3));
        }
        // The old WT city moves into CITY_NO_2 only when the new HT is 41. It comes from CITY_NO_4
        // when the old WT was 42, and from CITY_NO_5 otherwise. Example (pattern 5, HT=41 and
        // WT=42): CITY_NO_2 = old CITY_NO_4, CITY_NO_5 = old CITY_NO_2, and CITY_NO_1 and
        // CITY_NO_3 become 0xFFFF. CITY_NO_4 is never changed here.
        if (pattern != 1 && pattern != 4) {
            if (pattern != 2 && pattern != 5) {
                setDstWatchStateCityNo(newDstWatchStateValue, DWS_INDEX_CITY_NO_2, getDstWatchStateCityNo(dstWatchStateValue, DWS_INDEX_CITY_NO_5));
            } else {
                setDstWatchStateCityNo(newDstWatchStateValue, DWS_INDEX_CITY_NO_2, getDstWatchStateCityNo(dstWatchStateValue, DWS_INDEX_CITY_NO_4));
            }
        } else {
            setDstWatchStateCityNo(newDstWatchStateValue, DWS_INDEX_CITY_NO_2, CITY_NO_NONE);
        }
        // 元の HT の City No を WT 側へ移す
        if (pattern < 4) {
            setDstWatchStateCityNo(newDstWatchStateValue, DWS_INDEX_CITY_NO_3, getDstWatchStateCityNo(dstWatchStateValue, DWS_INDEX_CITY_NO_1));
            setDstWatchStateCityNo(newDstWatchStateValue, DWS_INDEX_CITY_NO_5, CITY_NO_NONE);
        } else {
            setDstWatchStateCityNo(newDstWatchStateValue, DWS_INDEX_CITY_NO_3, CITY_NO_NONE);
            setDstWatchStateCityNo(newDstWatchStateValue, DWS_INDEX_CITY_NO_5, getDstWatchStateCityNo(dstWatchStateValue, DWS_INDEX_CITY_NO_2));
        }
        //都市情報を取得（Home Time/World Time/Call Time）
        final CityInfo cityInfo41 = getCityInfo(context, getDstWatchStateCityNo(newDstWatchStateValue, DWS_INDEX_CITY_NO_2));
        final CityInfo cityInfo42 = getCityInfo(context, getDstWatchStateCityNo(newDstWatchStateValue, DWS_INDEX_CITY_NO_4));
        final CityInfo cityInfo43 = getCityInfo(context, getDstWatchStateCityNo(newDstWatchStateValue, DWS_INDEX_CITY_NO_5));
        // ------------------------
        // DST State が AUTO のときは、 DST Master は City No から引き直す
        // ------------------------
        updateDstStateIfAutoOn5427(context, newDstWatchStateValue);

        return new DstWatchStateValues(newDstWatchStateValue, new IOnReadDstSettingsListener() {
            @Override
            public void onReadDstSettings(DstWatchStateValues values, byte[] dstSettingValue1, byte[] dstSettingValue2) {
                values.clear();
                // In patterns 3 and 6, the old WT was neither preset nor 42. Its DST Setting, read
                // second, is carried to slot 41 as the new home clock.
                if (pattern != 3 && pattern != 6) {
                    values.addDstSettingValue(createDstSettingValue(41, cityInfo41));
                } else {
                    // 元の WT の DST Setting を HT 側へ
                    values.addDstSettingValue(createDstSettingValue(41, cityInfo41, context, dstSettingValue2));
                }
                values.addCityNameValue(createCityNameValue(41, cityInfo41));
                values.addDstSettingValue(createDstSettingValue(42, cityInfo42));
                values.addCityNameValue(createCityNameValue(42, cityInfo42));
                // In patterns 4-6, the old HT was not preset. Its DST Setting, read first, is
                // carried to slot 43 as the new World Time.
                if (pattern < 4) {
                    values.addDstSettingValue(createDstSettingValue(43, cityInfo43));
                } else {
                    // 元の HT の DST Setting を WT 側へ
                    values.addDstSettingValue(createDstSettingValue(43, cityInfo43, context, dstSettingValue1));
                }
                values.addCityNameValue(createCityNameValue(43, cityInfo43));
                values.dump();
            }

        });
    }

    /**
     * [R5429] ホーム時計、または、ワールドタイム時計を入れ替え、DST Watch State と DST Watch Setting と City Name と生成し、<br>
     *         DST Watch State / DST Watch Setting / City Name をワンセットにした Value を返す
     * @param context コンテキスト
     * @param dstWatchStateValue DST Watch State Value
     * @return  DST Watch State / DST Watch Setting / City Name セット。失敗の場合 null。
     */
    public static DstWatchStateValues getDstWatchStateValuesReplaceHTWTOn5429(final Context context, byte[] dstWatchStateValue) {
        Log.d(Tag.BLUETOOTH, "getDstWatchStateValuesReplaceHTWTOn5429  value:" + Arrays.toString(dstWatchStateValue));
        if (dstWatchStateValue == null || dstWatchStateValue.length < DST_WATCH_STATE_VALUE_MIN_LENGTH_5429) {
            Log.d(Tag.BLUETOOTH, "  invalid value.");
            return null;
        }

        byte[] newDstWatchStateValue = Arrays.copyOf(dstWatchStateValue, DST_WATCH_STATE_VALUE_LENGTH);
        // ------------------------
        // DST Watch State の編集
        // ------------------------
        // City No / DST State を交換する(ホーム時計とワールドタイム時計)
        int cityNoHT = getDstWatchStateCityNo(newDstWatchStateValue, DWS_INDEX_CITY_NO_2);
        int cityNoWT = getDstWatchStateCityNo(newDstWatchStateValue, DWS_INDEX_CITY_NO_1);
        setDstWatchStateWatchNo(newDstWatchStateValue, DWS_INDEX_WATCH_NO_HT, CN_INDEX_WATCH_NO);
        setDstWatchStateWatchNo(newDstWatchStateValue, DWS_INDEX_WATCH_NO_WT, 1);
        newDstWatchStateValue[DWS_INDEX_DST_STATE_HT] = dstWatchStateValue[DWS_INDEX_DST_STATE_WT];
        newDstWatchStateValue[DWS_INDEX_DST_STATE_WT] = dstWatchStateValue[DWS_INDEX_DST_STATE_HT];
        setDstWatchStateCityNo(newDstWatchStateValue, DWS_INDEX_CITY_NO_1, cityNoHT);
        setDstWatchStateCityNo(newDstWatchStateValue, DWS_INDEX_CITY_NO_2, cityNoWT);
        setDstWatchStateCityNo(newDstWatchStateValue, DWS_INDEX_CITY_NO_3, CITY_NO_NONE); // 5429 で未使用
        setDstWatchStateCityNo(newDstWatchStateValue, DWS_INDEX_CITY_NO_4, CITY_NO_NONE); // 5429 で未使用
        setDstWatchStateCityNo(newDstWatchStateValue, DWS_INDEX_CITY_NO_5, CITY_NO_NONE); // 5429 で未使用
        //都市情報を取得（Home Time/World Time）
        final CityInfo cityInfo0 = getCityInfo(context, cityNoHT);
        final CityInfo cityInfo1 = getCityInfo(context, cityNoWT);

        // ------------------------
        // DST State が AUTO のときは、 DST Master は City No から引き直す
        // ------------------------
        updateDstStateIfAutoOn5429(context, newDstWatchStateValue);

        return new DstWatchStateValues(newDstWatchStateValue, new IOnReadDstSettingsListener() {
            @Override
            public void onReadDstSettings(DstWatchStateValues values, byte[] dstSettingValue1, byte[] dstSettingValue2) {
                values.clear();
                // The two read DST Settings are swapped along with the cities. Slot 0 takes the
                // value read second and slot 1 takes the value read first.
                values.addDstSettingValue(createDstSettingValue(0, cityInfo0, context, dstSettingValue2));
                values.addDstSettingValue(createDstSettingValue(1, cityInfo1, context, dstSettingValue1));
                values.dump();
            }

        });
    }

    /**
    * DST State が AUTO のとき、DST の状態を City No に応じて更新する<br>
    * [R5427] 条件分岐
    * @param context コンテキスト
    * @param dstWatchStateValue DST Watch State Value
    */
    private static void updateDstStateIfAutoOn5427(Context context, byte[] dstWatchStateValue) {
        // [HT]
        if (isDstWatchStateDstStateAuto(dstWatchStateValue, DWS_INDEX_DST_STATE_HT)) {
            int cityNo;
            int htIndex = getDstWatchStateWatchNo(dstWatchStateValue, DWS_INDEX_WATCH_NO_HT);
            // A preset home Watch No. (0-40) keeps its city in CITY_NO_1. Any higher number uses
            // CITY_NO_2.
            if (htIndex <= WATCH_NO_PRESET_MAX) {
                cityNo = getDstWatchStateCityNo(dstWatchStateValue, DWS_INDEX_CITY_NO_1);
            }else {
                cityNo = getDstWatchStateCityNo(dstWatchStateValue, DWS_INDEX_CITY_NO_2);
            }
            // Only the DST-on bit is recomputed, and the AUTO bit is left as it is. CITY_NO_NONE
            // (0xFFFF) passes this check, so it is evaluated against a listed city or a dummy with
            // zero offsets and rule 0.
            if (isEnableDstRule(cityNo)) {
                CityInfo cityInfo = getCityInfo(context, cityNo);
                setDstWatchStateDstStateDstOn(dstWatchStateValue, DWS_INDEX_DST_STATE_HT, getDstRules(context).isSummerTime(
                        cityInfo, null /* use system time */));
            }
        }
        // [WT]
        if (isDstWatchStateDstStateAuto(dstWatchStateValue, DWS_INDEX_DST_STATE_WT)) {
            int wtIndex = getDstWatchStateWatchNo(dstWatchStateValue, DWS_INDEX_WATCH_NO_WT);
            int cityNo;
            // A preset WT uses CITY_NO_3, 42 uses CITY_NO_4, and any other number above 40 uses
            // CITY_NO_5. The same mapping is used in getWTDSTCityInfoOn5427.
            if (wtIndex <= WATCH_NO_PRESET_MAX) {
                cityNo = getDstWatchStateCityNo(dstWatchStateValue, DWS_INDEX_CITY_NO_3);
            } else if (wtIndex == 42) {
                cityNo = getDstWatchStateCityNo(dstWatchStateValue, DWS_INDEX_CITY_NO_4);
            } else {
                cityNo = getDstWatchStateCityNo(dstWatchStateValue, DWS_INDEX_CITY_NO_5);
            }
            if (isEnableDstRule(cityNo)) {
                CityInfo cityInfo = getCityInfo(context, cityNo);
                setDstWatchStateDstStateDstOn(dstWatchStateValue, DWS_INDEX_DST_STATE_WT, getDstRules(context).isSummerTime(
                        cityInfo, null /* use system time */));
            }
        }
    }

    /**
    * DST State が AUTO のとき、DST の状態を City No に応じて更新する<br>
    * [R5429] 条件分岐
    * @param context コンテキスト
    * @param dstWatchStateValue DST Watch State Value
    */
    private static void updateDstStateIfAutoOn5429(Context context, byte[] dstWatchStateValue) {
        // [HT]
        if (isDstWatchStateDstStateAuto(dstWatchStateValue, DWS_INDEX_DST_STATE_HT)) {
            // In 5429 the slots are fixed: CITY_NO_1 is always Home Time and CITY_NO_2 is always
            // World Time, whatever the Watch No.
            int cityNo = getDstWatchStateCityNo(dstWatchStateValue, DWS_INDEX_CITY_NO_1);

            if (isEnableDstRule(cityNo)) {
                CityInfo cityInfo = getCityInfo(context, cityNo);
                setDstWatchStateDstStateDstOn(dstWatchStateValue, DWS_INDEX_DST_STATE_HT, getDstRules(context).isSummerTime(
                        cityInfo, null /* use system time */));
            }
        }

        // [WT]
        if (isDstWatchStateDstStateAuto(dstWatchStateValue, DWS_INDEX_DST_STATE_WT)) {
            int cityNo = getDstWatchStateCityNo(dstWatchStateValue, DWS_INDEX_CITY_NO_2);

            if (isEnableDstRule(cityNo)) {
                CityInfo cityInfo = getCityInfo(context, cityNo);
                setDstWatchStateDstStateDstOn(dstWatchStateValue, DWS_INDEX_DST_STATE_WT, getDstRules(context).isSummerTime(
                    cityInfo, null /* use system time */));
            }
        }
    }

    /**
     * DST Setting を生成する。<br>
     * City No が UNSUPPORT / CLEARED のときは、読み出した DST Setting を元にする
     * @param watchNo : Watch No.
     * @param cityInfo DST Watch State からの City Info or リクエストの City Info
     * @param context コンテキスト
     * @param dstSettingValue : 読み出した DST Setting
     * @return  DST Watch Setting
     */
    private static byte[] createDstSettingValue(int watchNo, CityInfo cityInfo, Context context, byte[] dstSettingValue) {
        // If the read value is missing or shorter than 6 bytes, the setting is rebuilt entirely
        // from CityInfo.
        if (dstSettingValue == null || dstSettingValue.length < DST_SETTING_VALUE_LENGTH) {
            Log.w(Tag.BLUETOOTH, "createDstSettingValue() invalid copied value. value=" + Arrays.toString(dstSettingValue));
            dstSettingValue = createDstSettingValue(watchNo, cityInfo);
        }else {
            int cityNo = cityInfo.getCityNo();
            // For UNSUPPORT or CLEARED, the watch's own Time Zone and DST Diff are kept, and only
            // the Watch No. and City No. are rewritten. CLEARED also takes its DST Rule from
            // CityInfo, while UNSUPPORT keeps the watch's rule.
            if (cityNo == CITY_NO_UNSUPPORT || cityNo == CITY_NO_CLEARED) {
                byte[] newCopiedValue = Arrays.copyOf(dstSettingValue, DST_SETTING_VALUE_LENGTH);
                newCopiedValue[DS_INDEX_WATCH_NO] = (byte) (watchNo & 0xFF);
                newCopiedValue[DS_INDEX_CITY_NO] = (byte) (cityNo & 0xFF);
                newCopiedValue[DS_INDEX_CITY_NO + 1] = (byte) ((cityNo >>> CITY_NO_SECOND_BIT_SHIFT) & 0xFF);
                // UNSUPPORT 以外は DST Rule だけ都市情報から設定する
                if (cityNo != CITY_NO_UNSUPPORT) {
                    newCopiedValue[DS_INDEX_DST_RULE] = (byte) (cityInfo.getDstRule(null) & 0xFF);
                }
                dstSettingValue = newCopiedValue;
            }else{
                dstSettingValue = createDstSettingValue(watchNo, cityInfo);
            }
        }
        return dstSettingValue;
    }

    /**
     * CityInfo より DST Setting を生成する
     * @param watchNo : Watch No.
     * @param cityInfo DST Watch State からの City Info or リクエストの City Info
     * @return DST Watch Setting
     */
    private static byte[] createDstSettingValue(int watchNo, CityInfo cityInfo) {
        int cityNo = cityInfo.getCityNo();
        // 都市情報を無条件にセットする（City No, Time Zone, DST Difference, DST Rule）
        byte[] data = new byte[DST_SETTING_VALUE_LENGTH];
        data[DS_INDEX_WATCH_NO] = (byte) (watchNo & 0xFF);
        data[DS_INDEX_CITY_NO] = (byte) (cityNo & 0xFF);
        data[DS_INDEX_CITY_NO + 1] = (byte) ((cityNo >>> CITY_NO_SECOND_BIT_SHIFT) & 0xFF);
        // Minutes are converted to 15-minute units by integer division, which truncates toward
        // zero. For example, 540 gives 36 and -300 gives -20, which is stored as 0xEC. An offset
        // that is not a multiple of 15 loses its remainder, so 345 gives 23, which reads back as
        // 345.
        data[DS_INDEX_TIME_ZONE] = (byte) (cityInfo.getTimeZone(null) / TIME_DEVISION_NUMBER);
        data[DS_INDEX_DST_DIFF] = (byte) (cityInfo.getDstDiff(null) / TIME_DEVISION_NUMBER & 0xFF);
        data[DS_INDEX_DST_RULE] = (byte) (cityInfo.getDstRule(null) & 0xFF);
        return data;
    }

    /**
     * CityInfo より DST City Name を生成する
     * @param watchNo : Watch No.
     * @param cityInfo DST Watch State からの City Info or リクエストの City Info
     * @return DST City Name
     */
    private static byte[] createCityNameValue(int watchNo, CityInfo cityInfo) {
        byte[] bytes = GshockplusUtil.getBytes(cityInfo.getDisplayCity());
        // The layout is the Watch No. in byte 0 followed by the display name bytes. For example, a
        // 5-byte name gives 6 bytes.
        byte[] data = new byte[bytes.length + 1];
        System.arraycopy(bytes, 0, data, 1, bytes.length);
        data[0] = (byte) (watchNo & 0xFF);
        return data;
    }

    /**
     * 5427:ユーザが現在使っているホーム時計の都市情報を返す
     * @param gattClientService GATT クライアント
     * @return DSTCityInfo ホーム時計の都市情報
     */
    public static DSTCityInfo getHTDSTCityInfoOn5427(GattClientService gattClientService) {
        // This reads the cached value last received from the watch, not a value built by this
        // class. It is null when the service is null or nothing has been cached yet.
        byte[] dstWatchStateValue = getDstWatchStateValue(gattClientService);
        if (dstWatchStateValue == null) {
            return null;
        }
        int index = getDstWatchStateWatchNo(dstWatchStateValue, DWS_INDEX_WATCH_NO_HT);
        boolean isAuto = isDstWatchStateDstStateAuto(dstWatchStateValue, DWS_INDEX_DST_STATE_HT);
        boolean isDstOn = isDstWatchStateDstStateDstOn(dstWatchStateValue, DWS_INDEX_DST_STATE_HT);
        int cityNo = getDstWatchStateCityNo(dstWatchStateValue, (index <= WATCH_NO_PRESET_MAX) ? DWS_INDEX_CITY_NO_1 : DWS_INDEX_CITY_NO_2);
        CityInfo cityInfo = getCityInfo(gattClientService, cityNo);
        // The watch's cached DST Setting for this Watch No. overrides the table's offsets when the
        // City Nos. match.
        cityInfo = updateCityInfoOnDstSetting(gattClientService, cityInfo, index, cityNo);
        return new DSTCityInfo(gattClientService, cityInfo, isAuto, isDstOn);
    }

    /**
     * 5427:ユーザが現在使っているワールドタイム時計の都市情報を返す
     * @param gattClientService GATT クライアント
     * @return DSTCityInfo ワールドタイム時計の都市情報
     */
    public static DSTCityInfo getWTDSTCityInfoOn5427(GattClientService gattClientService) {
        byte[] dstWatchStateValue = getDstWatchStateValue(gattClientService);
        if (dstWatchStateValue == null) {
            return null;
        }
        // 1. 6つのデータを取得する(Index DWS_INDEX_WATCH_NO_WT/DWS_INDEX_CITY_NO_3-5/DWS_INDEX_DST_STATE_WT)
        int index = getDstWatchStateWatchNo(dstWatchStateValue, DWS_INDEX_WATCH_NO_WT);
        boolean isAuto = isDstWatchStateDstStateAuto(dstWatchStateValue, DWS_INDEX_DST_STATE_WT);
        boolean isDstOn = isDstWatchStateDstStateDstOn(dstWatchStateValue, DWS_INDEX_DST_STATE_WT);
        int cityNo3 = getDstWatchStateCityNo(dstWatchStateValue, DWS_INDEX_CITY_NO_3);
        int cityNo4 = getDstWatchStateCityNo(dstWatchStateValue, DWS_INDEX_CITY_NO_4);
        int cityNo5 = getDstWatchStateCityNo(dstWatchStateValue, DWS_INDEX_CITY_NO_5);

        // 2. Watch Index と プリセット都市を比較する
        int cityNo;
        if (index <= WATCH_NO_PRESET_MAX) {
            cityNo = cityNo3;
        } else if (index == 42) {
            cityNo = cityNo4;
        } else {
            cityNo = cityNo5;
        }
        // 3. Watch:DST状態 / cityNo
        CityInfo cityInfo = getCityInfo(gattClientService, cityNo);
        cityInfo = updateCityInfoOnDstSetting(gattClientService, cityInfo, index, cityNo);
        return new DSTCityInfo(gattClientService, cityInfo, isAuto, isDstOn);
    }

    /**
     * 5429: ユーザが現在使っているホーム時計の都市情報を返す
     *
     * @param gattClientService GATT クライアント
     * @return DSTCityInfo ホーム時計の都市情報
     */
    public static DSTCityInfo getHTDSTCityInfoOn5429(GattClientService gattClientService) {
        byte[] dstWatchStateValue = getDstWatchStateValue(gattClientService);
        if (dstWatchStateValue == null) {
            return null;
        }

        int index = getDstWatchStateWatchNo(dstWatchStateValue, DWS_INDEX_WATCH_NO_HT);
        boolean isAuto = isDstWatchStateDstStateAuto(dstWatchStateValue, DWS_INDEX_DST_STATE_HT);
        boolean isDstOn = isDstWatchStateDstStateDstOn(dstWatchStateValue, DWS_INDEX_DST_STATE_HT);
        int cityNoHT = getDstWatchStateCityNo(dstWatchStateValue, DWS_INDEX_CITY_NO_1);

        CityInfo cityInfo = getCityInfo(gattClientService, cityNoHT);
        cityInfo = updateCityInfoOnDstSetting(gattClientService, cityInfo, index, cityNoHT);

        return new DSTCityInfo(gattClientService, cityInfo, isAuto, isDstOn);
    }

    /**
     * 5429: ユーザが現在使っているワールドタイム時計の都市情報を返す
     * @param gattClientService GATT クライアント
     * @return DSTCityInfo ワールドタイム時計の都市情報
     */
    public static DSTCityInfo getWTDSTCityInfoOn5429(GattClientService gattClientService) {
        byte[] dstWatchStateValue = getDstWatchStateValue(gattClientService);
        if (dstWatchStateValue == null) {
            return null;
        }

        int index = getDstWatchStateWatchNo(dstWatchStateValue, DWS_INDEX_WATCH_NO_WT);
        boolean isAuto = isDstWatchStateDstStateAuto(dstWatchStateValue, DWS_INDEX_DST_STATE_WT);
        boolean isDstOn = isDstWatchStateDstStateDstOn(dstWatchStateValue, DWS_INDEX_DST_STATE_WT);
        int cityNoWT = getDstWatchStateCityNo(dstWatchStateValue, DWS_INDEX_CITY_NO_2);

        CityInfo cityInfo = getCityInfo(gattClientService, cityNoWT);
        cityInfo = updateCityInfoOnDstSetting(gattClientService, cityInfo, index, cityNoWT);

        return new DSTCityInfo(gattClientService, cityInfo, isAuto, isDstOn);
    }

    /**
     * Watch Features Service の DST Watch State を取得する。
     * @param gattClientService GATT クライアント
     * @return DST Watch State
     */
    private static byte[] getDstWatchStateValue(GattClientService gattClientService) {
        if (gattClientService == null) {
            return null;
        }
        return gattClientService.getRemoteValueCache().get(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE, BleConstants.GattUuid.CASIO_DST_WATCH_STATE);
    }

    /**
     * RemoteValueCache の DST Setting の City No が一致するとき、その TimeZone/DST を反映する。
     * @param gattClientService GATT クライアント
     * @param cityInfo 都市情報
     * @param index Watch Index
     * @param cityNo City No
     * @return 変更後 CityInfo(一致しない場合はそのまま)
     */
    private static CityInfo updateCityInfoOnDstSetting(GattClientService gattClientService, CityInfo cityInfo, int index, int cityNo) {

        if (gattClientService == null) {
            return cityInfo;
        }

        // 1. index の DST Setting を取得する
        byte[] dstSettingValue = gattClientService.getRemoteValueCache().getDstSettingValue((byte)index);

        // 2. dstSettingValueから、City No を取得して、cityNo と比較する
        if (dstSettingValue == null || (cityNo != ((dstSettingValue[DS_INDEX_CITY_NO] & CITY_NO_BIT_MASK) | ((dstSettingValue[DS_INDEX_CITY_NO + 1] & CITY_NO_BIT_MASK) << CITY_NO_SECOND_BIT_SHIFT)))) {
            return cityInfo;
        }
        // 3. 一致したら、その cache value から　Time Zone.Dst Diff, Dst Rule を都市情報に反映させる
        int timeZone = dstSettingValue[DS_INDEX_TIME_ZONE] * TIME_DEVISION_NUMBER;
        int dstDiff = (dstSettingValue[DS_INDEX_DST_DIFF] & DST_DIFF_BIT_MASK) * TIME_DEVISION_NUMBER;
        int dstRule = (dstSettingValue[DS_INDEX_DST_RULE] & DST_RULE_BIT_MASK);

        // 4. cityInfo に反映させたものを返す
        if (cityInfo == null) {
            // DST Setting からダミー CityInfo を作成
            cityInfo = CityInfo.createDummyCityInfoFrom(cityNo, timeZone, dstDiff, dstRule);
        }else {
            // Even a listed city is replaced by a dummy that carries the watch's own Time Zone,
            // DST Diff and DST Rule. This makes the watch's DST Setting win over the app's city
            // table.
            cityInfo = CityInfo.createDummyCityInfoFrom(cityNo, timeZone, dstDiff, dstRule, cityInfo);
        }
        return cityInfo;
    }

    public static boolean isEnableDstRule(int cityNo) {
        boolean enableRule = true;
        // UNSUPPORT (0xFFFD) and CLEARED (0xFFFE) have no rule in the city table, so AUTO
        // recomputation is skipped for them. Every other number, including 0xFFFF, returns true.
        if (cityNo == CITY_NO_UNSUPPORT || cityNo == CITY_NO_CLEARED) {
            enableRule = false;
        }
        return enableRule;
    }

    private static void setDstWatchStateWatchNo(byte[] data, int watchNoIndex, int watchNo) {
        // Only the low 8 bits are stored. For example, 41 becomes 0x29.
        data[watchNoIndex] = (byte) (watchNo & WATCH_NO_BIT_MASK);
    }

    private static int getDstWatchStateWatchNo(byte[] data, int watchNoIndex) {
        return data[watchNoIndex] & WATCH_NO_BIT_MASK;
    }

    /**
     * This sets or clears bit 0x01 and leaves the AUTO bit 0x02 alone. For example, 0x02 becomes
     * 0x03.
     */
    private static void setDstWatchStateDstStateDstOn(byte[] data, int index, boolean isDstOn) {
        if (isDstOn) {
            data[index] |= DST_STATE_BIT_MASK_DST_ON;
        }else {
            data[index] &= ~DST_STATE_BIT_MASK_DST_ON;
        }
    }

    private static void setDstWatchStateDstStateAuto(byte[] data, int index, boolean isAutoOn) {
        if (isAutoOn) {
            data[index] |= DST_STATE_BIT_MASK_AUTO;
        }else {
            data[index] = (byte)(data[index]&~DST_STATE_BIT_MASK_AUTO);
        }
    }

    private static boolean isDstWatchStateDstStateDstOn(byte[] data, int index) {
        return (data[index] & DST_STATE_BIT_MASK_DST_ON) != 0;
    }

    private static boolean isDstWatchStateDstStateAuto(byte[] data, int index) {
        return (data[index] & DST_STATE_BIT_MASK_AUTO) != 0;
    }

    private static void setDstWatchStateCityNo(byte[] data, int cityNoIndex, int cityNo) {
        // This writes the low byte first, the same order getDstWatchStateCityNo reads. Only the
        // low 16 bits of cityNo are kept. For example, 0xFFFD becomes bytes [0xFD, 0xFF].
        data[cityNoIndex] = (byte) (cityNo & CITY_NO_BIT_MASK);
        data[cityNoIndex + 1] = (byte) ((cityNo >>> CITY_NO_SECOND_BIT_SHIFT) & CITY_NO_BIT_MASK);
    }

    private static int getDstWatchStateCityNo(byte[] data, int cityNoIndex) {
        // The City No. is stored little-endian: the low byte comes first and the high byte second.
        // For example, bytes [0x34, 0x12] read as 0x1234, and [0xFF, 0xFF] read as 0xFFFF
        // (CITY_NO_NONE). Masking each byte with 0xFF stops sign extension, so the result is
        // always in 0 to 0xFFFF.
        int cityNo = ((data[cityNoIndex] & CITY_NO_BIT_MASK) << CITY_NO_FIEST_BIT_SHIFT)
                |((data[cityNoIndex + 1] & CITY_NO_BIT_MASK) << CITY_NO_SECOND_BIT_SHIFT);
        return cityNo;
    }

    /**
     * This is called with the two DST Settings read back from the watch, in read order.
     */
    private static interface IOnReadDstSettingsListener {
        void onReadDstSettings(DstWatchStateValues values, byte[] dstSettingValue1, byte[] dstSettingValue2);
    }

    /**
     * This holds the edited DST Watch State, plus the DST Setting and City Name values built after
     * the watch's settings are read. requestWriteWfs writes them in that order.
     */
    public static final class DstWatchStateValues {
        private final byte[] mDstWatchStateValue;
        private final List<byte[]> mDstSettingValueList;
        private final List<byte[]> mCityNameValueList;
        private final IOnReadDstSettingsListener mReadDstSettingsListener;

        public DstWatchStateValues(byte[] dstWatchStateValue, IOnReadDstSettingsListener listener) {
            mDstWatchStateValue = dstWatchStateValue;
            // Copy-on-write lists let dump() and the write sequence iterate without
            // ConcurrentModificationException while the read listener rebuilds them.
            mDstSettingValueList = new CopyOnWriteArrayList<byte[]>();
            mCityNameValueList = new CopyOnWriteArrayList<byte[]>();
            mReadDstSettingsListener = listener;
        }

        public boolean isDstStateHTAuto() {
            return DstWatchStateValuesCreator.isDstWatchStateDstStateAuto(mDstWatchStateValue, DWS_INDEX_DST_STATE_HT);
        }

        public boolean isDstStateHTDstOn() {
            return DstWatchStateValuesCreator.isDstWatchStateDstStateDstOn(mDstWatchStateValue, DWS_INDEX_DST_STATE_HT);
        }

        void clear() {
            mDstSettingValueList.clear();
            mCityNameValueList.clear();
        }

        void addDstSettingValue(byte[] value) {
            mDstSettingValueList.add(value);
        }

        void addCityNameValue(byte[] value) {
            mCityNameValueList.add(value);
        }

        public void dump() {
            Log.d(Tag.BLUETOOTH, "DstWatchStateValues ---");
            Log.d(Tag.BLUETOOTH, "   DST Watch State" + Arrays.toString(mDstWatchStateValue));

            int size = mDstSettingValueList.size();
            for (int i = 0; i < size; i++) {
                Log.d(Tag.BLUETOOTH, "   DST Setting" + Arrays.toString(mDstSettingValueList.get(i)));
                // City Names are printed only when their count matches the DST Settings, so 5429
                // dumps show settings only.
                if (mCityNameValueList.size() == size) {
                    Log.d(Tag.BLUETOOTH, "   City Name  " + Arrays.toString(mCityNameValueList.get(i)));
                }
            }
        }

        public void requestWriteWfs(GattClientService gattClientService,
                                    final IOnWriteDstWatchStateValuesListener listener) {
            Log.d(Tag.BLUETOOTH, "requestWriteWfs()");

            if (gattClientService == null) {
                Log.e(Tag.BLUETOOTH, "requestWriteWfs() GattClientService is null.");
                // 6 is the reason reported when the GATT client or the Watch Features Service is
                // missing.
                listener.onWriteDstWatchStateValues(6);
                return;
            }
            final RemoteCasioWatchFeaturesService service = gattClientService.getCasioWatchFeaturesService();
            if (service == null) {
                Log.e(Tag.BLUETOOTH, "requestWriteWfs() not found CASIO Watch Features Service.");
                listener.onWriteDstWatchStateValues(6);
                return;
            }

            // The listener carries the sequence: write DST Watch State, read the DST Setting
            // twice, build the lists, then write each DST Setting, each followed by its City Name
            // when one exists. Any non-zero reason stops the sequence at once.
            service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {

                private byte[] mReadDstSettingFirst = null;
                private int mWriteDstSettingIndex = 0;

                @Override
                public void onWriteDstWatchState(int reason) {
                    if (reason != 0) {
                        finish(reason);
                        return;
                    }
                    service.readCasioDstSetting();
                }

                @Override
                public void onReadDstSetting(int reason, byte[] value) {
                    if (reason != 0) {
                        finish(reason);
                        return;
                    }
                    // The first read is kept and a second read is started. The two values are
                    // passed in read order as dstSettingValue1 and dstSettingValue2.
                    if (mReadDstSettingFirst == null) {
                        mReadDstSettingFirst = Arrays.copyOf(value, value.length);
                        service.readCasioDstSetting();
                        return;
                    }

                    byte[] dstSettingValue2 = Arrays.copyOf(value, value.length);
                    mReadDstSettingsListener.onReadDstSettings(DstWatchStateValues.this, mReadDstSettingFirst, dstSettingValue2);

                    // 最初に Write DST Setting へ
                    mWriteDstSettingIndex = 0;
                    // If there are no settings to write, the sequence finishes with reason 0.
                    if (mDstSettingValueList.isEmpty()) {
                        finish(reason);
                        return;
                    }
                    service.writeCasioDstSetting(mDstSettingValueList.get(mWriteDstSettingIndex));
                }

                @Override
                public void onWriteDstSetting(int reason) {
                    if (reason != 0) {
                        finish(reason);
                        return;
                    }
                    // City Names are written only when there is one per DST Setting, as in 5427.
                    // 5429 builds none, so its settings are written back to back.
                    if (mDstSettingValueList.size() == mCityNameValueList.size()) {
                        // City Name がある場合は、City Name へ
                        service.writeCasioCityName(mCityNameValueList.get(mWriteDstSettingIndex));
                        return;
                    }
                    // City Name がない場合は、次の Write DST Setting へ
                    if (++mWriteDstSettingIndex < mDstSettingValueList.size()) {
                        service.writeCasioDstSetting(mDstSettingValueList.get(mWriteDstSettingIndex));
                        return;
                    }
                    finish(reason);
                }

                @Override
                public void onWriteCityName(int reason) {
                    if (reason != 0) {
                        finish(reason);
                        return;
                    }
                    // City Name があるので次の Write DST Setting へ
                    if (++mWriteDstSettingIndex < mDstSettingValueList.size()) {
                        service.writeCasioDstSetting(mDstSettingValueList.get(mWriteDstSettingIndex));
                        return;
                    }
                    finish(reason);
                }

                // Removing the listener keeps later service callbacks from re-entering this
                // sequence.
                private void finish(int reason) {
                    if (reason != 0) {
                        Log.w(Tag.BLUETOOTH, "failed to requestWriteWfs()");
                    }
                    service.removeListener(this);
                    listener.onWriteDstWatchStateValues(reason);
                }

            });
            // 最初に Write DST Watch State へ
            service.writeCasioDstWatchState(mDstWatchStateValue);
        }
    }

    /**
     * reason is 0 on success. Otherwise it is the failing step's reason, or 6 when the service is
     * unavailable.
     */
    public interface IOnWriteDstWatchStateValuesListener {
        public void onWriteDstWatchStateValues(int reason);
    }

}
