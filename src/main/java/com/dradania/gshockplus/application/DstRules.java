/*
 * Holds a table of daylight-saving rules, each a 12-byte row parsed from a CSV file, and answers
 * whether an instant is in summer time for a city's rule number. The always-on number -1 and rules
 * 41 to 45 are computed in code. Other numbers are looked up linearly in the table, and the
 * application's Ramadan data can cancel them. A weekly step search followed by a minute-level
 * binary search finds the next start and end instants, and the same probes map a platform TimeZone
 * or a given start/end pair back to a rule number. Static loaders build instances from the
 * downloaded or bundled file, and a separate checker validates a file's field ranges and header
 * column sums.
 */
package com.dradania.gshockplus.application;

import android.text.format.DateFormat;

import com.dradania.gshockplus.airdata.AirDataConfig;
import com.dradania.gshockplus.ble.common.BleUtil;
import com.dradania.gshockplus.gts.TimeCorrectInfo;
import com.dradania.gshockplus.util.FileReader;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;

/**
 * DSTルールを保持するクラス
 */
public final class DstRules {

    /**
     * 常に夏時間となるDST Rule No.
     */
    public static final int DST_RULE_DST_ON = -1;

    /**
     * Columns per CSV row and bytes per stored rule. load keeps only rows with exactly this many
     * fields, while checkDstRuleFile rejects only rows with fewer.
     */
    private static final int DST_RULE_VALUE_LENGTH = 12;
    /**
     * Inclusive upper bound of the rule numbers tried by the reverse lookups, so each lookup tests
     * numbers 0 through 45.
     */
    private static final int DST_DEFINE_SIZE = 45;

    /**
     * Column positions inside one rule row. The same positions index the CSV fields, the stored
     * bytes, and the sizes and count arrays of checkDstRuleFile.
     */
    private static final int INDEX_NO = 0;
    private static final int INDEX_START_MONTH = 1;
    private static final int INDEX_START_DAY = 2;
    private static final int INDEX_START_WEEK = 3;
    private static final int INDEX_START_HOUR = 4;
    private static final int INDEX_START_MINUTE = 5;
    private static final int INDEX_END_MONTH = 6;
    private static final int INDEX_END_DAY = 7;
    private static final int INDEX_END_WEEK = 8;
    private static final int INDEX_END_HOUR = 9;
    private static final int INDEX_END_MINUTE = 10;
    private static final int INDEX_FLAG = 11;

    /**
     * Masks the number byte to 0..255, so a stored (byte) 200, which Java reads as -56, still
     * compares equal to rule number 200.
     */
    private static final int NO_MASK = 0b11111111;
    /**
     * Keeps one four-bit nibble. After a shift, it splits the week byte into its week-in-month and
     * weekday parts.
     */
    private static final int BCD_BIT_MASK = 0b00001111;
    /**
     * Flag bit 0: the row's start, end and target are evaluated in UTC instead of the city's zone,
     * and the end is not shifted by the DST difference.
     */
    private static final int FLAG_USE_UTC_MASK = 0b000000001;
    /**
     * Flag bit 1: the summer period wraps the year end, so summer is everything outside the
     * end-to-start span.
     */
    private static final int FLAG_OVER_YEAR_MASK = 0b000000010;

    static final boolean ENABLE_LOG = false;

    /**
     * A week nibble of 14 means the last such weekday of the month and is turned into -1 for
     * Calendar.DAY_OF_WEEK_IN_MONTH.
     */
    private static final int LAST_WEEK_VALUE = 14;
    private static final int BCD_BIT_SHIFT = 4;

    /** 夏時間未定義のマーク */
    private static final byte UNDEFINE_DATA = (byte) 0xFF;

    /**
     * A day byte with this value means the day comes from the week byte instead of a day of month.
     */
    private static final byte UNUSE_DAY_DATA = (byte) 0xFE;

    /**
     * Pattern for the debug log lines written by checkDstRamadanPeriod.
     */
    private final static CharSequence FORMAT = "yyyy年MM月dd日 E曜日 HH:mm z";

    /**
     * UTC基準のルールで使用するタイムゾーン
     */
    private static final TimeZone TIME_ZONE_UTC = TimeCorrectInfo.getCommonTimeZoneUTC();

    /**
     * Fixed one-hour shift applied to the end of built-in rules 41 to 45, independent of the
     * city's own DST difference.
     */
    private static final long DST_OFFSET_ONE_HOUR = 60 * 60 * 1000; // 1時間(mSec)

    /**
     * Supplies the Ramadan data that can cancel summer time for table-driven rules.
     */
    private final GshockplusApplicationBase mApplication;
    /**
     * Rule rows in file order. Lookups scan it linearly and act on the first row whose number
     * matches.
     */
    private final List<byte[]> mData;

    private DstRules(GshockplusApplicationBase aApplication, List<byte[]> aData) {
        mApplication = aApplication;
        mData = aData;
    }

    /**
     * Evaluates at the current time from TimeCorrectInfo, with Ramadan taken into account.
     */
    @Deprecated
    public boolean isSummerTime(CityInfo aCityInfo, GshockplusUtil.DeviceType aDeviceType) {
        return isSummerTime(aCityInfo, aDeviceType, TimeCorrectInfo.getInstance().currentTimeMillis());
    }

    /**
     * 指定された時刻が夏時間かを確認します。
     *
     * @param aCityInfo 対象のタイムゾーン
     * @param aDeviceType 対象の機種
     * @param aTime 対象の時刻
     * @return true:夏時間、false:夏時間ではない
     */
    public boolean isSummerTime(CityInfo aCityInfo, GshockplusUtil.DeviceType aDeviceType, long aTime) {
        // Passes true, so a Ramadan period registered for the rule turns the result to false.
        return isSummerTime(aCityInfo, aDeviceType, aTime, true);
    }

    /**
     * Resolves the rule number, the zone and the DST difference in minutes for the given device
     * type, then forwards them to the rule-number overload.
     */
    private boolean isSummerTime(CityInfo aCityInfo, GshockplusUtil.DeviceType aDeviceType, long aTime, boolean refRamadan) {
        final int ruleNo = aCityInfo.getDstRule(aDeviceType);
        final TimeZone tz = TimeCorrectInfo.getCommonTimeZoneGMT(aCityInfo.getTimeZoneString(aDeviceType));
        final int dstOffsetMin = aCityInfo.getDstDiff(aDeviceType);
        return isSummerTime(ruleNo, tz, dstOffsetMin, aTime, refRamadan);
    }

    /**
     * 指定された時刻が夏時間かを確認します。
     *
     * @param aRuleNo 対象の夏時間ルールNo.
     * @param aTimeZone 対象のタイムゾーン
     * @param aDstOffset 対象の夏時間のdifference
     * @param aTime 対象の時刻
     * @param refRamadan 設定済ラマダンで夏時間か判定するならtrue.
     * @return true:夏時間、false:夏時間ではない
     */
    private boolean isSummerTime(int aRuleNo, TimeZone aTimeZone, int aDstOffset, long aTime,
            boolean refRamadan) {
        // Special numbers are decided before the table is consulted. -1 always reports summer
        // time, and 41 to 45 use the hard-coded calculations, which ignore both the table and
        // Ramadan.
        if (DstRules.DST_RULE_DST_ON == aRuleNo) {
            return true;
        } else if (41 == aRuleNo) {
            return DstRules.isSummerTimeOnDstRule41(aTimeZone, aTime);
        } else if (42 == aRuleNo) {
            return DstRules.isSummerTimeOnDstRule42(aTimeZone, aTime);
        } else if (43 == aRuleNo) {
            return DstRules.isSummerTimeOnDstRule43(aTimeZone, aTime);
        } else if (44 == aRuleNo) {
            return DstRules.isSummerTimeOnDstRule44(aTimeZone, aTime);
        } else if (45 == aRuleNo) {
            return DstRules.isSummerTimeOnDstRule45(aTimeZone, aTime);
        }

        // Only the first row with the matching number counts. An undefined row, a number absent
        // from the table, or a Ramadan hit all give false.
        final int size = getSize();
        for (int index = 0; index < size; index++) {
            final int no = getNo(index);
            if (no == aRuleNo) {
                if (isUndefine(index)) {
                    return false;
                } else {
                    // Ramadan is checked before the row's dates, so an active Ramadan period
                    // overrides a summer-time result. The period searches pass false here so that
                    // Ramadan does not split the period they look for.
                    if (refRamadan && mApplication.getDstRamadan().isRamadan(aRuleNo, aTimeZone, aTime, aDstOffset)) {
                        return false;
                    }
                    return DstRules.isSummerTime(aTimeZone, aTime, aDstOffset, getData(index));
                }
            }
        }
        return false;
    }

