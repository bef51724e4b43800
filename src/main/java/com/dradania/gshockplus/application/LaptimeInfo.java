/*
 * Holds one recorded lap-timing session as a byte array: six BCD header bytes with the start date
 * and time, then seven-byte lap records, each with a lap number and a cumulative split time.
 * Received data goes through the constructor with needUpdate set. That widens six-byte raw lap
 * records to seven bytes, drops laps numbered 0xFF and repairs split hours that wrapped past 24.
 * Lap is a view that keeps only an index and reads the outer array on each call, so it sees later
 * edits. Loader parses a text asset of title, date, target time and lap durations into the same
 * layout, while static helpers format times and differences for display and CSV-style sharing
 * text.
 */
package com.dradania.gshockplus.application;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.Spanned;
import android.text.format.DateFormat;

import com.dradania.gshockplus.ble.common.BleUtil;
import com.dradania.gshockplus.gts.TimeCorrectInfo;
import com.dradania.gshockplus.util.FileReader;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * 周回ログデータ
 */
public final class LaptimeInfo implements Comparable<LaptimeInfo>, Parcelable {
    /** 目標時間比較表示 */
    public static final int DISPLAY_TYPE_TARGET_TIME = 0;
    /** 最速周回比較表示 */
    public static final int DISPLAY_TYPE_FASTEST_LAP = 1;

    // 表記フォーマット
    private static final String TIME_FORMAT = "%1$02d:%2$02d:%3$02d.%4$03d";

    // データ位置定義
    private static final int OFFSET_YEAR   = 0;
    /**
     * Each header field is one BCD byte, and the year byte holds only the years after START_YEAR,
     * so a year byte of BCD 17 reads as 2017.
     */
    private static final int OFFSET_MONTH  = 1;
    private static final int OFFSET_DAY    = 2;
    private static final int OFFSET_HOUR   = 3;
    private static final int OFFSET_MINUTE = 4;
    private static final int OFFSET_SECOND = 5;
    private static final int OFFSET_FIRST_LAP = 6;
    private static final int START_YEAR    = 2000;
    /**
     * Length of one normalized lap record; raw received records lack the upper hour byte and are
     * one byte shorter until updateDataFromOrigin inserts it.
     */
    private static final int ONE_LAP_DATA_LENGTH = 7;
    /**
     * A lap number with this value marks an empty record that updateDataFromOrigin removes; the
     * mask makes the signed byte compare as 0 to 255.
     */
    private static final int LAP_NUMBER_NO_DATA  = 0xFF;
    private static final int LAP_NUMBER_BIT_MASK = 0xFF;

    // 周回データ内の位置
    private static final int LAP_OFFSET_NUMBER      = OFFSET_FIRST_LAP - OFFSET_FIRST_LAP;
    /**
     * Offsets within one lap record. The split time is stored as lower two hour digits, hour
     * hundreds, minute, second, a hundreds-of-milliseconds digit and the remaining 0 to 99
     * milliseconds, all BCD.
     */
    private static final int LAP_OFFSET_HOUR_LOWER  = OFFSET_FIRST_LAP - OFFSET_FIRST_LAP + 1;
    private static final int LAP_OFFSET_HOUR_UPPER  = OFFSET_FIRST_LAP - OFFSET_FIRST_LAP + 2;
    private static final int LAP_OFFSET_MINUTE      = OFFSET_FIRST_LAP - OFFSET_FIRST_LAP + 3;
    private static final int LAP_OFFSET_SECOND      = OFFSET_FIRST_LAP - OFFSET_FIRST_LAP + 4;
    private static final int LAP_OFFSET_T1KCRH      = OFFSET_FIRST_LAP - OFFSET_FIRST_LAP + 5;
    private static final int LAP_OFFSET_T1KCRL      = OFFSET_FIRST_LAP - OFFSET_FIRST_LAP + 6;

    // テキスト系定義
    private static final String LF = "\n";
    /**
     * Unit appended to distances in getSharedText when no unit has been set.
     */
    private static final String DEFAULT_UNIT = "km";

    /**
     * Zero time in the full-width format, built in the static block; getTimeSpanned uses its
     * length to decide how many leading characters to restore in the zero style.
     */
    private static final String TIME_ZERO;
    private static final String TIME_ZERO_HTML_PREFIX = "<font color=#333333>";
    private static final String TIME_ZERO_HTML_SUFFIX = "</font>";

    // 時速表示の上限値
    private static final int LENGTH_PER_HOUR_MAX_VALUE = 999999;

    /**
     * Null means getTitle derives a title from the header timestamp.
     */
    private String mTitle = null;
    /**
     * Owned session bytes, replaced by a new array whenever a byte is inserted or a lap deleted,
     * which is why Lap always reads through the outer instance instead of keeping a reference.
     */
    private byte[] mData;
    private final GshockplusUtil.DeviceType mDeviceType;

    static {
        int defaultVal = 0;
        TIME_ZERO = String.format(Locale.US, TIME_FORMAT, defaultVal, defaultVal, defaultVal, defaultVal);
    }

    /**
     * -1 marks these as not yet set; only getDisplayType substitutes a value, and only for one
     * device type.
     */
    private int mLength = -1;
    private String mLengthUnit = null;
    /**
     * Target time in milliseconds, as Loader sets it and the share text formats it.
     */
    private int mTargetTime = -1;
    private int mDisplayType = -1;
    private long mPhotoId = -1;


