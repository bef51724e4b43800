/*
 * Holds the app-side state of one Bluetooth watch, keyed by its BluetoothDevice: name and derived
 * device type, per-button functions, world-time city list, time-zone data taken on connect,
 * connection and auto-connect history, battery log bytes and an advertising window. setDeviceName
 * drives the other defaults, since the device type it resolves sets the button-function array and
 * how many cities getWTCityList exposes. Battery bytes are stored by setBatteryLogHistory and
 * setBatteryLogLatest and turned into a BatteryLevel on demand by one of two decoding tables.
 * updateAdvertiseTime and setAdvertiseTime move an elapsed-realtime deadline and post start/stop
 * Runnables on the Handler given by setOnUpdateAdvertiseStateListener, which must be set first or
 * no callback is posted.
 */
package com.dradania.gshockplus.application;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.SparseLongArray;

import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.gts.TimeCorrectInfo;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public final class WatchInfo {
    public enum ButtonFunction {
        NONE(0),
        PLAY_PAUSE(1),
        NEXT(2),
        BACK(3),
        VOLUME_PLUS(4),
        VOLUME_MINUS(5),
        OPTIONS_DISPLAY(6);
        private final int mValue;

        ButtonFunction(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        /**
         * Linear search over the constants; any value that matches none, such as 7 or -1, yields
         * NONE rather than null.
         */
        static public ButtonFunction getButtonFunction(int value) {
            for (ButtonFunction tmpFunction : values()) {
                if (tmpFunction.mValue == value) {
                    return tmpFunction;
                }
            }
            return NONE;
        }
    }

    public enum Button {
        BUTTON1(0),
        BUTTON2(1),
        BUTTON3(2),
        BUTTON4(3),
        BUTTON5(4);
        private final int mValue;

        Button(int value) {
            mValue = value;
        }

        /**
         * The incoming value is one-based, so it is decremented before matching: 1 gives BUTTON1
         * and 5 gives BUTTON5, while 0 or 6 match nothing and return null, so callers must
         * null-check.
         */
        static public Button getButtonFromKeyCommanderServiceButtonValue(int value) {
            value--;
            for (Button tmpButton : values()) {
                if (tmpButton.mValue == value) {
                    return tmpButton;
                }
            }
            return null;
        }
    }

    public enum TzProvider {
        UNKNOWN(-1),
        DEVICE(0),
        TZ_LIB(1);
        final private int mValue;

        TzProvider(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        /**
         * Unmatched values fall back to UNKNOWN, which ConnectionHistory.toString treats as "no
         * time-zone line".
         */
        static public TzProvider getTzProvider(int value) {
            for (TzProvider tmpTzProvider : values()) {
                if (tmpTzProvider.mValue == value) {
                    return tmpTzProvider;
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * Immutable snapshot of one connection event, built by saveConnectionHistory from the current
     * corrected time and the time-zone fields captured at connect.
     */
    public static class ConnectionHistory {
        private final TimeCorrectInfo.GtsTime mGtsTime;
        private final int mKinds;
        private final int mTimeZoneInMinute;
        private final int mDstOffsetInMinute;
        private final TzProvider mTzProvider;

        public ConnectionHistory(TimeCorrectInfo.GtsTime gtsTime, int kinds, int timeZoneInMinute, int dstOffsetInMinute, TzProvider tzProvider) {
            mGtsTime = gtsTime;
            mKinds = kinds;
            mTimeZoneInMinute = timeZoneInMinute;
            mDstOffsetInMinute = dstOffsetInMinute;
            mTzProvider = tzProvider;
        }

        public TimeCorrectInfo.GtsTime getGtsTime() {
            return mGtsTime;
        }

        public int getKinds() {
            return mKinds;
        }

        public int getTimeZoneInMinute() {
            return mTimeZoneInMinute;
        }

        public int getDstOffsetInMinute() {
            return mDstOffsetInMinute;
        }

        public TzProvider getTzProvider() {
            return mTzProvider;
        }

        @Override
        public String toString() {
            // The stored GtsTime is rendered in the app's default time zone, not the zone recorded
            // in this entry.
            final Calendar cal = TimeCorrectInfo.getCommonCalendar(TimeCorrectInfo.getInstance().getDefaultTimeZone(), mGtsTime.getTime());
            TimeCorrectInfo.GtsTime info = getGtsTime();
            int kind = getKinds();
            String kinds;

            // Kind codes 0 to 4 have labels; any other code prints as "-".
            switch (kind) {
                case 0:
                    kinds = "Pairing";
                    break;
                case 1:
                    kinds = "Reconnect";
                    break;
                case 2:
                    kinds = "FindMe";
                    break;
                case 3:
                    kinds = "AutoTimeConnection";
                    break;
                case 4:
                    kinds = "GetTime";
                    break;
                default:
                    kinds = "-";
                    break;
            }

            StringBuilder buf = new StringBuilder(256);
            buf.append(DateFormat.format(FORMAT, cal).toString());

            buf.append(" ");
            buf.append(kinds);

            // A time provider other than the three listed appends nothing here.
            switch (info.getTimeProvider()) {
                case GPS:
                    buf.append(" GPS Offset:");
                    buf.append(info.getOffset());
                    break;
                case NTP:
                    buf.append(" NTP Offset:");
                    buf.append(info.getOffset());
                    break;
                case DEVICE:
                    buf.append(" No Offset (Device Time)");
                    break;
            }
            // The second line is printed only when time-zone data was captured on connect; after
            // clearCtsLtiDataOnConnect the provider is UNKNOWN and the line is skipped.
            if (getTzProvider() != TzProvider.UNKNOWN) {
                buf.append("\n");
                switch (getTzProvider()) {
                    case DEVICE:
                        buf.append("TimeZone (Device)");
                        break;
                    case TZ_LIB:
                        buf.append("TimeZone (Lib)");
                        break;
                }
                buf.append(" GMT");
                buf.append(GshockplusUtil.getTimeZone(getTimeZoneInMinute()));
                buf.append(" DST Offset:");
                buf.append(getDstOffsetInMinute());
                buf.append("min");
            }
            return buf.toString();
        }

        private final static CharSequence FORMAT = "yyyy/MM/dd/HH:mm";
    }

    public enum BatteryLevel {
        UNKNOWN {
            @Override
            public String toString() {
                return "Unknown";
            }
        },
        LEVEL1 {
            @Override
            public String toString() {
                return "Level1";
            }
        },
        LEVEL2 {
            @Override
            public String toString() {
                return "Level2";
            }
        },
        LEVEL3 {
            @Override
            public String toString() {
                return "Level3";
            }
        },
        LEVEL4 {
            @Override
            public String toString() {
                return "Level4";
            }
        },
        LEVEL5 {
            @Override
            public String toString() {
                return "Level5";
            }
        },
        LEVEL5_CHARGE_TRY {
            @Override
            public String toString() {
                return "Level5-1";
            }
        },
        LEVEL5_CHARGE_NOW {
            @Override
            public String toString() {
                return "Level5-2";
            }
        },
    }

    /**
     * Each constant's value is the key used in mTimeData, so getTime and setTime for a type read
     * and write the same slot.
     */
    public enum TimeDataType {
        NOTIFY_BATTERY_CHARGE_TRY(0x01),
        NOTIFY_BATTERY_CHARGE_NOW(0x02),
        ;
        final int mValue;

        TimeDataType(final int value) {
            mValue = value;
        }
    }

    /**
     * Six entries; this size is the fixed length of mWTCityList, and the entries pad shorter lists
     * in setWTCityList.
     */
    private final static List<String> DEFAULT_CITY_LIST;

    static {
        DEFAULT_CITY_LIST = new ArrayList<>();
        DEFAULT_CITY_LIST.add("New York, United States");
        DEFAULT_CITY_LIST.add("London, UK");
        DEFAULT_CITY_LIST.add("Paris, France");
        DEFAULT_CITY_LIST.add("Hong Kong, Hong Kong SAR");
        DEFAULT_CITY_LIST.add("Tokyo, Japan");
        DEFAULT_CITY_LIST.add("Rio de Janeiro, Brazil");
    }

    private String mDeviceName;
    private GshockplusUtil.DeviceType mDeviceType;
    private String mName;
    /**
     * These three fields are set by setCtsLtiDataOnConnect, copied into each ConnectionHistory by
     * saveConnectionHistory, and reset by clearCtsLtiDataOnConnect.
     */
    private int mTimeZoneInMinute = 0;
    private int mDstOffsetInMinute = 0;
    private TzProvider mTzProvider = TzProvider.UNKNOWN;
    private final BluetoothDevice mDevice;
    /**
     * Negative means unpaired; see isPaired.
     */
    private long mId = ID_UNPAIRED;
    private String mWatchIdForCollectLog = null;
    private ButtonFunction[] mButtonFunctions;
    private final List<String> mWTCityList = new ArrayList<>();
    private final Set<String> mFavoriteWTCityList = new HashSet<>();
    private String mWTExtraCity = null;
    private long mConnectedTime = 0;
    private int mAutoConnectTime = -1;
    private final List<String> mAutoConnectHistory = new ArrayList<>();
    /**
     * Number of leading entries of mWTCityList that getWTCityList returns; recomputed by every
     * setDeviceName call.
     */
    private int mCityListSize;
    private int mSendAdobeLocationAnalyticsTryCount = 0;
    private long mTransGoogleAnalyticsTime = 0;

    private static final int BATTERY_LOG_HISTORY_SIZE = 12;
    /**
     * Newest entry first; zero bytes mean no entry, as isEnableBatteryLogDataForSave rejects zero.
     */
    private final byte[] mBatteryLogHistory = new byte[BATTERY_LOG_HISTORY_SIZE];
    private byte mBatteryLogLatest = 0;

    private final SparseLongArray mTimeData = new SparseLongArray();

    private GattClientService.ConnectType mConnectType = null;
    /**
     * Elapsed-realtime deadline of the current advertising window; isAdvertising compares against
     * it.
     */
    private long mAdvertiseTime = 0;
    /**
     * True while the current window is a first 30-second window, which decides how
     * updateAdvertiseTime extends it.
     */
    private boolean mUseAdvertiseDurationOnlyOnce = false;
    private IOnAdvertiseStateChangedListener mOnAdvertiseStateChangedListener = null;
    private Handler mHandler = null;

    private static final long ID_UNPAIRED = -1;
    private static final int AUTO_CONNECT_HISTORY_SIZE = 4;
    private static final long ADVERTISE_DURATION_ONLY_ONCE = 30000L;
    private static final long ADVERTISE_DURATION_CONSECUTIVE = 3000L;
    private static final long CALLBACK_DELAY = 10;

    /**
     * setDeviceName must run before setWTCityList so mCityListSize is known; device must be
     * non-null because equals, hashCode and getWatchIdForCollectLog dereference it.
     */
    public WatchInfo(BluetoothDevice device, String deviceName) {
        mDevice = device;
        setDeviceName(deviceName);
        setName(deviceName);
        setWTCityList(DEFAULT_CITY_LIST);
        Arrays.fill(mBatteryLogHistory, (byte) 0);
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    /**
     * A null name becomes the empty string. Each call resets the button functions to the device
     * type's defaults, discarding earlier setButtonFunction changes, and resets the visible city
     * count.
     */
    public void setDeviceName(String deviceName) {
        if (deviceName == null) {
            deviceName = "";
        }

        mDeviceName = deviceName;

        mDeviceType = GshockplusUtil.DeviceType.getDeviceType(mDeviceName);
        if (mDeviceType == null) {
            // With no recognised device type the array is empty, so getButtonFunction returns NONE
            // for every button and setButtonFunction is ignored.
            mButtonFunctions = new ButtonFunction[0];
        } else {
            ButtonFunction[] tmpFunctions = mDeviceType.getDefaultWatchButtonFunctions();
            // A copy, so setButtonFunction edits this watch only, not the array held by the device
            // type.
            mButtonFunctions = Arrays.copyOf(tmpFunctions, tmpFunctions.length);
        }

        if (mDeviceType == null) {
            mCityListSize = DEFAULT_CITY_LIST.size();
        } else {
            mCityListSize = mDeviceType.getCityListHistorySize();
        }
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    public GshockplusUtil.DeviceType getDeviceType() {
        return mDeviceType;
    }

    public void setName(String name) {
        if (name == null) {
            name = "";
        }
        mName = name;
    }

    public String getName() {
        return mName;
    }

    /**
     * Built lazily as the last 8 hex digits of a random UUID plus the last 4 characters of the
     * colon-stripped address, upper-cased, for 12 characters in all; for address AA:BB:CC:DD:EE:FF
     * the tail is EEFF. The random part differs on each new instance, so a value read back from
     * storage should be restored with setWatchIdForCollectLog. If the address is null the id stays
     * null and the next call tries again.
     */
    public String getWatchIdForCollectLog() {
        if (mWatchIdForCollectLog == null) {
            String btAddress = mDevice.getAddress();
            if (btAddress != null) {
                btAddress = btAddress.replace(":", "");

                String uuid = UUID.randomUUID().toString();
                uuid = uuid.replace("-", "");
                mWatchIdForCollectLog = GshockplusUtil.toUpperCase(uuid.substring(uuid.length() - 8)
                        + btAddress.substring(btAddress.length() - 4));

                Log.d(Log.Tag.OTHER, "set watch-id for collect log. device=" + mDevice + ", watch-id=" + mWatchIdForCollectLog);
            }
        }
        return mWatchIdForCollectLog;
    }

    public void setWatchIdForCollectLog(String watchIdForCollectLog) {
        // Null or empty input is ignored so a stored empty value cannot clear an existing id.
        if (!TextUtils.isEmpty(watchIdForCollectLog)) {
            mWatchIdForCollectLog = watchIdForCollectLog;
        }
    }

    public void setButtonFunction(Button button, ButtonFunction function) {
        // The button's zero-based value indexes the array; indexes past its end are silently
        // dropped.
        if (button.mValue < mButtonFunctions.length) {
            mButtonFunctions[button.mValue] = function;
        }
    }

    public ButtonFunction getButtonFunction(Button button) {
        if (button.mValue < mButtonFunctions.length) {
            return mButtonFunctions[button.mValue];
        } else {
            return ButtonFunction.NONE;
        }
    }

    public List<String> getWTCityList() {
        // Returns a copy of the first mCityListSize entries; mWTCityList always holds six, so a
        // device type whose history size exceeds six makes subList throw
        // IndexOutOfBoundsException.
        return new ArrayList<>(mWTCityList.subList(0, mCityListSize));
    }

    /**
     * Always leaves exactly six entries: a longer list is cut to its first six, and a shorter one
     * is padded with defaults in order. For ["Sydney"] the result is Sydney followed by the first
     * five defaults; padding does not skip cities already present.
     */
    public void setWTCityList(List<String> cityList) {
        mWTCityList.clear();
        int argSize = cityList.size();
        int defaultSize = DEFAULT_CITY_LIST.size();
        if (argSize == defaultSize) {
            mWTCityList.addAll(cityList);
        } else if (argSize < defaultSize) {
            mWTCityList.addAll(cityList);
            for (String city : DEFAULT_CITY_LIST) {
                mWTCityList.add(city);
                if (mWTCityList.size() == defaultSize) {
                    break;
                }
            }
        } else {
            mWTCityList.addAll(cityList.subList(0, defaultSize));
        }
    }

    public String getWTExtraCity() {
        return mWTExtraCity;
    }

    public void setWTExtraCity(String extraCity) {
        mWTExtraCity = extraCity;
    }

    public boolean isFavoriteWTCity(String city) {
        return mFavoriteWTCityList.contains(city);
    }

    public void setFavoriteWTCity(String city, boolean favorite) {
        if (favorite) {
            mFavoriteWTCityList.add(city);
        } else {
            mFavoriteWTCityList.remove(city);
        }
    }

    public void setConnectedTime(long time) {
        mConnectedTime = time;
    }

    public long getConnectedTime() {
        return mConnectedTime;
    }

    public void setCtsLtiDataOnConnect(final int timeZoneInMinute, final int dstOffsetInMinute, final TzProvider provider) {
        Log.d(Log.Tag.BLUETOOTH, "setCtsLtiDataOnConnect()a"
                        + " tz=" + timeZoneInMinute
                        + ", dst-offset=" + dstOffsetInMinute
                        + ", provider=" + provider
        );
        mTimeZoneInMinute = timeZoneInMinute;
        mDstOffsetInMinute = dstOffsetInMinute;
        mTzProvider = provider;
    }

    public void clearCtsLtiDataOnConnect() {
        mTimeZoneInMinute = 0;
        mDstOffsetInMinute = 0;
        mTzProvider = TzProvider.UNKNOWN;
    }

    /**
     * Records the time-zone fields as they stand now, so setCtsLtiDataOnConnect must be called
     * before this or the entry holds zeros and UNKNOWN. The context's application must be a
     * GshockplusApplicationBase, or the cast throws ClassCastException.
     */
    public void saveConnectionHistory(final Context context, final int kinds) {
        Log.d(Log.Tag.BLUETOOTH, "saveConnectionHistory()");

        GshockplusApplicationBase appContext = (GshockplusApplicationBase) context.getApplicationContext();
        ConnectionHistory history = new ConnectionHistory(TimeCorrectInfo.getInstance().currentTime(),
                kinds,
                mTimeZoneInMinute,
                mDstOffsetInMinute,
                mTzProvider);
        appContext.getDBHelper().insertConnectionHistory(this, history);
    }

    public List<ConnectionHistory> getConnectionHistory(final Context context) {
        GshockplusApplicationBase appContext = (GshockplusApplicationBase) context.getApplicationContext();
        return appContext.getDBHelper().getConnectionHistoryList(this);
    }

    public boolean isPaired() {
        // Zero and positive ids count as paired; the default ID_UNPAIRED (-1) does not.
        return !(mId < 0);
    }

    public void setAutoConnectTime(int time) {
        mAutoConnectTime = time;
    }

    public int getAutoConnectTime() {
        return mAutoConnectTime;
    }

    /**
     * Newest timestamp goes to index 0; when a fifth entry arrives, index 4, the oldest, is
     * removed, keeping at most four.
     */
    public void addAutoConnectHistory() {
        final String currentTime = DateFormat.format("yyyy/MM/dd/HH:mm", TimeCorrectInfo.getInstance().currentCalendar()).toString();
        mAutoConnectHistory.add(0, currentTime);
        if (mAutoConnectHistory.size() > AUTO_CONNECT_HISTORY_SIZE) {
            mAutoConnectHistory.remove(AUTO_CONNECT_HISTORY_SIZE);
        }
    }

    /**
     * Keeps only the first four entries, which addAutoConnectHistory treats as the newest.
     */
    public void setAutoConnectHistory(List<String> history) {
        mAutoConnectHistory.clear();
        int argSize = history.size();
        if (argSize <= AUTO_CONNECT_HISTORY_SIZE) {
            mAutoConnectHistory.addAll(history);
        } else {
            mAutoConnectHistory.addAll(history.subList(0, AUTO_CONNECT_HISTORY_SIZE));
        }
    }

    public List<String> getAutoConnectHistory() {
        return new ArrayList<>(mAutoConnectHistory);
    }

    public void setSendAdobeLocationAnalyticsTryCount(int sendAdobeLocationAnalyticsTryCount) {
        mSendAdobeLocationAnalyticsTryCount = sendAdobeLocationAnalyticsTryCount;
    }

    public int getSendAdobeLocationAnalyticsTryCount() {
        return mSendAdobeLocationAnalyticsTryCount;
    }

    public void setTransGoogleAnalyticsTime(long transGoogleAnalyticsTime) {
        mTransGoogleAnalyticsTime = transGoogleAnalyticsTime;
    }

    public long getTransGoogleAnalyticsTime() {
        return mTransGoogleAnalyticsTime;
    }

    public byte[] getBatteryLogHistory() {
        return Arrays.copyOf(mBatteryLogHistory, BATTERY_LOG_HISTORY_SIZE);
    }

    /**
     * Only the leading run of entries that are neither 0 nor -1 is taken, capped at twelve;
     * anything after the first rejected byte is ignored even if valid. Existing entries shift
     * right by that count, losing the oldest off the end, and the new run is copied to the front.
     * For input [5, 7, 0, 9], history [a, b, c, ...] becomes [5, 7, a, b, ...] and the last two
     * old entries are dropped.
     */
    public void setBatteryLogHistory(byte[] batteryLogHistory) {
        if (batteryLogHistory == null) {
            return;
        }

        int i;
        int history_size = 0;
        for (i = 0; i < batteryLogHistory.length; i++) {
            //アドバタイズに設定されたデータの、利用可能な項目数を取得
            if (!(isEnableBatteryLogDataForSave(batteryLogHistory[i]) && history_size < BATTERY_LOG_HISTORY_SIZE)) {
                break;
            }
            history_size++;
        }

        //メンバ変数のmBatteryLogHistoryに上記で取得した項目数分、データをコピーする
        System.arraycopy(mBatteryLogHistory, 0, mBatteryLogHistory, history_size, BATTERY_LOG_HISTORY_SIZE - history_size);
        System.arraycopy(batteryLogHistory, 0, mBatteryLogHistory, 0, history_size);
    }

    public byte getBatteryLogLatest() {
        return mBatteryLogLatest;
    }

    public void setBatteryLogLatest(byte batteryLogLatest) {
        // 0 and -1 are ignored, so the last accepted value is kept.
        if (isEnableBatteryLogDataForSave(batteryLogLatest)) {
            mBatteryLogLatest = batteryLogLatest;
        }
    }

    public BatteryLevel getBatteryLevel() {
        Log.d(Log.Tag.BLUETOOTH, "getBatteryLevel()"
                        + " latest=" + mBatteryLogLatest + ", history=" + Arrays.toString(mBatteryLogHistory)
        );

        final GshockplusUtil.DeviceType device = this.getDeviceType();
        final BatteryLevel level;
        // A null device type falls through to the legacy table.
        if ((device != null) && (!device.isLegacyBatteryLevelAlgorithm())) {
            level = getBatteryLevel(mBatteryLogLatest, mBatteryLogHistory);
        } else {
            level = getBatteryLevelOnLegacy(mBatteryLogLatest, mBatteryLogHistory);
        }

        return level;
    }

    /**
     * A latest value of 6 to 10 decides the level directly. Otherwise the leading run of history
     * bytes in 0 to 10 is scanned: any 6 to 10 in the run wins with LEVEL5, then any 0 to 2 gives
     * LEVEL5_CHARGE_NOW, else LEVEL5_CHARGE_TRY. For latest 3 and history [1, 7, ...] the result
     * is LEVEL5, since the first scan sees 7 before 1 is considered. Null, empty, or a first byte
     * outside 0 to 10 gives LEVEL5.
     */
    private static BatteryLevel getBatteryLevel(byte latest, byte[] history) {

        switch (latest) {
            case 0x06:
                return BatteryLevel.LEVEL4;
            case 0x07:
                return BatteryLevel.LEVEL3;
            case 0x08:
                return BatteryLevel.LEVEL2;
            case 0x09:
                return BatteryLevel.LEVEL2;
            case 0x0A:
                return BatteryLevel.LEVEL1;
            default:
                break;
        }
        if (history != null) {
            if (history.length != 0) {
                if (isEnableBatteryLogData(history[0])) {
                    for (byte rec : history) {
                        if (!isEnableBatteryLogData(rec)) {
                            break;
                        }
                        if ((10 >= rec) && (rec >= 6)) {
                            return BatteryLevel.LEVEL5;
                        }
                    }
                    for (byte rec : history) {
                        if (!isEnableBatteryLogData(rec)) {
                            break;
                        }
                        // Zero-filled history slots fall in this range, so a run that reaches
                        // unused slots yields LEVEL5_CHARGE_NOW.
                        if ((2 >= rec) && (rec >= 0)) {
                            return BatteryLevel.LEVEL5_CHARGE_NOW;
                        }
                    }
                    return BatteryLevel.LEVEL5_CHARGE_TRY;
                }
            }
        }
        return BatteryLevel.LEVEL5;
    }

    /**
     * Same shape as getBatteryLevel but on a 17 to 24 scale: latest 21 to 24 maps directly, a run
     * containing 21 to 24 gives LEVEL5, one containing 17 to 19 gives LEVEL5_CHARGE_NOW, and a run
     * of only 20s gives LEVEL5_CHARGE_TRY. For history [20, 18, 0] the run stops at 0 and 18
     * yields LEVEL5_CHARGE_NOW.
     */
    private static BatteryLevel getBatteryLevelOnLegacy(byte latest, byte[] history) {

        switch (latest) {
            case 21:
                return BatteryLevel.LEVEL4;
            case 22:
                return BatteryLevel.LEVEL3;
            case 23:
                return BatteryLevel.LEVEL2;
            case 24:
                return BatteryLevel.LEVEL1;
            default:
                break;
        }
        if (history != null) {
            if (history.length != 0) {
                if (isEnableBatteryLogDataOnLegacy(history[0])) {
                    for (byte rec : history) {
                        if (!isEnableBatteryLogDataOnLegacy(rec)) {
                            break;
                        }
                        if ((21 <= rec) && (rec <= 24)) {
                            return BatteryLevel.LEVEL5;
                        }
                    }
                    for (byte rec : history) {
                        if (!isEnableBatteryLogDataOnLegacy(rec)) {
                            break;
                        }
                        if ((17 <= rec) && (rec <= 19)) {
                            return BatteryLevel.LEVEL5_CHARGE_NOW;
                        }
                    }
                    return BatteryLevel.LEVEL5_CHARGE_TRY;
                }
            }
        }
        return BatteryLevel.LEVEL5;
    }

    private static boolean isEnableBatteryLogData(byte value) {
        if ((10 < value) || (value < 0)) {
            return false;
        }
        return true;
    }

    private static boolean isEnableBatteryLogDataOnLegacy(byte value) {
        if ((17 > value) || (value > 24)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * -1 is 0xFF as a signed byte; both it and 0 are treated as empty slots.
     */
    private static boolean isEnableBatteryLogDataForSave(byte value) {
        if ((0x00 == value) || (value == -1)) {
            return false;
        } else {
            return true;
        }
    }

    public SparseLongArray getTimeData() {
        // Returns a clone so callers cannot alter the stored map.
        return mTimeData.clone();
    }

    /**
     * Replaces all entries, dropping keys missing from the argument.
     */
    public void setTimeData(SparseLongArray timeData) {
        mTimeData.clear();
        for (int i = 0; i < timeData.size(); i++) {
            mTimeData.put(timeData.keyAt(i), timeData.valueAt(i));
        }
    }

    public long getTime(TimeDataType timeDataType) {
        // A type never set reads as 0, the SparseLongArray default.
        return mTimeData.get(timeDataType.mValue);
    }

    public void setTime(TimeDataType timeDataType, long time) {
        mTimeData.put(timeDataType.mValue, time);
    }

    /**
     * The stop task is removed from the previous handler first so it cannot fire there after the
     * handler is swapped; the new handler receives no tasks until the next advertise update.
     */
    public void setOnUpdateAdvertiseStateListener(IOnAdvertiseStateChangedListener listener, Handler handler) {
        if (mHandler != null) {
            mHandler.removeCallbacks(mCallOnAdvertiseStateStopListenerTask);
        }

        mOnAdvertiseStateChangedListener = listener;
        mHandler = handler;
    }

    /**
     * Copies the connect type and deadline from another instance, such as a fresh object for the
     * same device, and, if that deadline is still ahead, schedules the stop callback for the
     * remaining time plus CALLBACK_DELAY.
     */
    public void setAdvertiseTime(WatchInfo watchInfo) {
        mConnectType = watchInfo.mConnectType;
        mAdvertiseTime = watchInfo.mAdvertiseTime;

        long nowTime = SystemClock.elapsedRealtime();
        Log.d(Log.Tag.OTHER, "setAdvertiseTime now=" + nowTime + ", mAdvertiseTime=" + mAdvertiseTime);
        Handler handler = mHandler;
        if ((nowTime < mAdvertiseTime) && (handler != null)) {
            handler.postDelayed(mCallOnAdvertiseStateStopListenerTask, mAdvertiseTime - nowTime + CALLBACK_DELAY);
        }
    }

    /**
     * An expired window starts a 30-second one and posts the start callback. Within a first
     * window, a repeat less than 3 seconds after it began switches to 3-second windows; a later
     * repeat grants another 30 seconds. Example: a window starting at 100000 ms has deadline
     * 130000; an update at 101500 gives completedTime 1500, so the deadline becomes 104500, while
     * an update at 110000 gives 10000 and deadline 140000. Once switched, each update extends by 3
     * seconds.
     */
    public void updateAdvertiseTime(GattClientService.ConnectType connectType) {
        mConnectType = connectType;

        long nowTime = SystemClock.elapsedRealtime();
        Handler handler = mHandler;

        Log.d(Log.Tag.OTHER, "updateAdvertiseTime now=" + nowTime + ", mAdvertiseTime=" + mAdvertiseTime);

        if (mAdvertiseTime < nowTime) {
            mAdvertiseTime = nowTime + ADVERTISE_DURATION_ONLY_ONCE;
            mUseAdvertiseDurationOnlyOnce = true;
            if (handler != null) {
                handler.post(mCallOnAdvertiseStateStartListenerTask);
            }
        } else {
            if (mUseAdvertiseDurationOnlyOnce) {
                // Subtracting the 30-second duration recovers when the current first window began.
                long completedTime = nowTime - (mAdvertiseTime - ADVERTISE_DURATION_ONLY_ONCE);
                if (completedTime < ADVERTISE_DURATION_CONSECUTIVE) {
                    mAdvertiseTime = nowTime + ADVERTISE_DURATION_CONSECUTIVE;
                    mUseAdvertiseDurationOnlyOnce = false;
                } else {
                    mAdvertiseTime = nowTime + ADVERTISE_DURATION_ONLY_ONCE;
                }
            } else {
                mAdvertiseTime = nowTime + ADVERTISE_DURATION_CONSECUTIVE;
            }
            if (handler != null) {
                // Drops the stop task scheduled for the old deadline so only the new one fires.
                handler.removeCallbacks(mCallOnAdvertiseStateStopListenerTask);
            }
        }

        if (handler != null) {
            // The extra CALLBACK_DELAY puts the stop callback past the deadline, so
            // isAdvertising() already reads false when it runs.
            handler.postDelayed(mCallOnAdvertiseStateStopListenerTask, mAdvertiseTime - nowTime + CALLBACK_DELAY);
        }
    }

    public GattClientService.ConnectType getConnectType() {
        return mConnectType;
    }

    public boolean isAdvertising() {
        return SystemClock.elapsedRealtime() < mAdvertiseTime;
    }

    @Override
    public String toString() {
        return "["
                + "device=" + mDevice
                + ", isPaired=" + isPaired()
                + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof WatchInfo) {
            return mDevice.equals(((WatchInfo) o).mDevice);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return mDevice.hashCode();
    }

    /**
     * Called for both start and stop with no flag; a listener can check isAdvertising() to tell
     * which.
     */
    public interface IOnAdvertiseStateChangedListener {
        public void onChangedAdvertiseState(WatchInfo watchInfo);
    }

    private final Runnable mCallOnAdvertiseStateStartListenerTask = new Runnable() {
        @Override
        public void run() {
            Log.d(Log.Tag.BLUETOOTH, "onChangedAdvertiseState Start - " + mDevice.toString());

            // Read into a local so a concurrent listener change between the null check and the
            // call cannot cause a NullPointerException.
            IOnAdvertiseStateChangedListener listener = mOnAdvertiseStateChangedListener;
            if (listener != null) {
                listener.onChangedAdvertiseState(WatchInfo.this);
            }
        }
    };

    private final Runnable mCallOnAdvertiseStateStopListenerTask = new Runnable() {
        @Override
        public void run() {
            Log.d(Log.Tag.BLUETOOTH, "onChangedAdvertiseState Stop - " + mDevice.toString());

            IOnAdvertiseStateChangedListener listener = mOnAdvertiseStateChangedListener;
            if (listener != null) {
                listener.onChangedAdvertiseState(WatchInfo.this);
            }
        }
    };
}