    /**
     * Tells whether a rule can ever be in summer time. The built-in numbers 41 to 45 always can; a
     * table number can only if its first matching row has no 0xFF byte. -1 is not special here and
     * falls through to the table scan.
     */
    private boolean hasSummerTime(int aRuleNo) {
        if (41 == aRuleNo) {
            return true;
        } else if (42 == aRuleNo) {
            return true;
        } else if (43 == aRuleNo) {
            return true;
        } else if (44 == aRuleNo) {
            return true;
        } else if (45 == aRuleNo) {
            return true;
        }

        final int size = getSize();
        for (int index = 0; index < size; index++) {
            final int no = getNo(index);
            if (no == aRuleNo) {
                return !isUndefine(index);
            }
        }

        return false;
    }

    /**
     * @param aRuleNo 対象の夏時間ルールNo.
     * @return 常に夏時間ならtrue.
     */
    private boolean isAlwaysSummerTime(int aRuleNo) {
        // Finds the first row with the number; an undefined or missing row means false. The rule
        // counts as always-on when every start column equals its end column, the same case in
        // which the per-row check returns true for equal calendars. Rules 41 to 45 are found here
        // only if the table itself has rows with those numbers.
        byte[] rule = null;
        final int count = getSize();
        int i = 0;
        for (; i < count; i++) {
            final int no = getNo(i);
            if (no == aRuleNo) {
                if (isUndefine(i)) {
                    return false;
                }
                rule = getData(i);
                break;
            }
        }
        if (rule == null) {
            return false;
        }

        return rule[INDEX_START_MONTH] == rule[INDEX_END_MONTH]
                & rule[INDEX_START_DAY] == rule[INDEX_END_DAY] //
                & rule[INDEX_START_WEEK] == rule[INDEX_END_WEEK] //
                & rule[INDEX_START_HOUR] == rule[INDEX_END_HOUR] //
                & rule[INDEX_START_MINUTE] == rule[INDEX_END_MINUTE];
    }

    /**
     * 夏時間開始終了時刻を取得する.
     *
     * @param aCityInfo 対象のタイムゾーン
     * @param aDeviceType 対象の機種
     * @return 夏時間開始終了時刻
     */
    public long[] getDstRule(final CityInfo aCityInfo, final GshockplusUtil.DeviceType aDeviceType) {
        // Returns null for no city or a rule without summer time, and {0, 0} for an always-on
        // rule. Callers must treat 0 as a marker, not as an epoch instant.
        if (aCityInfo == null) {
            return null;
        }

        final int dstRule = aCityInfo.getDstRule(aDeviceType);
        if (!hasSummerTime(dstRule)) {
            return null;
        } else if (isAlwaysSummerTime(dstRule)) {
            return new long[] {
                    0, 0
            };
        }

        // Wraps the city's rule with Ramadan ignored, so the searches see the rule's full period.
        final IDstCheckable dstCheckable = new IDstCheckable() {
            @Override
            public boolean isSummerTime(long aTime) {
                return DstRules.this.isSummerTime(aCityInfo, aDeviceType, aTime, false);
            }
        };

        TimeCorrectInfo tci = TimeCorrectInfo.getInstance();

        // For rule 22, the search origin may move forward; see updateDstRuleStartTime.
        long timeMillis = updateDstRuleStartTime(tci.currentTimeMillis(), aCityInfo, aDeviceType);
        long nextStartTime;
        // When the origin is inside summer time, the backward search finds the start of the
        // current period; otherwise the forward search finds the next start. Either way the end is
        // then searched forward from that start, so the pair describes one whole period.
        if (isSummerTime(aCityInfo, aDeviceType, timeMillis, false)) {
            nextStartTime = getChangeDstTime(dstCheckable, timeMillis, true);
        } else {
            nextStartTime = getChangeDstTime(dstCheckable, timeMillis, false);
        }
        long nextEndTime = getChangeDstTime(dstCheckable, nextStartTime, false);

        // A search that finds no change returns 0 or -1, so either value turns the whole result
        // into null.
        if (nextStartTime <= 0 || nextEndTime <= 0) {
            return null;
        } else {
            return new long[] {
                    nextStartTime, nextEndTime
            };
        }
    }

    /**
     * Only rule 22 is affected. When the given instant lies strictly inside the fixed window built
     * below in the city's zone, the search origin jumps to the fixed later moment set below. Any
     * other rule or instant is returned unchanged.
     */
    private long updateDstRuleStartTime(long aStartTime, CityInfo aCityInfo, GshockplusUtil.DeviceType aDeviceType) {
        // ルール22は2014/9/25 24:00～2015/12/31 24:00の間なら2016/1/1 1:00から探索する
        if (aCityInfo.getDstRule(aDeviceType) == 22) {
            boolean inPeriod = false;
            final TimeZone tz = TimeCorrectInfo.getCommonTimeZoneGMT(aCityInfo.getTimeZoneString(aDeviceType));

            // targetCal keeps the original minutes, seconds and milliseconds, and they stay in the
            // replacement instant. The two bound calendars are cut to the hour first.
            final Calendar targetCal = createCalendar(tz, aStartTime);
            final Calendar startCal = createHourCalendar(tz, aStartTime);
            final Calendar endCal = createHourCalendar(tz, aStartTime);

            // Hour 24 rolls to 00:00 of the next day. Both bounds are exclusive.
            startCal.set(Calendar.YEAR, 2014);
            startCal.set(Calendar.MONTH, Calendar.SEPTEMBER);
            startCal.set(Calendar.DAY_OF_MONTH, 25);
            startCal.set(Calendar.HOUR_OF_DAY, 24);

            endCal.set(Calendar.YEAR, 2015);
            endCal.set(Calendar.MONTH, Calendar.DECEMBER);
            endCal.set(Calendar.DAY_OF_MONTH, 31);
            endCal.set(Calendar.HOUR_OF_DAY, 24);

            inPeriod = isSummerTime(targetCal, startCal, endCal);
            if (inPeriod) {
                targetCal.set(Calendar.YEAR, 2016);
                targetCal.set(Calendar.MONTH, Calendar.JANUARY);
                targetCal.set(Calendar.DAY_OF_MONTH, 1);
                targetCal.set(Calendar.HOUR_OF_DAY, 1);

                return targetCal.getTimeInMillis();
            }
        }

        return aStartTime;
    }