    /**
     * Copies data so the caller's array is not touched, padding with zeros to at least the six
     * header bytes so the header getters never index past the end. needUpdate is for raw received
     * bytes; Loader passes already normalized bytes with false.
     */
    public LaptimeInfo(GshockplusUtil.DeviceType deviceType, byte[] data, boolean needUpdate) {
        mDeviceType = deviceType;
        mData = Arrays.copyOf(data, Math.max(data.length, OFFSET_FIRST_LAP));

        if (needUpdate) {
            Log.d(Log.Tag.OTHER, "LaptimeInfo before=" + Arrays.toString(mData));
            updateDataFromOrigin();
            Log.d(Log.Tag.OTHER, "LaptimeInfo after =" + Arrays.toString(mData));
        }
    }

    /*
     * 受信した元データを補正します。
     * 1.各周回に時間の上位バイト(0)を挿入
     * 2.No=0xFFの周回をバイト配列から削除
     * 3.24時間以上経過しているのに24時間以下の時刻になっている場合は時刻を修正する
     */
    private void updateDataFromOrigin() {
        // 1.各周回の時間上位バイトの位置に0を挿入
        {
            // Each pass inserts one zero byte and grows the array by one, so stepping by the
            // normalized record length lands on the next raw record's upper hour slot. Two raw
            // six-byte laps (18 bytes) get inserts at 8 and 15, giving 20 bytes: exactly two
            // seven-byte records.
            for (int insertIndex = OFFSET_FIRST_LAP + LAP_OFFSET_HOUR_UPPER; insertIndex < mData.length; insertIndex += ONE_LAP_DATA_LENGTH) {
                byte[] temp = new byte[mData.length + 1];
                System.arraycopy(mData, 0, temp, 0, insertIndex);
                System.arraycopy(mData, insertIndex, temp, insertIndex + 1, mData.length - insertIndex);
                mData = temp;
            }
        }

        // 2.No=0xFFが存在する数だけ１区間の中身をバイト配列から削除
        {
            // 見つけたインデックス(0始まり)を逆順で削除する
            LinkedList<Integer> deleteIndexList = new LinkedList<Integer>();
            // Indexes are only collected here, because deleting while scanning would shift the
            // laps still to be checked.
            for (int ii = 0; ii < getLapSize(); ++ii) {
                Lap lap = getLap(ii);
                if (lap.getLapNumber() == LAP_NUMBER_NO_DATA) {
                    deleteIndexList.add(ii);
                }
            }
            // Deleting from the highest index down keeps each lower collected index pointing at
            // the same record.
            Iterator<Integer> ite = deleteIndexList.descendingIterator();
            while (ite.hasNext()) {
                deleteLap(ite.next());
            }
        }

        // 3.24時間以上経過しているのに24時間以下の時刻になっている場合は時刻を修正する
        {
            // overMilliSeconds counts the whole 24-hour periods added so far and is applied to
            // every later lap, because split times are cumulative and must keep increasing.
            long overMilliSeconds = 0;
            long prevLapTimeMillSeconds = 0;
            final long MILL_SECONDS_OF_24HOUR = TimeUnit.HOURS.toMillis(24);
            for (int ii = 0; ii < getLapSize(); ++ii) {
                Lap lap = getLap(ii);

                long lapTime = lap.getSplitTime() + overMilliSeconds;
                // A split not greater than the previous one is taken as a wrap past 24 hours, and
                // an equal split counts too. With splits 23:59:00.000 then 00:01:00.000, the
                // second becomes 24:01:00.000, and every later lap gets at least 24 hours added.
                if (lapTime <= prevLapTimeMillSeconds) {
                    lapTime += MILL_SECONDS_OF_24HOUR;
                    overMilliSeconds += MILL_SECONDS_OF_24HOUR;
                }

                prevLapTimeMillSeconds = lapTime;

                // Only the hour bytes are rewritten, through setLapHour, which fills the upper
                // byte for 100 hours or more. Minutes, seconds and milliseconds stay as received,
                // and laps before the first wrap are left unchanged.
                if (0 < overMilliSeconds) {
                    lap.setLapHour((int) TimeUnit.MILLISECONDS.toHours(prevLapTimeMillSeconds));
                }
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Rebuilds instances through the private Parcel constructor.
     */
    public static final Parcelable.Creator<LaptimeInfo> CREATOR = new Parcelable.Creator<LaptimeInfo>() {
        @Override
        public LaptimeInfo createFromParcel(Parcel source) {
            return new LaptimeInfo(source);
        }

        @Override
        public LaptimeInfo[] newArray(int size) {
            return new LaptimeInfo[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel writes them. The byte count comes first so
     * the array is allocated at the size readByteArray expects, and the bytes are taken as they
     * are, without updateDataFromOrigin.
     */
    private LaptimeInfo(Parcel source) {
        mDeviceType = (GshockplusUtil.DeviceType) source.readSerializable();
        mTitle = source.readString();
        mData = new byte[source.readInt()];
        source.readByteArray(mData);
        mLength = source.readInt();
        mLengthUnit = source.readString();
        mTargetTime = source.readInt();
        mDisplayType = source.readInt();
        mPhotoId = source.readLong();
    }

    /**
     * Any field added here must be read at the same position in the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(mDeviceType);
        dest.writeString(mTitle);
        dest.writeInt(mData.length);
        dest.writeByteArray(mData);
        dest.writeInt(mLength);
        dest.writeString(mLengthUnit);
        dest.writeInt(mTargetTime);
        dest.writeInt(mDisplayType);
        dest.writeLong(mPhotoId);
    }

    /**
     * A header of all zero bytes counts as invalid: the year reads as START_YEAR and every other
     * field as 0. Because of the constructor's zero padding, empty input also ends up invalid.
     */
    public boolean isInvalid() {
        if (getYear() == START_YEAR && getMonth() == 0 && getDay() == 0 && getHour() == 0 && getMinute() == 0 && getSecond() == 0) {
            return true;
        }
        return false;
    }

    /**
     * Formats hours:minutes:seconds.milliseconds, then cuts leading zeros by position. 3,723,456
     * ms gives 01:02:03.456 and becomes 1:02:03.456, 725,000 ms becomes 12:05.000, and 65,000 ms
     * becomes 1:05.000. Hours of 10 or more are kept whole, and hours past 99 simply widen the
     * first field.
     */
    public static String getTimeString(long milliSeconds) {
        int hour   = (int) TimeUnit.MILLISECONDS.toHours(milliSeconds);
        int minute = (int) TimeUnit.MILLISECONDS.toMinutes(milliSeconds) % 60;
        int second = (int) TimeUnit.MILLISECONDS.toSeconds(milliSeconds) % 60;
        int msec   = (int) (milliSeconds % 1000);
        String result = String.format(Locale.US, TIME_FORMAT, hour, minute, second, msec);
        if (hour < 10) {
            int start = 1;
            if (hour == 0) {
                start = 3;
                if (minute < 10) {
                    start = 4;
                }
            }
            result = result.substring(start, result.length());
        }
        return result;
    }

    /**
     * Restores the part cut by getTimeString in the prefix's font style. For 65,000 ms, 1:05.000
     * has eight characters against the twelve of TIME_ZERO, so 00:0 is prefixed in that style, and
     * zero is styled entirely. toString on the result drops the styling and leaves a zero-padded
     * time.
     */
    public static Spanned getTimeSpanned(long milliSeconds) {
        String result;
        if (milliSeconds == 0) {
            result = TIME_ZERO_HTML_PREFIX + TIME_ZERO + TIME_ZERO_HTML_SUFFIX;
        } else {
            result = getTimeString(milliSeconds);
            if (TIME_ZERO.length() > result.length()) {
                String zero = TIME_ZERO.substring(0, TIME_ZERO.length() - result.length());
                result = TIME_ZERO_HTML_PREFIX + zero + TIME_ZERO_HTML_SUFFIX + result;
            }
        }
        return Html.fromHtml(result);
    }

    /**
     * Signed difference in the shortest layout that fits: s.mmm under one minute, m:ss.mmm under
     * one hour, otherwise h:mm:ss.mmm. -61,500 gives -1:01.500 and 2,050 gives +2.050. Zero gets a
     * plus sign, except when isTargetTime is false, where it becomes a single dash.
     */
    public static String getDisplayDiffTime(long milliSeconds, boolean isTargetTime) {
        if (!isTargetTime && milliSeconds == 0) {
            return "-";
        }
        String sign = 0 <= milliSeconds ? "+" : "-";
        milliSeconds = Math.abs(milliSeconds);

        long msec   = milliSeconds % 1000;
        long second = TimeUnit.MILLISECONDS.toSeconds(milliSeconds) % 60;
        long minute = TimeUnit.MILLISECONDS.toMinutes(milliSeconds) % 60;
        long hour   = TimeUnit.MILLISECONDS.toHours(milliSeconds);

        String result = null;
        if (milliSeconds < TimeUnit.MINUTES.toMillis(1)) {
            result = String.format(Locale.ENGLISH, "%1$s%3$d.%2$03d", sign, msec, second);
        } else if (milliSeconds < TimeUnit.HOURS.toMillis(1)) {
            result = String.format(Locale.ENGLISH, "%1$s%4$d:%3$02d.%2$03d", sign, msec, second, minute);
        } else {
            result = String.format(Locale.ENGLISH, "%1$s%5$d:%4$02d:%3$02d.%2$03d", sign, msec, second, minute, hour);
        }
        return result;
    }

    /**
     * Header timestamp as year/month/day hour:minute:second, with fields after the year padded to
     * two digits.
     */
    public String getTime() {
        return String.format(Locale.US, "%1$d/%2$02d/%3$02d %4$02d:%5$02d:%6$02d"
                , getYear(), getMonth(), getDay(), getHour(), getMinute(), getSecond());
    }

    public String getTimeOnDate() {
        return String.format(Locale.US, "%1$d/%2$02d/%3$02d"
                , getYear(), getMonth(), getDay());
    }

    public String getTimeOnTimes() {
        return String.format(Locale.US, "%1$02d:%2$02d:%3$02d"
                , getHour(), getMinute(), getSecond());
    }

    public GshockplusUtil.DeviceType getDeviceType() {
        return mDeviceType;
    }

    /**
     * The derived title uses dashes between date parts, so two sessions starting in the same
     * second get the same default title.
     */
    public String getTitle() {
        if (mTitle == null) {
            return String.format(Locale.US, "%1$d-%2$02d-%3$02d %4$02d:%5$02d:%6$02d"
                    , getYear(), getMonth(), getDay(), getHour(), getMinute(), getSecond());
        }
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    /**
     * Returns a copy, so callers cannot change the stored bytes through it.
     */
    public byte[] getData() {
        return Arrays.copyOf(mData, mData.length);
    }

    public int getLength() {
        return mLength;
    }

    public void setLength(int length) {
        mLength = length;
    }

    public String getLengthUnit() {
        return mLengthUnit;
    }

    public void setLengthUnit(String lengthUnit) {
        mLengthUnit = lengthUnit;
    }

    public int getTargetTime() {
        return mTargetTime;
    }

    public void setTargetTime(int targetTime) {
        mTargetTime = targetTime;
    }

    /**
     * The device type checked here always reports fastest-lap comparison, whatever was set; other
     * types return the stored value, which is -1 until set.
     */
    public int getDisplayType() {
        if (getDeviceType() == GshockplusUtil.DeviceType.CASIO_EQB_900) {
            return DISPLAY_TYPE_FASTEST_LAP;
        }
        return mDisplayType;
    }

    public void setDisplayType(int displayType) {
        mDisplayType = displayType;
    }

    public long getPhotoId() {
        return mPhotoId;
    }

    public void setPhotoId(long photoId) {
        mPhotoId = photoId;
    }

    /**
     * The year byte stores only the digits after START_YEAR, which Loader.build writes as the
     * calendar year modulo 100.
     */
    public int getYear() {
        return BleUtil.toIntFromBCD(mData[OFFSET_YEAR]) + START_YEAR;
    }

    public int getMonth() {
        return BleUtil.toIntFromBCD(mData[OFFSET_MONTH]);
    }

    public int getDay() {
        return BleUtil.toIntFromBCD(mData[OFFSET_DAY]);
    }

    public int getHour() {
        return BleUtil.toIntFromBCD(mData[OFFSET_HOUR]);
    }

    public int getMinute() {
        return BleUtil.toIntFromBCD(mData[OFFSET_MINUTE]);
    }

    public int getSecond() {
        return BleUtil.toIntFromBCD(mData[OFFSET_SECOND]);
    }

    /**
     * Integer division ignores trailing bytes that do not fill a whole record, so data holding
     * only the header has zero laps.
     */
    public int getLapSize() {
        return (mData.length - OFFSET_FIRST_LAP) / ONE_LAP_DATA_LENGTH;
    }

    /**
     * Each call returns a new Lap bound only to the index, so its lap-time cache lasts only as
     * long as the caller keeps that object.
     */
    public Lap getLap(int aIndex) {
        if (aIndex < 0 || getLapSize() <= aIndex) {
            throw new IndexOutOfBoundsException("aIndex=" + aIndex + ", max="+getLapSize());
        }
        return new Lap(aIndex);
    }

    /**
     * Removes one seven-byte record by copying the bytes before and after it into a shorter array.
     * Later laps shift down one index, and since splits are cumulative, the lap that followed now
     * spans the removed one when its lap time is computed.
     */
    public void deleteLap(int aIndex) {
        if (aIndex < 0 || getLapSize() <= aIndex) {
            throw new IndexOutOfBoundsException("aIndex=" + aIndex + ", max="+getLapSize());
        }

        byte[] temp = new byte[mData.length - ONE_LAP_DATA_LENGTH];

        int destIndex0 = OFFSET_FIRST_LAP + aIndex * ONE_LAP_DATA_LENGTH;
        int destIndex1 = destIndex0 + ONE_LAP_DATA_LENGTH;
        int srcLength1 = mData.length - destIndex1;
        System.arraycopy(mData, 0, temp, 0, destIndex0);
        System.arraycopy(mData, destIndex1, temp, destIndex0, srcLength1);

        mData = temp;
        for (int ii = 0; ii < getLapSize(); ++ii) {
            Lap lap = getLap(ii);
            lap.clearCache();
        }
    }

    /**
     * The last cumulative split is the session total; no laps gives 0.
     */
    public long getTotalTime() {
        long result = 0;
        int size = getLapSize();
        if (0 < size) {
            Lap lap = getLap(size - 1);
            result = lap.getSplitTime();
        }
        return result;
    }

    /**
     * Smallest single lap time, or 0 when there are no laps instead of the Long.MAX_VALUE starting
     * value.
     */
    public long getFastestLap() {
        long result = Long.MAX_VALUE;
        int size = getLapSize();
        if (size == 0) {
            return 0;
        }
        for (int ii = 0; ii < size; ++ii) {
            Lap lap = getLap(ii);
            long lapTime = lap.getLapTime();
            if (lapTime < result) {
                result = lapTime;
            }
        }
        return result;
    }

    /**
     * Divides by 1000 and prints three decimals, so 12345 gives 12.345. The default locale is used
     * when it formats decimals with a dot or comma, giving 12,345 in comma locales; otherwise
     * Locale.US formatting is used.
     */
    public static String toDisplayDistance(int length) {
        if (checkCurrentLocaleEnableFloat()) {
            return String.format("%.3f", length / 1000f);
        }
        return String.format(Locale.US, "%.3f", length / 1000f);
    }

    /**
     * Probes the default locale by formatting 1.0 and accepts only 1.0 or 1,0, which rules out
     * locales using other digits or separators.
     */
    private static boolean checkCurrentLocaleEnableFloat() {
        String enableLocaleString = String.format("%.1f", 1f);
        if (enableLocaleString == null || !(enableLocaleString.equals("1.0") || enableLocaleString.equals("1,0"))) {
            return false;
        }
        return true;
    }

    /**
     * Builds comma-separated text with title, date and start time, total time and distance, then
     * one row per lap with number, lap time, split time and average speed. Times pass through
     * getTimeSpanned(...).toString(), so they appear zero-padded, e.g. 00:01:05.000. A lap whose
     * speed is -1 is written as ---.
     */
    public String getSharedText() {
        String lengthUnit = getLengthUnit();
        if (lengthUnit == null) {
            lengthUnit = DEFAULT_UNIT;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("Title,").append(getTitle()).append(LF);
        sb.append("Date,").append(String.format(Locale.US, "%1$d/%2$02d/%3$02d,", getYear(), getMonth(), getDay()));
        sb.append(String.format(Locale.US, "%1$02d:%2$02d:%3$02d", getHour(), getMinute(), getSecond())).append(LF);
        sb.append("Total time,").append(getTimeSpanned(getTotalTime()).toString()).append(LF);
        sb.append("Distance,").append(GshockplusUtil.toFloatString(toDisplayDistance(getLength()))).append(lengthUnit).append(LF);
        int size = getLapSize();
        if (0 < size) {
            sb.append("Lap No.,Lap time,Split time,Average speed(").append(lengthUnit).append("/h)").append(LF);
            for (int ii = 0; ii < size; ++ii) {
                Lap lap = getLap(ii);
                sb.append(lap.getNumberFromIndex()).append(",");
                sb.append(getTimeSpanned(lap.getLapTime()).toString()).append(",");
                sb.append(getTimeSpanned(lap.getSplitTime()).toString()).append(",");
                int lengthPerHour = lap.getLengthPerHour();
                if (lengthPerHour < 0) {
                    sb.append("---");
                } else {
                    sb.append(GshockplusUtil.toFloatString(toDisplayDistance(lengthPerHour)));
                }
                sb.append(LF);
            }
        }
        return sb.toString();
    }

    /**
     * Same header and lap rows as getSharedText, but with the target time instead of distance and
     * speed. Each lap's last column is the difference from Lap.getDisplayDiffTime.
     */
    public String getSharedTextForTargetTime() {
        StringBuilder sb = new StringBuilder();
        sb.append("Title,").append(getTitle()).append(LF);
        sb.append("Date,").append(String.format(Locale.US, "%1$d/%2$02d/%3$02d,", getYear(), getMonth(), getDay()));
        sb.append(String.format(Locale.US, "%1$02d:%2$02d:%3$02d", getHour(), getMinute(), getSecond())).append(LF);
        sb.append("Total time,").append(getTimeSpanned(getTotalTime()).toString()).append(LF);
        sb.append("Target Time,").append(getTimeSpanned(getTargetTime()).toString()).append(LF);
        int size = getLapSize();
        if (0 < size) {
            sb.append("Lap No.,Lap time,Split time,Difference from target time").append(LF);
            for (int ii = 0; ii < size; ++ii) {
                Lap lap = getLap(ii);
                sb.append(lap.getNumberFromIndex()).append(",");
                sb.append(getTimeSpanned(lap.getLapTime()).toString()).append(",");
                sb.append(getTimeSpanned(lap.getSplitTime()).toString()).append(",");
                sb.append(lap.getDisplayDiffTime());
                sb.append(LF);
            }
        }
        return sb.toString();
    }

    /**
     * Subtracts this from another, reversing natural order so that sorting puts the latest start
     * first; a 2018 session sorts before a 2017 one.
     */
    @Override
    public int compareTo(LaptimeInfo another) {
        int result = another.getYear() - getYear();
        if (result == 0) {
            result = another.getMonth() - getMonth();
            if (result == 0) {
                result = another.getDay() - getDay();
                if (result == 0) {
                    result = another.getHour() - getHour();
                    if (result == 0) {
                        result = another.getMinute() - getMinute();
                        if (result == 0) {
                            result = another.getSecond() - getSecond();
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Lap holds no bytes of its own and reads the outer instance's current array on every call, so
     * setLapHour and deletions are seen at once. The cached lap time is the only value it keeps.
     */
    public class Lap {
        private final int mIndex;
        private long mLapTimeCache = -1;

        private Lap(int aIndex) {
            mIndex = aIndex;
        }

        void clearCache() {
            mLapTimeCache = -1;
        }

        /**
         * Adds the BCD fields into milliseconds since the session start. Hour 1, minute 2, second
         * 3, hundreds digit 4 and remainder 56 give 3,600,000 + 120,000 + 3,000 + 400 + 56 =
         * 3,723,456.
         */
        public long getSplitTime() {
            int msec   = getLapT1kcrl();
            int tenths = getLapT1kcrh();
            int second = getLapSecond();
            int minute = getLapMinute();
            int hour   = getLapHour();
            return (long) msec + (long) tenths * 100 + (long) second * 1000 + (long) minute * 1000 * 60 + (long) hour * 1000 * 60 * 60;
        }

        /**
         * Lap time is this split minus the previous lap's split, or the split itself for the first
         * lap. It is cached with -1 as the empty marker, so a cached value stays fixed even if the
         * bytes change while this object is held.
         */
        public long getLapTime() {
            if (mLapTimeCache == -1) {
                if (mIndex == 0) {
                    mLapTimeCache = getSplitTime();
                } else {
                    Lap lap = getLap(mIndex - 1);
                    mLapTimeCache = getSplitTime() - lap.getSplitTime();
                }
            }
            return mLapTimeCache;
        }

        public int getNumberFromIndex() {
            return mIndex + 1;
        }

        /**
         * Session length divided by this lap's time in hours, floored and capped at 999999. Length
         * 1000 over a 30-minute lap (1,800,000 ms, 0.5 hour) gives 2000. A lap time of zero or
         * less returns -1.
         */
        public int getLengthPerHour() {
            long lapTime = getLapTime();
            if (lapTime <= 0) {
                return -1;
            }
            float bpm = LaptimeInfo.this.getLength() / (lapTime / 1000f / 60 / 60);
            int br = (int) Math.floor(bpm);
            if (br > LENGTH_PER_HOUR_MAX_VALUE) {
                return LENGTH_PER_HOUR_MAX_VALUE;
            } else {
                return br;
            }
        }

        /**
         * Target-time mode highlights laps at or under the target. Fastest-lap mode highlights the
         * first lap and any later lap strictly faster than all laps before it: lap times of 70 s,
         * 65 s, 68 s and 60 s highlight the first, second and fourth. Other display type values
         * never highlight.
         */
        public boolean isHighlight() {
            int displayType = getDisplayType();
            if (displayType == DISPLAY_TYPE_TARGET_TIME) {
                return getLapTime() <= getTargetTime();
            } else if (displayType == LaptimeInfo.DISPLAY_TYPE_FASTEST_LAP) {
                if (mIndex == 0) {
                    return true;
                }

                long fastestLap = Integer.MAX_VALUE;
                for (int ii = 0; ii < mIndex; ++ii) {
                    Lap lap = getLap(ii);
                    long temp = lap.getLapTime();
                    if (fastestLap > temp) {
                        fastestLap = temp;
                    }
                }
                if (getLapTime() < fastestLap) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Target-time mode compares with the target and any other value with the session's fastest
         * lap. Only fastest-lap mode turns a zero difference into a dash, which is the case for
         * the fastest lap itself.
         */
        public String getDisplayDiffTime() {
            int displayType = getDisplayType();
            long targetTime = (displayType == DISPLAY_TYPE_TARGET_TIME) ? getTargetTime() : getFastestLap();
            return LaptimeInfo.getDisplayDiffTime(getLapTime() - targetTime, displayType != DISPLAY_TYPE_FASTEST_LAP);
        }

        /**
         * Masked so the number byte reads as 0 to 255 and a 0xFF record equals LAP_NUMBER_NO_DATA.
         */
        private int getLapNumber() {
            return mData[OFFSET_FIRST_LAP + mIndex * ONE_LAP_DATA_LENGTH + LAP_OFFSET_NUMBER] & LAP_NUMBER_BIT_MASK;
        }

        /**
         * The hour spans two BCD bytes, lower two digits and hundreds, so hours above 99 fit:
         * bytes reading 24 and 1 give 124.
         */
        private int getLapHour() {
            int lower = BleUtil.toIntFromBCD(mData[OFFSET_FIRST_LAP + mIndex * ONE_LAP_DATA_LENGTH + LAP_OFFSET_HOUR_LOWER]);
            int upper = BleUtil.toIntFromBCD(mData[OFFSET_FIRST_LAP + mIndex * ONE_LAP_DATA_LENGTH + LAP_OFFSET_HOUR_UPPER]);
            return upper * 100 + lower;
        }

        /**
         * Inverse of getLapHour: 124 stores 24 in the lower byte and 1 in the upper byte.
         */
        private void setLapHour(int hour) {
            int lower = hour % 100;
            int upper = hour / 100;
            mData[OFFSET_FIRST_LAP + mIndex * ONE_LAP_DATA_LENGTH + LAP_OFFSET_HOUR_LOWER] = BleUtil.toBCDFromInt(lower);
            mData[OFFSET_FIRST_LAP + mIndex * ONE_LAP_DATA_LENGTH + LAP_OFFSET_HOUR_UPPER] = BleUtil.toBCDFromInt(upper);
        }

        private int getLapMinute() {
            return BleUtil.toIntFromBCD(mData[OFFSET_FIRST_LAP + mIndex * ONE_LAP_DATA_LENGTH + LAP_OFFSET_MINUTE]);
        }

        private int getLapSecond() {
            return BleUtil.toIntFromBCD(mData[OFFSET_FIRST_LAP + mIndex * ONE_LAP_DATA_LENGTH + LAP_OFFSET_SECOND]);
        }

        private int getLapT1kcrh() {
            return BleUtil.toIntFromBCD(mData[OFFSET_FIRST_LAP + mIndex * ONE_LAP_DATA_LENGTH + LAP_OFFSET_T1KCRH]);
        }

        private int getLapT1kcrl() {
            return BleUtil.toIntFromBCD(mData[OFFSET_FIRST_LAP + mIndex * ONE_LAP_DATA_LENGTH + LAP_OFFSET_T1KCRL]);
        }

        /**
         * Equality and hash use only the index, so laps at the same index of different sessions
         * compare equal.
         */
        @Override
        public boolean equals(Object o) {
            if (o instanceof Lap == false) {
                return false;
            }

            Lap other = (Lap) o;
            return this.mIndex == other.mIndex;
        }

        @Override
        public int hashCode() {
            return mIndex;
        }
    }

    /**
     * Parses comma-separated key,value lines from an asset into a new LaptimeInfo. Title, Date and
     * Target Time rows set those fields, and every other row with at least two fields is one lap's
     * own duration, in file order. build turns the durations into cumulative splits in the
     * seven-byte record layout.
     */
    public static final class Loader {
        private static final String KEY_TITLE = "Title";
        private static final String KEY_DATE  = "Date";
        private static final String KEY_TARGET_TIME = "Target Time";

        private static final int INDEX_KEY = 0;
        private static final int INDEX_VALUE = 1;
        private static final int VALUE_LENGTH = 2;

        private String mTitle = null;
        /**
         * If no Date row parses, the start date keeps the value getCommonCalendar gave it.
         */
        private Calendar mDate = TimeCorrectInfo.getCommonCalendar();
        private long mTargetTime = 0;
        private final List<Long> mLapTimeList = new ArrayList<Long>();
        private final GshockplusUtil.DeviceType mDeviceType;

        private Loader(GshockplusUtil.DeviceType deviceType) {
            mDeviceType = deviceType;
        }

        /**
         * Opens the named asset, parses it and builds the result. An IOException is logged and
         * returns null, and a reader once created is closed in every case.
         */
        public static LaptimeInfo load(GshockplusUtil.DeviceType deviceType, Context context, String fileName) {
            FileReader reader = null;
            try {
                reader = FileReader.createFromAssets(context, fileName);
                Loader loader = new Loader(deviceType);
                loader.load(reader);
                return loader.build();
            } catch (IOException e) {
                Log.w(Log.Tag.OTHER, "catch:", e);
                return null;
            } finally {
                if (reader != null) {
                    reader.close();
                }
            }
        }

        /**
         * Malformed rows never stop loading: rows with fewer than two fields are logged and
         * skipped, and any parse exception skips only that row. Only the second field is read, so
         * a row 3,1:05.500 adds a 65,500 ms lap whatever its first field holds.
         */
        private void load(FileReader reader) throws IOException {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] values = line.split(",");
                if (values.length < VALUE_LENGTH) {
                    Log.w(Log.Tag.OTHER, "Unknown Laptime data:" + line);
                    continue;
                }

                String key = values[INDEX_KEY];
                String value = values[INDEX_VALUE];
                try {
                    if (KEY_TITLE.equals(key)) {
                        mTitle = value;
                    } else if (KEY_DATE.equals(key)) {
                        setDate(value);
                    } else if (KEY_TARGET_TIME.equals(key)) {
                        mTargetTime = getTime(value);
                    } else {
                        mLapTimeList.add(getTime(value));
                    }
                } catch (Exception e) {
                    Log.w(Log.Tag.OTHER, "Unknown value:" + line, e);
                }
            }
        }

        /**
         * Expects year/month/day hour:minute:second and cuts at each separator in turn, e.g.
         * 2017/5/3 10:20:30. A missing separator makes indexOf return -1 and substring throw,
         * which load catches.
         */
        private void setDate(String dateString) {
            int fieldIndex = dateString.indexOf("/");
            int year = Integer.valueOf(dateString.substring(0, fieldIndex));
            dateString = dateString.substring(fieldIndex + 1);

            fieldIndex = dateString.indexOf("/");
            int month = Integer.valueOf(dateString.substring(0, fieldIndex));
            dateString = dateString.substring(fieldIndex + 1);

            fieldIndex = dateString.indexOf(" ");
            int day = Integer.valueOf(dateString.substring(0, fieldIndex));
            dateString = dateString.substring(fieldIndex + 1);

            fieldIndex = dateString.indexOf(":");
            int hour = Integer.valueOf(dateString.substring(0, fieldIndex));
            dateString = dateString.substring(fieldIndex + 1);

            fieldIndex = dateString.indexOf(":");
            int minute = Integer.valueOf(dateString.substring(0, fieldIndex));
            dateString = dateString.substring(fieldIndex + 1);

            int second = Integer.valueOf(dateString);

            // The month number is shifted into Calendar's zero-based MONTH field, and build
            // shifts MONTH back into the header byte.
            mDate.set(year, month - 1, day, hour, minute, second);
        }

        /**
         * Parses [[h:]m:]s.fraction, right-padding the fraction to three digits as milliseconds:
         * 1:05.5 gives 500 + 5 s + 1 min = 65,500 ms, and 1:00:00.25 gives 3,600,250. A value
         * without a dot throws once the fraction is cut off, and load skips that row.
         */
        private long getTime(String value) {
            int fieldIndex = value.lastIndexOf(".");

            String millisString = value.substring(fieldIndex + 1);
            while (millisString.length() < 3) {
                millisString += "0";
            }
            long millis = Integer.valueOf(millisString);

            value = value.substring(0, fieldIndex);

            fieldIndex = value.lastIndexOf(":");
            int second = Integer.valueOf(value.substring(fieldIndex + 1));

            int minute = 0;
            // Hours are looked for only when a minute field exists; with a single colon, the part
            // before it is the minute and the hour stays 0.
            if (0 < fieldIndex) {
                value = value.substring(0, fieldIndex);
                fieldIndex = value.lastIndexOf(":");

                minute = Integer.valueOf(value.substring(fieldIndex + 1));

                int hour = 0;
                if (0 < fieldIndex) {
                    value = value.substring(0, fieldIndex);
                    hour = Integer.valueOf(value);
                }
                millis += TimeUnit.HOURS.toMillis(hour);
            }
            millis += TimeUnit.MINUTES.toMillis(minute);
            millis += TimeUnit.SECONDS.toMillis(second);

            return millis;
        }

        /**
         * Durations are set as epoch offsets on a UTC calendar only for logging, so its hour,
         * minute and second fields show the duration itself for values under a day.
         */
        private LaptimeInfo build() {
            Log.d(Log.Tag.OTHER, "Date: " + DateFormat.format("yyyy年MM月dd日 HH:mm:ss z", mDate).toString());

            Calendar calendarUTC = TimeCorrectInfo.getCommonCalendarUTC();
            calendarUTC.setTimeInMillis(mTargetTime);
            Log.d(Log.Tag.OTHER, "Target: " + calendarUTC.get(Calendar.HOUR_OF_DAY)
                    + ":" + calendarUTC.get(Calendar.MINUTE)
                    + ":" + calendarUTC.get(Calendar.SECOND)
                    + "." + calendarUTC.get(Calendar.MILLISECOND));

            for (long lapTime : mLapTimeList) {
                calendarUTC.setTimeInMillis(lapTime);
                Log.d(Log.Tag.OTHER, "Lap: " + calendarUTC.get(Calendar.HOUR_OF_DAY)
                        + ":" + calendarUTC.get(Calendar.MINUTE)
                        + ":" + calendarUTC.get(Calendar.SECOND)
                        + "." + calendarUTC.get(Calendar.MILLISECOND));
            }

            // Builds normalized bytes directly, six header bytes plus seven per lap, which is why
            // the constructor gets needUpdate false.
            int lapCount = mLapTimeList.size();
            byte[] data = new byte[OFFSET_FIRST_LAP + lapCount * ONE_LAP_DATA_LENGTH];

            // The year keeps only its last two digits to match getYear, and Calendar's zero-based
            // MONTH gets one added back.
            data[OFFSET_YEAR] = BleUtil.toBCDFromInt(mDate.get(Calendar.YEAR) % 100);
            data[OFFSET_MONTH] = BleUtil.toBCDFromInt(mDate.get(Calendar.MONTH) + 1);
            data[OFFSET_DAY] = BleUtil.toBCDFromInt(mDate.get(Calendar.DAY_OF_MONTH));
            data[OFFSET_HOUR] = BleUtil.toBCDFromInt(mDate.get(Calendar.HOUR_OF_DAY));
            data[OFFSET_MINUTE] = BleUtil.toBCDFromInt(mDate.get(Calendar.MINUTE));
            data[OFFSET_SECOND] = BleUtil.toBCDFromInt(mDate.get(Calendar.SECOND));

            int lapNumber;
            long totalLapTime = 0;
            for (int index = 0; index < lapCount; index++) {
                // Each record stores the running total, because the format holds cumulative splits
                // and Lap.getLapTime recovers durations by subtraction. Durations 65,500 and
                // 70,250 put 135,750 ms in the second record: hour 0, minute 2, second 15,
                // hundreds digit 7, remainder 50.
                totalLapTime += mLapTimeList.get(index);

                int offset = OFFSET_FIRST_LAP + ONE_LAP_DATA_LENGTH * index;

                lapNumber = index + 1;
                // Lap numbers count from 1 in file order.
                data[offset + LAP_OFFSET_NUMBER] = (byte) lapNumber;

                // Hours beyond 99 go into the upper hour byte, split the same way as in
                // setLapHour.
                int hour = (int) TimeUnit.MILLISECONDS.toHours(totalLapTime);
                data[offset + LAP_OFFSET_HOUR_LOWER] = BleUtil.toBCDFromInt(hour % 100);
                data[offset + LAP_OFFSET_HOUR_UPPER] = BleUtil.toBCDFromInt(hour / 100);

                data[offset + LAP_OFFSET_MINUTE] = BleUtil.toBCDFromInt((int) TimeUnit.MILLISECONDS.toMinutes(totalLapTime) % 60);
                data[offset + LAP_OFFSET_SECOND] = BleUtil.toBCDFromInt((int) TimeUnit.MILLISECONDS.toSeconds(totalLapTime) % 60);

                // Milliseconds 0 to 999 are split into a hundreds digit and a 0 to 99 remainder,
                // the two fields getSplitTime adds back together.
                int millisecond = (int) totalLapTime % 1000;
                data[offset + LAP_OFFSET_T1KCRH]= BleUtil.toBCDFromInt((millisecond / 100) % 10);
                data[offset + LAP_OFFSET_T1KCRL]= BleUtil.toBCDFromInt(millisecond % 100);
            }

            Log.d(Log.Tag.OTHER, "Data: " + GshockplusUtil.toHaxString(data));

            LaptimeInfo info = new LaptimeInfo(mDeviceType, data, false);
            if (mTitle != null) {
                info.setTitle(mTitle);
            }
            // The target time is narrowed to int for storage, and the session is set to compare
            // laps against it.
            info.setTargetTime((int) mTargetTime);
            info.setDisplayType(DISPLAY_TYPE_TARGET_TIME);

            return info;
        }
    }
}