    /**
     * タイムゾーンからDstRuleを取得する.
     *
     * @param aTimeZone 対象のタイムゾーン
     * @return DstRule
     */
    public int getDstRuleFromTimeZone(final TimeZone aTimeZone) {
        // A zone with no DST savings maps to rule 0 without any search.
        final int offsetMin = (int) TimeUnit.MILLISECONDS.toMinutes(aTimeZone.getDSTSavings());
        if (offsetMin == 0) {
            return 0;
        }
        // Uses the platform's own DST state for the zone as the reference that the table rules are
        // compared against.
        final IDstCheckable dstCheckable = new IDstCheckable() {
            @Override
            public boolean isSummerTime(long aTime) {
                return DstRules.isSummerTime(aTimeZone, aTime);
            }
        };

        final long currentTime = TimeCorrectInfo.getInstance().currentTimeMillis();
        // -1 means the zone stayed in standard time for the whole search horizon, so no rule can
        // fit.
        final long nextStartTime = getChangeDstTime(dstCheckable, currentTime, false);
        if (nextStartTime < 0) {
            return 0;
        }
        // 0 means the zone stayed in summer time for the whole horizon. The first number from 0 to
        // 45 whose table row is always-on is returned.
        if (nextStartTime == 0) {
            for (int rule = 0; rule <= DST_DEFINE_SIZE; rule++) {
                if (isAlwaysSummerTime(rule)) {
                    return rule;
                }
            }
            return 0;
        }

        // nextStartTime is the first change after now, which is an end if the zone is currently in
        // summer time. nextEndTime is the change after it, so the two bound the next period of the
        // opposite state.
        final long nextEndTime = getChangeDstTime(dstCheckable, nextStartTime, false);
        if (nextEndTime <= 0) {
            return 0;
        }

        // The zone's state at the current time is the reference for the matching below.
        final boolean isSummerTime = isSummerTime(aTimeZone, currentTime);
        final List<Integer> array = new ArrayList<>();
        // A rule matches when, one minute either side of both changes, it agrees with the zone's
        // current state outside the period and disagrees inside it. Ramadan is honoured here, so a
        // rule whose Ramadan data covers a probe can fail to match.
        for (int rule = 0; rule <= DST_DEFINE_SIZE; rule++) {
            if (!hasSummerTime(rule)) {
                continue;
            }
            if (isSummerTime(rule, aTimeZone, offsetMin, nextStartTime - 60 * 1000, true) == isSummerTime
                    && isSummerTime(rule, aTimeZone, offsetMin, nextStartTime + 60 * 1000, true) != isSummerTime
                    && isSummerTime(rule, aTimeZone, offsetMin, nextEndTime - 60 * 1000, true) != isSummerTime
                    && isSummerTime(rule, aTimeZone, offsetMin, nextEndTime + 60 * 1000, true) == isSummerTime) {
                array.add(rule);
            }
        }

        int ret;
        if (array.isEmpty()) {
            ret = 0;
        } else {
            ret = array.get(0);
        }
        // When several rules match, three groups are resolved by raw offset in order, and a later
        // group overwrites an earlier result. For example, [2, 5] at +9 hours: the first group
        // sets 0, because 2 is present but the offset lies outside -1..+2 hours; then the second
        // group sets 5. If no listed number is present, the first match stays.
        if (array.size() > 1) {
            long rawOffset = aTimeZone.getRawOffset();
            if (array.contains(45) && TimeUnit.HOURS.toMillis(-3) == rawOffset) {
                ret = 45;
            } else if (array.contains(2) && TimeUnit.HOURS.toMillis(-1) <= rawOffset
                    && rawOffset <= TimeUnit.HOURS.toMillis(2)) {
                ret = 2;
            } else if (array.contains(2) || array.contains(3) || array.contains(14) || array.contains(45)) {
                ret = 0;
            }

            if (array.contains(23) && TimeUnit.MINUTES.toMillis(12 * 60 + 45) == rawOffset) {
                ret = 23;
            } else if (array.contains(20) && TimeUnit.HOURS.toMillis(13) == rawOffset) {
                ret = 20;
            } else if (array.contains(5) || array.contains(23) || array.contains(20)) {
                ret = 5;
            }

            if (array.contains(24) && TimeUnit.HOURS.toMillis(-6) == rawOffset) {
                ret = 24;
            } else if (array.contains(17) || array.contains(24)) {
                ret = 17;
            }
        }
        return ret;
    }

    /**
     * 夏時間開始終了時刻からDstRuleを取得する.
     *
     * @param aStartTime 夏時間開始時刻
     * @param endTime 夏時間終了時刻
     * @param diffMinute 夏時間のオフセット(分)
     * @param aRawOffset 標準時のオフセット
     * @return DstRule
     */
    public int getDstRuleFromStartEnd(Calendar aStartTime, Calendar endTime, int diffMinute, int aRawOffset) {
        // A zero DST difference, or both calendars at epoch 0, gives rule 0.
        if (diffMinute == 0) {
            return 0;
        }
        final long nextStartTime = aStartTime.getTimeInMillis();
        final long nextEndTime = endTime.getTimeInMillis();
        if(nextStartTime == 0 && nextEndTime == 0){
            return 0;
        }
        // Builds the zone from the raw offset alone, so only the table rules and the given
        // instants decide the match.
        final TimeZone aTimeZone = TimeCorrectInfo.getCommonTimeZoneGMT(GshockplusUtil.getTimeZone(aRawOffset));
        final List<Integer> array = new ArrayList<>();
        // Unlike the zone-based lookup, the expected states are fixed: standard time just before
        // the start and just after the end, summer time just after the start and just before the
        // end. Each is probed one minute from the given instant.
        for (int rule = 0; rule <= DST_DEFINE_SIZE; rule++) {
            if (!hasSummerTime(rule)) {
                continue;
            }
            if (!isSummerTime(rule, aTimeZone, diffMinute, nextStartTime - 60 * 1000, true) //
                    && isSummerTime(rule, aTimeZone, diffMinute, nextStartTime + 60 * 1000, true) //
                    && isSummerTime(rule, aTimeZone, diffMinute, nextEndTime - 60 * 1000, true) //
                    && !isSummerTime(rule, aTimeZone, diffMinute, nextEndTime + 60 * 1000, true)) {
                array.add(rule);
            }
        }

        int ret;
        if (array.isEmpty()) {
            ret = 0;
        } else {
            ret = array.get(0);
        }
        // Same tie-breaking as getDstRuleFromTimeZone, using the supplied raw offset compared
        // against millisecond values.
        if (array.size() > 1) {
            long rawOffset = aRawOffset;
            if (array.contains(45) && TimeUnit.HOURS.toMillis(-3) == rawOffset) {
                ret = 45;
            } else if (array.contains(2) && TimeUnit.HOURS.toMillis(-1) <= rawOffset
                    && rawOffset <= TimeUnit.HOURS.toMillis(2)) {
                ret = 2;
            } else if (array.contains(2) || array.contains(3) || array.contains(14) || array.contains(45)) {
                ret = 0;
            }

            if (array.contains(23) && TimeUnit.MINUTES.toMillis(12 * 60 + 45) == rawOffset) {
                ret = 23;
            } else if (array.contains(20) && TimeUnit.HOURS.toMillis(13) == rawOffset) {
                ret = 20;
            } else if (array.contains(5) || array.contains(23) || array.contains(20)) {
                ret = 5;
            }

            if (array.contains(24) && TimeUnit.HOURS.toMillis(-6) == rawOffset) {
                ret = 24;
            } else if (array.contains(17) || array.contains(24)) {
                ret = 17;
            }
        }
        return ret;
    }

    /**
     * Reports the platform's view: an instant is in summer time when its DST_OFFSET field is
     * non-zero in the given zone.
     */
    private static boolean isSummerTime(TimeZone aTimeZone, long aTime) {
        return TimeCorrectInfo.getCommonCalendar(aTimeZone, aTime).get(Calendar.DST_OFFSET) != 0;
    }

    /**
     * 指定された夏時間が変わる時刻をミリ秒単位で返す。<br>
     * 正の値：その時刻、0：変更が見つからず常に夏時間、-1：変更が見つからない
     *
     * @param aDstCheckable 夏時間のチェック方法の実装
     * @param aStartTime 線形探索の開始時間
     * @param backward true:過去に遡って探索
     * @return 夏時間が変わる時刻、0：常に夏時間、-1：変更が見つからない
     */
    private static long getChangeDstTime(final IDstCheckable aDstCheckable, final long aStartTime, boolean backward) {
        // Steps 7 days at a time, forward or backward, for up to 60 steps (420 days) from the
        // origin, until the state differs from the origin's state.
        boolean currentDst = aDstCheckable.isSummerTime(aStartTime);
        long day = (backward ? -1 : 1) * TimeUnit.DAYS.toMillis(7);
        long currentTime = aStartTime;
        // 1週間単位で最大60回検索
        for (int i = 0; i <= 60; i++) {
            // On the 61st pass nothing has changed in 420 days. Staying in summer time is reported
            // as 0 (always on), staying in standard time as -1.
            if (i == 60) {
                Log.w(Log.Tag.OTHER, "not found change Dst Time. dst=" + currentDst);
                if (currentDst) {
                    // 常に夏時間
                    return 0;
                } else {
                    // エラー
                    return -1;
                }
            }

            currentTime += day;

            if (currentDst != aDstCheckable.isSummerTime(currentTime)) {
                break;
            }
        }

        // The minute search needs the earlier instant first, so the backward case swaps the
        // bounds. The whole span from the origin to the differing probe is searched, not only the
        // last week.
        if (backward) {
            return getChangeDstTime(aDstCheckable, currentTime, aStartTime);
        } else {
            return getChangeDstTime(aDstCheckable, aStartTime, currentTime);
        }
    }

    /**
     * 二分探索によって夏時間が切り替わる時刻を分単位で特定する。
     */
    private static long getChangeDstTime(IDstCheckable aDstCheckable, long aTimeBegin, long aTimeEnd) {
        // Both bounds are cut to the whole minute plus 1 ms, so 10:05:30.500 becomes 10:05:00.001
        // and probes never sit on a minute boundary. When the bounds are equal or one minute
        // apart, the result is the minute after the begin if the state changes across it, else the
        // begin. Otherwise the midpoint of the unrounded bounds is tested, and the half whose ends
        // differ in state is searched again. This assumes the two bounds start in different
        // states.
        long timeBegin = aTimeBegin - aTimeBegin % 60000 + 1;
        long timeEnd = aTimeEnd - aTimeEnd % 60000 + 1;
        if (timeBegin == timeEnd || timeBegin + 60000 == timeEnd) {
            if (aDstCheckable.isSummerTime(timeBegin) != aDstCheckable.isSummerTime(timeBegin + 60000)) {
                return timeBegin + 60000;
            }
            return timeBegin;
        } else {
            long timeCenter = (aTimeBegin + aTimeEnd) / 2L;
            boolean isDstCenter = aDstCheckable.isSummerTime(timeCenter);
            if (aDstCheckable.isSummerTime(aTimeBegin) == isDstCenter) {
                return getChangeDstTime(aDstCheckable, timeCenter, aTimeEnd);
            } else {
                return getChangeDstTime(aDstCheckable, aTimeBegin, timeCenter);
            }
        }
    }

    /**
     * 指定された時刻が指定夏時間開始終了時刻の間かを確認します。Calendar間の比較のみ。
     *
     * @param aTargeCal 対象時刻
     * @param aStartCal 開始時刻
     * @param aEndCal 終了時刻
     * @return true:対象時刻が開始終了時刻の間
     */
    private static boolean isSummerTime(final Calendar aTargeCal, final Calendar aStartCal, final Calendar aEndCal) {
        // Both bounds are exclusive: an instant equal to the start or the end is not inside.
        return aTargeCal.after(aStartCal) && aTargeCal.before(aEndCal);
    }

    /**
     * Returns a calendar in the zone set to the instant. The rule calendars are built from it, so
     * they inherit the target's year, and only the fields set afterwards change.
     */
    private static Calendar createCalendar(final TimeZone aTimeZone, final long aTime) {
        return TimeCorrectInfo.getCommonCalendar(aTimeZone, aTime);
    }

    /**
     * Zeroes seconds and milliseconds so that a rule boundary falls exactly on its minute.
     */
    private static Calendar createMinuteCalendar(final TimeZone aTimeZone, final long aTime) {
        final Calendar calendar = createCalendar(aTimeZone, aTime);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /**
     * Also zeroes minutes, for the built-in rules whose boundaries fall on whole hours.
     */
    private static Calendar createHourCalendar(final TimeZone aTimeZone, final long aTime) {
        final Calendar calendar = createMinuteCalendar(aTimeZone, aTime);
        calendar.set(Calendar.MINUTE, 0);
        return calendar;
    }

    /**
     * @param aTimeZone 対象のタイムゾーン
     * @param aTime 対象の時刻
     * @param aDstOffset 夏時間のゾーンオフセット(分)
     * @param aData DSTデータ1行分({@link #INDEX_NO}～{@link #INDEX_FLAG})
     * @return 夏時間中ならtrue
     */
    private static boolean isSummerTime(final TimeZone
            aTimeZone, final long aTime, final int aDstOffset, final byte[] aData) {

        // The flag chooses the zone in which start, end and target are all expressed, so a UTC row
        // switches at the same instant for every city that uses it.
        final boolean isUseUtc = (aData[INDEX_FLAG] & FLAG_USE_UTC_MASK) != 0;
        final TimeZone tz;
        if (isUseUtc) {
            tz = TIME_ZONE_UTC;
        } else {
            tz = aTimeZone;
        }
        final Calendar targetCal = createCalendar(tz, aTime);
        // Start and end are built in the target's year, so each check compares against that year's
        // boundaries only.
        final Calendar startCal = createMinuteCalendar(tz, aTime);
        final Calendar endCal = createMinuteCalendar(tz, aTime);

        setDstStartData(aData, startCal);
        setDstEndData(aData, endCal);

        // Identical start and end mean the rule is always on, the same condition
        // isAlwaysSummerTime tests on the raw bytes.
        if (startCal.equals(endCal)) {
            return true;
        }

        // In local mode the end instant moves earlier by the city's DST difference; for example,
        // 60 minutes moves it one hour earlier.
        if (!isUseUtc) {
            //ローカル時間のときのみオフセットを引く
            endCal.setTimeInMillis(endCal.getTimeInMillis() - TimeUnit.MINUTES.toMillis(aDstOffset));
        }
        // Without the over-year flag, summer is strictly between start and end. With it, for a
        // start in October and an end in March, a target in January is not between the March end
        // and the October start, so it counts as summer.
        if ((aData[INDEX_FLAG] & FLAG_OVER_YEAR_MASK) == 0) {
            return isSummerTime(targetCal, startCal, endCal);
        } else {
            // 年をまたぐ場合は、対象時刻が終了～開始の間でないことが夏時間の条件
            return !isSummerTime(targetCal, endCal, startCal);
        }
    }

    /**
     * 引数の{@link Calendar#MONTH} {@link Calendar#DAY_OF_WEEK}
     * {@link Calendar#DAY_OF_WEEK_IN_MONTH} {@link Calendar#HOUR_OF_DAY}
     * {@link Calendar#MINUTE}をDSTデータの開始部分からセットします。<br>
     * 引数のデータ部のサイズはDSTデータの1行分(12)未満であってはいけません。
     *
     * @param aData DSTデータ1行分
     * @param aCalendar セットする対象のCalendar
     */
    private static void setDstStartData(final byte[] aData,
            final Calendar aCalendar) {
        // The month byte is decoded with BleUtil.toIntFromBCD and reduced by one because Calendar
        // months start at 0.
        int month = BleUtil.toIntFromBCD(aData[INDEX_START_MONTH]);
        aCalendar.set(Calendar.MONTH, month - 1);

        // A day byte of 0xFE switches to weekday mode. The week byte's high nibble is the week in
        // the month (14 meaning last) and its low nibble is the weekday counted from Sunday. The
        // nibble is masked after the shift because the byte is sign-extended: 0xE0 is -32, shifts
        // to -2 and masks to 14, giving the last Sunday.
        byte dayClient = aData[INDEX_START_DAY];
        if (dayClient == UNUSE_DAY_DATA) {
            int yearOfWeek = aData[INDEX_START_WEEK];
            int week = yearOfWeek >> BCD_BIT_SHIFT & BCD_BIT_MASK;
            if (week == LAST_WEEK_VALUE) {
                week = -1; // 最終
            }
            int dayOfWeek = yearOfWeek & BCD_BIT_MASK;
            aCalendar.set(Calendar.DAY_OF_WEEK, 1 + dayOfWeek);
            // DAY_OF_WEEK_IN_MONTH is set last, so the calendar resolves the date from the weekday
            // fields rather than from the day of month it inherited.
            aCalendar.set(Calendar.DAY_OF_WEEK_IN_MONTH, week);
        } else {
            int day = BleUtil.toIntFromBCD(dayClient);
            aCalendar.set(Calendar.DAY_OF_MONTH, day);
        }

        // Hour and minute are decoded the same way as the month.
        int hour = BleUtil.toIntFromBCD(aData[INDEX_START_HOUR]);
        aCalendar.set(Calendar.HOUR_OF_DAY, hour);
        int minute = BleUtil.toIntFromBCD(aData[INDEX_START_MINUTE]);
        aCalendar.set(Calendar.MINUTE, minute);
    }

    /**
     * 引数の{@link Calendar#MONTH} {@link Calendar#DAY_OF_WEEK}
     * {@link Calendar#DAY_OF_WEEK_IN_MONTH} {@link Calendar#HOUR_OF_DAY}
     * {@link Calendar#MINUTE}をDSTデータの終了部分からセットします。<br>
     * 引数のデータ部のサイズはDSTデータの1行分(12)未満であってはいけません。
     *
     * @param aData DSTデータ1行分
     * @param aCalendar セットする対象のCalendar
     */
    private static void setDstEndData(final byte[] aData,
            final Calendar aCalendar) {
        // Mirror of setDstStartData that reads the end columns; keep the two in step if the row
        // layout changes.
        int month = BleUtil.toIntFromBCD(aData[INDEX_END_MONTH]);
        aCalendar.set(Calendar.MONTH, month - 1);

        byte dayClient = aData[INDEX_END_DAY];
        if (dayClient == UNUSE_DAY_DATA) {
            int yearOfWeek = aData[INDEX_END_WEEK];
            int week = yearOfWeek >> BCD_BIT_SHIFT & BCD_BIT_MASK;
            if (week == LAST_WEEK_VALUE) {
                week = -1;// 最終
            }
            int dayOfWeek = yearOfWeek & BCD_BIT_MASK;
            aCalendar.set(Calendar.DAY_OF_WEEK, 1 + dayOfWeek);
            aCalendar.set(Calendar.DAY_OF_WEEK_IN_MONTH, week);
        } else {
            int day = BleUtil.toIntFromBCD(dayClient);
            aCalendar.set(Calendar.DAY_OF_MONTH, day);
        }

        int hour = BleUtil.toIntFromBCD(aData[INDEX_END_HOUR]);
        aCalendar.set(Calendar.HOUR_OF_DAY, hour);
        int minute = BleUtil.toIntFromBCD(aData[INDEX_END_MINUTE]);
        aCalendar.set(Calendar.MINUTE, minute);
    }

    /**
     * Summer time wraps the year end: it is everything not strictly between the February end,
     * shifted one hour earlier, and the October start of the target's year. For the years listed,
     * the end moves from the third Sunday to the fourth.
     */
    private static boolean isSummerTimeOnDstRule41(TimeZone aTimeZone, long aTime) {
        //仕様:10月第3日曜0時～2月第3日曜0時が夏時間
        //但し、2012,2015,2023,2026,2034,2037,2039,2042,2045,2048,2050,2053,2061,2064,2066,2072,2075,2077,2080,2091
        // は2月第4日曜0時まで
        final Calendar cal = createCalendar(aTimeZone, aTime);

        final int year = cal.get(Calendar.YEAR);
        // false for the listed years, which selects the fourth Sunday below.
        final boolean needStandardTime = year != 2012
                && year != 2015
                && year != 2023
                && year != 2026
                && year != 2034
                && year != 2037
                && year != 2039
                && year != 2042
                && year != 2045
                && year != 2048
                && year != 2050
                && year != 2053
                && year != 2061
                && year != 2064
                && year != 2066
                && year != 2072
                && year != 2075
                && year != 2077
                && year != 2080
                && year != 2091;

        final Calendar startCalendar = createHourCalendar(aTimeZone, aTime);
        startCalendar.set(Calendar.MONTH, Calendar.OCTOBER);
        startCalendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        startCalendar.set(Calendar.DAY_OF_WEEK_IN_MONTH, 3);
        startCalendar.set(Calendar.HOUR_OF_DAY, 0);

        final Calendar endCalendar = createHourCalendar(aTimeZone, aTime);
        endCalendar.set(Calendar.MONTH, Calendar.FEBRUARY);
        endCalendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        endCalendar.set(Calendar.DAY_OF_WEEK_IN_MONTH, needStandardTime ? 3 : 4);
        endCalendar.set(Calendar.HOUR_OF_DAY, 0); // 00:00
        endCalendar.setTimeInMillis(endCalendar.getTimeInMillis()
                - DST_OFFSET_ONE_HOUR);

        return !isSummerTime(cal, endCalendar, startCalendar);// 冬時間
    }

    /**
     * Start is the last Sunday of March at 02:00 moved back two days. End is the last Sunday of
     * October at 02:00, less one hour.
     */
    private static boolean isSummerTimeOnDstRule42(TimeZone aTimeZone, long aTime) {
        //仕様:3月最終日曜の2日前2時～10月最終日曜2時が夏時間
        final Calendar cal = createCalendar(aTimeZone, aTime);

        final Calendar startCalendar = createHourCalendar(aTimeZone, aTime);
        startCalendar.set(Calendar.MONTH, Calendar.MARCH);
        startCalendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        startCalendar.set(Calendar.DAY_OF_WEEK_IN_MONTH, -1);// 最終
        startCalendar.set(Calendar.HOUR_OF_DAY, 2); // 02:00
        // Reading DAY_OF_MONTH first resolves the last-Sunday date, and setting it two lower then
        // fixes the date by day of month; a last Sunday on day 29 gives a start on day 27.
        startCalendar.set(Calendar.DAY_OF_MONTH, startCalendar
                .get(Calendar.DAY_OF_MONTH) - 2); // 2 day Before

        final Calendar endCalendar = createHourCalendar(aTimeZone, aTime);
        endCalendar.set(Calendar.MONTH, Calendar.OCTOBER);
        endCalendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        endCalendar.set(Calendar.DAY_OF_WEEK_IN_MONTH, -1);// 最終
        endCalendar.set(Calendar.HOUR_OF_DAY, 2); // 02:00
        endCalendar.setTimeInMillis(endCalendar.getTimeInMillis()
                - DST_OFFSET_ONE_HOUR);

        return isSummerTime(cal, startCalendar, endCalendar);
    }

    private static boolean isLeapYear(int aYear) {
        // 閏年計算 4の倍数は閏年だが100の倍数は閏年ではない
        // ただし400の倍数は閏年
        return aYear % 4 == 0 && (aYear % 100 != 0 || aYear % 400 == 0);
    }

    /**
     * Uses the 21st or 22nd of March and of September as both boundaries, starting at 00:00 and
     * ending one hour before 00:00. The leap-year tests choose the day for each year range.
     */
    private static boolean isSummerTimeOnDstRule43(TimeZone aTimeZone, long aTime) {
        //仕様：年により3月21日または22日0時～9月21日または22日0時が夏時間
        boolean useDay21 = false;
        final Calendar cal = createCalendar(aTimeZone, aTime);

        final int year = cal.get(Calendar.YEAR);
        boolean in2000to2023 = 2000 <= year && year <= 2023;
        if (in2000to2023) {
            // useDay21 picks the 21st over the 22nd for both start and end. Outside 2000–2099 it stays
            // false and the 22nd is used.
            useDay21 = !(year != 2000 && !isLeapYear(year));
        } else {
            boolean in2024to2055 = 2024 <= year && year <= 2055;
            if (in2024to2055) {
                // The 21st applies when this year or the previous one is a leap year.
                useDay21 = !(!isLeapYear(year) && !isLeapYear(year - 1));
            } else {
                boolean in2056to2087 = 2056 <= year && year <= 2087;
                if (in2056to2087) {
                    // The 21st applies when any of this year and the two before it is a leap year.
                    useDay21 = !(!isLeapYear(year) && !isLeapYear(year - 1) && !isLeapYear(year - 2));
                } else {
                    boolean in2088to2099 = 2088 <= year && year <= 2099;
                    if (in2088to2099) {
                        useDay21 = true;
                    }
                }
            }
        }

        final Calendar startCalendar = createHourCalendar(aTimeZone, aTime);
        startCalendar.set(Calendar.MONTH, Calendar.MARCH);
        startCalendar.set(Calendar.DAY_OF_MONTH, useDay21 ? 21 : 22);
        startCalendar.set(Calendar.HOUR_OF_DAY, 0);

        final Calendar endCalendar = createHourCalendar(aTimeZone, aTime);
        endCalendar.set(Calendar.MONTH, Calendar.SEPTEMBER);
        endCalendar.set(Calendar.DAY_OF_MONTH, useDay21 ? 21 : 22);
        endCalendar.set(Calendar.HOUR_OF_DAY, 0); // 00:00
        endCalendar.setTimeInMillis(endCalendar.getTimeInMillis()
                - DST_OFFSET_ONE_HOUR);

        return isSummerTime(cal, startCalendar, endCalendar);
    }

    /**
     * Start is hour 24 of the last Thursday of March, that is, 00:00 of the following day. End is
     * the last Friday of September at 00:00, or the Friday before it when that last Friday falls
     * on day 28 or later, less one hour.
     */
    private static boolean isSummerTimeOnDstRule44(TimeZone aTimeZone, long aTime) {
        //仕様：3月最終木曜24時～9月最終金曜0時(28日以降なら最後から2番目の金曜)が夏時間
        final Calendar cal = createCalendar(aTimeZone, aTime);

        final Calendar startCalendar = createHourCalendar(aTimeZone, aTime);
        startCalendar.set(Calendar.MONTH, Calendar.MARCH);
        startCalendar.set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY);
        startCalendar.set(Calendar.DAY_OF_WEEK_IN_MONTH, -1); // 最終
        startCalendar.set(Calendar.HOUR_OF_DAY, 24); // 24:00 (00:00)

        final Calendar endCalendar = createHourCalendar(aTimeZone, aTime);
        endCalendar.set(Calendar.MONTH, Calendar.SEPTEMBER);
        endCalendar.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
        endCalendar.set(Calendar.DAY_OF_WEEK_IN_MONTH, -1); // 最終
        endCalendar.set(Calendar.HOUR_OF_DAY, 0); // 0:00
        // 最終金曜が28日以降なら最後から2番目の金曜
        if (endCalendar.get(Calendar.DAY_OF_MONTH) >= 28) {
            endCalendar.set(Calendar.DAY_OF_WEEK_IN_MONTH, -2);
        }

        endCalendar.setTimeInMillis(endCalendar.getTimeInMillis()
                - DST_OFFSET_ONE_HOUR);

        return isSummerTime(cal, startCalendar, endCalendar);
    }

    /**
     * Start is 22:00 on the day before the last Sunday of March. End is 23:00 on the day before
     * the last Sunday of October, then one hour earlier, so 22:00.
     */
    private static boolean isSummerTimeOnDstRule45(TimeZone aTimeZone, long aTime) {
        // 仕様:3月最終日曜の前日22時～10月最終日曜の前日23時が夏時間
        final Calendar cal = createCalendar(aTimeZone, aTime);

        final Calendar startCalendar = createHourCalendar(aTimeZone, aTime);
        startCalendar.set(Calendar.MONTH, Calendar.MARCH);
        startCalendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        startCalendar.set(Calendar.DAY_OF_WEEK_IN_MONTH, -1);// 最終
        startCalendar.set(Calendar.HOUR_OF_DAY, 22); // 22:00
        // Reading the resolved day and setting one less moves the start to the Saturday before;
        // the end is adjusted the same way below.
        startCalendar.set(Calendar.DAY_OF_MONTH, startCalendar.get(Calendar.DAY_OF_MONTH) - 1); // 1 day Before
        final Calendar endCalendar = createHourCalendar(aTimeZone, aTime);
        endCalendar.set(Calendar.MONTH, Calendar.OCTOBER);
        endCalendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        endCalendar.set(Calendar.DAY_OF_WEEK_IN_MONTH, -1);// 最終
        endCalendar.set(Calendar.HOUR_OF_DAY, 23); // 23:00
        endCalendar.set(Calendar.DAY_OF_MONTH, endCalendar.get(Calendar.DAY_OF_MONTH) - 1);// 1 day before
        endCalendar.setTimeInMillis(endCalendar.getTimeInMillis()
                - DST_OFFSET_ONE_HOUR);

        return isSummerTime(cal, startCalendar, endCalendar);
    }

    /**
     * 夏時間ルール数を取得する.
     *
     * @return 夏時間ルール数
     */
    public int getSize() {
        // Counts every row, including undefined ones and repeats of a number.
        return mData.size();
    }

    /**
     * 夏時間ルールのバイナリデータ取得する.
     *
     * @param aIndex 指定する夏時間ルールのindex.
     * @return 夏時間ルールのバイナリデータ
     */
    public byte[] getData(int aIndex) {
        // Returns the stored array itself, so changing it changes the rule for every later lookup.
        return mData.get(aIndex);
    }

    /**
     * 指定された夏時間ルールが未定義かを確認します。
     *
     * @param aIndex 指定する夏時間ルールのindex.
     * @return true:未定義、false:定義済み
     */
    private boolean isUndefine(int aIndex) {
        // A 0xFF byte in any column, not only a particular one, marks the whole rule as undefined.
        final byte[] data = mData.get(aIndex);
        for (byte d : data) {
            if (d == UNDEFINE_DATA) {
                return true;
            }
        }
        return false;
    }

    /**
     * 指定された夏時間ルールのNo.を取得します。
     *
     * @param aIndex 指定された夏時間ルールのindex.
     * @return DSTルールNo.
     */
    private int getNo(int aIndex) {
        final byte[] data = mData.get(aIndex);
        return data[INDEX_NO] & NO_MASK;
    }

    /**
     * DSTラマダン時の夏時間設定が有効か判定する。
     *
     * @param ruleNo 使用ルールNo.
     * @param start ラマダン開始日時
     * @param end ラマダン終了日時
     * @return true : 有効。ラマダンの設定が正しい
     */
    boolean checkDstRamadanPeriod(int ruleNo, Calendar start, Calendar end, String ctrlCode) {
        // Validates a Ramadan window against the rule's summer period; ctrlCode only labels the
        // log lines. The window must start strictly before it ends.
        if (!start.before(end)) {
            Log.w(Log.Tag.OTHER, "invalid ramadan (start < end):" + ctrlCode);
            return false;
        }

        final byte[] data;
        byte[] found = null;
        final int count = getSize();
        // Stops at the first row with the number. If that row is undefined, data stays null and
        // the check fails.
        for (int i = 0; i < count; ++i) {
            int no = getNo(i);
            if (no == ruleNo) {
                if (!isUndefine(i)) {
                    found = getData(i);
                }
                break;
            }
        }
        data = found;
        if (data == null) {
            Log.w(Log.Tag.OTHER, "invalid ramadan (undefine dst rule):" + ctrlCode);
            return false;
        }

        // Over-year rules allow the window to end in the same year or the following one; other
        // rules require a single year.
        final boolean overYear = (data[INDEX_FLAG] & FLAG_OVER_YEAR_MASK) != 0;
        if (overYear) {
            int startYear = start.get(Calendar.YEAR);
            int endYear = end.get(Calendar.YEAR);
            if (startYear != endYear && startYear + 1 != endYear) {
                Log.w(Log.Tag.OTHER, "invalid ramadan (yaer flag 1):" + ctrlCode);
                return false;
            }
        } else {
            if (start.get(Calendar.YEAR) != end.get(Calendar.YEAR)) {
                Log.w(Log.Tag.OTHER, "invalid ramadan (yaer flag 0):" + ctrlCode);
                return false;
            }
        }

        // Both DST bounds start as copies of the Ramadan start, so they carry its zone and year,
        // and only the month, day and time fields are replaced.
        Calendar dstStart = (Calendar) start.clone();
        Calendar dstEnd = (Calendar) start.clone();
        setDstStartData(data, dstStart);
        if (overYear) {
            // For an over-year rule, a Ramadan start before this year's DST start lies in the
            // period that began the year before, so the start moves back a year. The start fields
            // are applied again so that a weekday-based day is resolved for that year. Otherwise
            // the period runs into the next year, so the end moves forward before its fields are
            // set.
            if (start.before(dstStart)) {
                dstStart.set(Calendar.YEAR, dstStart.get(Calendar.YEAR) - 1);
                setDstStartData(data, dstStart);
            } else {
                dstEnd.set(Calendar.YEAR, dstEnd.get(Calendar.YEAR) + 1);
            }
        }
        setDstEndData(data, dstEnd);

        Log.d(Log.Tag.OTHER, "DST    :" + DateFormat.format(FORMAT, dstStart) + ", "
                + DateFormat.format(FORMAT, dstEnd));
        Log.d(Log.Tag.OTHER, "Ramadan:" + DateFormat.format(FORMAT, start) + ", " + DateFormat.format(FORMAT, end));
        // An always-on rule has no period that could contain the window, so it is rejected.
        if (dstStart.equals(dstEnd)) {
            Log.w(Log.Tag.OTHER, "invalid ramadan (dst on):" + ctrlCode);
            return false;
        }
        // Both Ramadan bounds must lie strictly inside the DST period; touching a DST boundary
        // fails.
        if (dstStart.before(start) && start.before(dstEnd)) {
        } else {
            Log.w(Log.Tag.OTHER, "invalid ramadan (start year period):" + ctrlCode);
            return false;
        }

        if (dstStart.before(end) && end.before(dstEnd)) {
        } else {
            Log.w(Log.Tag.OTHER, "invalid ramadan (end year period):" + ctrlCode);
            return false;
        }

        return true;
    }

    @SneakyThrows
    public static DstRules loadDstRules(GshockplusApplicationBase aApplication) {
        final List<byte[]> list = new ArrayList<>();
        final String rulePath = aApplication.getConfig().mDstRuleFilePath;
        if (rulePath == null) {
            return new DstRules(aApplication, list);
        }
        // The downloaded file is used only when the version data allows it and the file exists.
        // Read errors are logged, and any rows read before the error are kept.
        if (aApplication.getDstVersion().isUseDownloadFile()) {
            final File file = AirDataConfig.DstFile.RULE.getFile(aApplication);
            if (file.exists()) {
                FileReader reader = null;
                try {
                    reader = FileReader.createFromFile(file);
                    load(reader, list);
                } catch (IOException e) {
                    Log.w(Log.Tag.OTHER, "catch:", e);
                } finally {
                    if (reader != null) {
                        reader.close();
                    }
                }
            }
        }
        // Falls back to the bundled asset whenever the download produced no rows, including a file
        // that exists but is empty or wholly malformed. A partial read keeps its rows and so
        // suppresses this fallback.
        if (list.isEmpty()) {
            FileReader reader = null;
            try {
                reader = FileReader.createFromAssets(aApplication, rulePath);
                load(reader, list);
            } catch (IOException e) {
                Log.w(Log.Tag.OTHER, "catch:", e);
            } finally {
                if (reader != null) {
                    reader.close();
                }
            }
        }

        return new DstRules(aApplication, list);
    }

    /**
     * Same loading for an explicit file, with no fallback: a missing or unreadable file gives an
     * empty table.
     */
    public static DstRules loadDstRulesFromFile(GshockplusApplicationBase aApplication, File aFile) {
        final List<byte[]> list = new ArrayList<>();
        if (aFile.exists()) {
            FileReader reader = null;
            try {
                reader = FileReader.createFromFile(aFile);
                load(reader, list);
            } catch (IOException e) {
                Log.w(Log.Tag.OTHER, "catch:", e);
            } finally {
                if (reader != null) {
                    reader.close();
                }
            }
        }

        return new DstRules(aApplication, list);
    }

    /**
     * Skips the first line, which checkDstRuleFile treats as the header of column sums. Each later
     * row needs exactly 12 fields. Integer.decode accepts decimal, 0x hex and leading-zero octal,
     * and the byte cast keeps the low 8 bits, so 255 is stored as 0xFF. A row with a bad number is
     * skipped whole, because it is added only after every field has parsed.
     */
    private static void load(FileReader aReader, List<byte[]> aList) throws IOException {
        boolean firstLine = true;
        String line;
        while ((line = aReader.readLine()) != null) {
            if (firstLine) {
                firstLine = false;
                continue;//1行目は読み飛ばす
            }
            final String[] strings = line.split(",");
            if (strings.length != DST_RULE_VALUE_LENGTH) {
                Log.w(Log.Tag.OTHER, "Unknown DST Rule data:" + line);
                continue;
            }

            try {
                final byte[] data = new byte[DST_RULE_VALUE_LENGTH];
                for (int i = 0; i < data.length; i++) {
                    data[i] = (byte) Integer.decode(strings[i]).intValue();
                }
                aList.add(data);
            } catch (NumberFormatException e) {
                Log.w(Log.Tag.OTHER, "Unknown value:" + line, e);
            }
        }
    }

    /**
     * The first line holds the expected sum of each column, parsed as decimal. Every later line is
     * a rule whose columns are decoded, added to running sums and range-checked. The file passes
     * only if no row fails and every sum equals its header value; for example, 40 rows numbered 1
     * to 40 sum to 820 in the number column, so the header's first field must be 820.
     */
    @SneakyThrows
    public static boolean checkDstRuleFile(File aFile) {
        //取り敢えず存在するかを確認する
        if (!aFile.exists()) {
            Log.w(Log.Tag.OTHER, "checkDstRuleFile() file is not found.");
            return false;
        }

        AirDataConfig.CheckFileResult ret = AirDataConfig.CheckFileResult.NO_DATA;
        FileReader reader = null;
        String line = null;
        try {
            reader = FileReader.createFromFile(aFile);
            int[] sizes = new int[DST_RULE_VALUE_LENGTH];
            int[] count = new int[DST_RULE_VALUE_LENGTH];
            boolean isHeader = true;
            int knownNo = 0;
            Arrays.fill(sizes, -1);
            Arrays.fill(count, 0);
            while ((line = reader.readLine()) != null) {
                final String[] strings = line.split(",");
                // A short line, including the header, ends the scan as a format error. Longer
                // lines are accepted and their extra fields ignored.
                if (strings.length < DST_RULE_VALUE_LENGTH) {
                    Log.w(Log.Tag.OTHER, "Unknown value:" + line);
                    ret = AirDataConfig.CheckFileResult.FORMAT_ERR;
                    break;
                }
                if (isHeader) {
                    sizes[INDEX_NO] = Integer.parseInt(strings[INDEX_NO]);
                    sizes[INDEX_START_MONTH] = Integer.parseInt(strings[INDEX_START_MONTH]);
                    sizes[INDEX_START_DAY] = Integer.parseInt(strings[INDEX_START_DAY]);
                    sizes[INDEX_START_WEEK] = Integer.parseInt(strings[INDEX_START_WEEK]);
                    sizes[INDEX_START_HOUR] = Integer.parseInt(strings[INDEX_START_HOUR]);
                    sizes[INDEX_START_MINUTE] = Integer.parseInt(strings[INDEX_START_MINUTE]);
                    sizes[INDEX_END_MONTH] = Integer.parseInt(strings[INDEX_END_MONTH]);
                    sizes[INDEX_END_DAY] = Integer.parseInt(strings[INDEX_END_DAY]);
                    sizes[INDEX_END_WEEK] = Integer.parseInt(strings[INDEX_END_WEEK]);
                    sizes[INDEX_END_HOUR] = Integer.parseInt(strings[INDEX_END_HOUR]);
                    sizes[INDEX_END_MINUTE] = Integer.parseInt(strings[INDEX_END_MINUTE]);
                    sizes[INDEX_FLAG] = Integer.parseInt(strings[INDEX_FLAG]);
                    isHeader = false;
                } else {
                    int no = Integer.decode(strings[INDEX_NO]);
                    int start_month = Integer.decode(strings[INDEX_START_MONTH]);
                    int start_day = Integer.decode(strings[INDEX_START_DAY]);
                    int start_week = Integer.decode(strings[INDEX_START_WEEK]);
                    int start_hour = Integer.decode(strings[INDEX_START_HOUR]);
                    int start_minute = Integer.decode(strings[INDEX_START_MINUTE]);
                    int end_month = Integer.decode(strings[INDEX_END_MONTH]);
                    int end_day = Integer.decode(strings[INDEX_END_DAY]);
                    int end_week = Integer.decode(strings[INDEX_END_WEEK]);
                    int end_hour = Integer.decode(strings[INDEX_END_HOUR]);
                    int end_minute = Integer.decode(strings[INDEX_END_MINUTE]);
                    int flag = Integer.decode(strings[INDEX_FLAG]);
                    // Sums are updated before the row is validated. A failing row breaks out of
                    // the loop, so the sums are not used after a failure.
                    count[INDEX_NO] += no;
                    count[INDEX_START_MONTH] += start_month;
                    count[INDEX_START_DAY] += start_day;
                    count[INDEX_START_WEEK] += start_week;
                    count[INDEX_START_HOUR] += start_hour;
                    count[INDEX_START_MINUTE] += start_minute;
                    count[INDEX_END_MONTH] += end_month;
                    count[INDEX_END_DAY] += end_day;
                    count[INDEX_END_WEEK] += end_week;
                    count[INDEX_END_HOUR] += end_hour;
                    count[INDEX_END_MINUTE] += end_minute;
                    count[INDEX_FLAG] += flag;
                    // Numbers must run 1, 2, 3 and on without gaps and stay within 1..40. Rows 1,
                    // 2, 4 fail at the third row, because the expected 3 differs from 4.
                    if (++knownNo != no || no < 1 || 40 < no) {
                        Log.w(Log.Tag.OTHER, "invalid no:" + line);
                        ret = AirDataConfig.CheckFileResult.FORMAT_ERR;
                        break;
                    }
                    // Accepted start months: 1–9, 16–18 and 255.
                    if (start_month < 1 || 9 < start_month && start_month < 16 || 18 < start_month && start_month != 255) {
                        Log.w(Log.Tag.OTHER, "invalid start month:" + line);
                        ret = AirDataConfig.CheckFileResult.FORMAT_ERR;
                        break;
                    }
                    // Accepted days: 1–9, 16–25, 32–41, 48–49, 254 (the weekday-mode marker) and
                    // 255 (the undefined marker).
                    if (start_day < 1 || 9 < start_day && start_day < 16 || 25 < start_day && start_day < 32 || 41 < start_day && start_day < 48 || 49 < start_day && start_day != 254 && start_day != 255) {
                        Log.w(Log.Tag.OTHER, "invalid start day:" + line);
                        ret = AirDataConfig.CheckFileResult.FORMAT_ERR;
                        break;
                    }
                    // Accepted weeks: 0–6, 16–22, 32–38, 48–54, 64–70, 80–86, 224–230, 254 and
                    // 255.
                    if (start_week < 0 || 6 < start_week && start_week < 16 || 22 < start_week && start_week < 32 || 38 < start_week && start_week < 48 || 54 < start_week && start_week < 64 || 70 < start_week && start_week < 80 || 86 < start_week && start_week < 224 || 230 < start_week && start_week != 254 && start_week != 255) {
                        Log.w(Log.Tag.OTHER, "invalid start week:" + line);
                        ret = AirDataConfig.CheckFileResult.FORMAT_ERR;
                        break;
                    }
                    // Accepted hours: 0–9, 16–25, 32–36 and 255.
                    if (start_hour < 0 || 9 < start_hour && start_hour < 16 || 25 < start_hour && start_hour < 32 || 36 < start_hour && start_hour != 255) {
                        Log.w(Log.Tag.OTHER, "invalid start hour:" + line);
                        ret = AirDataConfig.CheckFileResult.FORMAT_ERR;
                        break;
                    }
                    // Only 0, 21, 48, 69 and 255 are accepted as minutes.
                    if (start_minute != 0 && start_minute != 21 && start_minute != 48 && start_minute != 69 && start_minute != 255) {
                        Log.w(Log.Tag.OTHER, "invalid start minute:" + line);
                        ret = AirDataConfig.CheckFileResult.FORMAT_ERR;
                        break;
                    }
                    if (end_month < 1 || 9 < end_month && end_month < 16 || 18 < end_month && end_month != 255) {
                        Log.w(Log.Tag.OTHER, "invalid end month:" + line);
                        ret = AirDataConfig.CheckFileResult.FORMAT_ERR;
                        break;
                    }
                    if (end_day < 1 || 9 < end_day && end_day < 16 || 25 < end_day && end_day < 32 || 41 < end_day && end_day < 48 || 49 < end_day && end_day != 254 && end_day != 255) {
                        Log.w(Log.Tag.OTHER, "invalid end day:" + line);
                        ret = AirDataConfig.CheckFileResult.FORMAT_ERR;
                        break;
                    }
                    if (end_week < 0 || 6 < end_week && end_week < 16 || 22 < end_week && end_week < 32 || 38 < end_week && end_week < 48 || 54 < end_week && end_week < 64 || 70 < end_week && end_week < 80 || 86 < end_week && end_week < 224 || 230 < end_week && end_week != 254 && end_week != 255) {
                        Log.w(Log.Tag.OTHER, "invalid end week:" + line);
                        ret = AirDataConfig.CheckFileResult.FORMAT_ERR;
                        break;
                    }
                    if (end_hour < 0 || 9 < end_hour && end_hour < 16 || 25 < end_hour && end_hour < 32 || 36 < end_hour && end_hour != 255) {
                        Log.w(Log.Tag.OTHER, "invalid end hour:" + line);
                        ret = AirDataConfig.CheckFileResult.FORMAT_ERR;
                        break;
                    }
                    if (end_minute != 0 && end_minute != 21 && end_minute != 48 && end_minute != 69 && end_minute != 255) {
                        Log.w(Log.Tag.OTHER, "invalid end minute:" + line);
                        ret = AirDataConfig.CheckFileResult.FORMAT_ERR;
                        break;
                    }
                    // Flags 0 to 3 cover both flag bits; 255 is also accepted.
                    if (flag < 0 || 3 < flag && flag != 255) {
                        Log.w(Log.Tag.OTHER, "invalid flag:" + line);
                        ret = AirDataConfig.CheckFileResult.FORMAT_ERR;
                        break;
                    }
                    knownNo = no;
                }
            }
            if (ret != AirDataConfig.CheckFileResult.FORMAT_ERR) {
                // sizes[0] still at -1 means no header was read, that is, an empty file, which is
                // reported as NO_DATA.
                if (sizes[0] == -1) {
                    ret = AirDataConfig.CheckFileResult.NO_DATA;
                } else {
                    boolean sizeCheck = true;
                    for (int i = 0; i < sizes.length; i++) {
                        sizeCheck &= sizes[i] == count[i];
                    }
                    if (sizeCheck) {
                        ret = AirDataConfig.CheckFileResult.SUCCESS;
                    } else {
                        Log.w(Log.Tag.OTHER, "checkDstRuleFile size=" + Arrays.toString(sizes) + ", count=" + Arrays.toString(count));
                        ret = AirDataConfig.CheckFileResult.SIZE_CHECK_ERR;
                    }
                }
            }
        } catch (NumberFormatException e) {
            Log.w(Log.Tag.OTHER, "Unknown value:" + line, e);
            ret = AirDataConfig.CheckFileResult.FORMAT_ERR;
        } catch (IOException e) {
            Log.w(Log.Tag.OTHER, "catch:", e);
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
        //返り値はフラグのみで判定する
        boolean isSuccess = false;
        // Only SUCCESS yields true. NO_DATA, FORMAT_ERR and SIZE_CHECK_ERR all give false and
        // differ only in the log.
        if (ret == AirDataConfig.CheckFileResult.SUCCESS) {
            isSuccess = true;
        }
        Log.d(Log.Tag.OTHER, "checkDstRuleFile() ret=" + isSuccess);
        Log.d(Log.Tag.OTHER, "[VALD] " + aFile.getName() + ", result=" + ret);
        return isSuccess;
    }

    /**
     * Predicate that the change searches call over and over. One implementation applies a city's
     * table rule with Ramadan ignored; the other reads the platform zone's DST state.
     */
    private interface IDstCheckable {
        public boolean isSummerTime(long aLong);
    }
}
