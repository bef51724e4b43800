package com.dradania.gshockplus.analytics;

import com.dradania.gshockplus.util.GshockplusUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The usage data block (102 bytes) the watch hands over through the convoy transfer
 * (DataType.GOOGLE_ANALYTICS).
 * <p>
 * Layout used here (the app only reads the battery log; the rest is passed on unparsed):
 * <ul>
 * <li>byte 0: latest battery log value (0..10)</li>
 * <li>bytes 1..12: battery log history, newest first; the first 0x00 or 0xFF ends it</li>
 * <li>bytes 13..101: other watch usage data, sent on as hex text</li>
 * </ul>
 */
public class WatchGoogleAnalyticsInfo {
    private static final int OFFSET_BATTERY_LOG_LATEST = 0;
    private static final int OFFSET_BATTERY_LOG_HISTORY = 1;
    private static final int BATTERY_LOG_HISTORY_SIZE = 12;
    private static final int OFFSET_OTHER_DATA = OFFSET_BATTERY_LOG_HISTORY + BATTERY_LOG_HISTORY_SIZE;

    private final byte[] mData;

    public WatchGoogleAnalyticsInfo(byte[] aData) {
        mData = aData == null ? new byte[0] : aData.clone();
    }

    /**
     * @return the latest battery log as one byte, or an empty array if the data is too short
     */
    public byte[] getBatteryLogLatest() {
        if (mData.length <= OFFSET_BATTERY_LOG_LATEST) {
            return new byte[0];
        }
        return new byte[] { mData[OFFSET_BATTERY_LOG_LATEST] };
    }

    /**
     * @return the battery log history, newest first, up to (not including) the first 0x00 or 0xFF
     */
    public byte[] getBatteryLogHistory() {
        int end = Math.min(mData.length, OFFSET_BATTERY_LOG_HISTORY + BATTERY_LOG_HISTORY_SIZE);
        int count = 0;
        for (int i = OFFSET_BATTERY_LOG_HISTORY; i < end; i++) {
            if (mData[i] == 0x00 || mData[i] == (byte) 0xFF) {
                break;
            }
            count++;
        }
        byte[] history = new byte[count];
        System.arraycopy(mData, OFFSET_BATTERY_LOG_HISTORY, history, 0, count);
        return history;
    }

    private List<Integer> getBatteryLogHistoryList() {
        List<Integer> list = new ArrayList<Integer>();
        for (byte b : getBatteryLogHistory()) {
            list.add(b & 0xFF);
        }
        return list;
    }

    private Integer getBatteryLogLatestValue() {
        byte[] latest = getBatteryLogLatest();
        return latest.length == 0 ? null : Integer.valueOf(latest[0] & 0xFF);
    }

    private String getOtherDataHex() {
        return mData.length < OFFSET_OTHER_DATA ? "" : GshockplusUtil.toLowerCase(
                GshockplusUtil.toHaxStringNoSpace(GshockplusUtil.getSubByteArray(OFFSET_OTHER_DATA, mData)));
    }

    /**
     * Adds the watch's values to an AWS record.
     */
    public void getAWSJSONData(JSONObject aJSONObject) throws JSONException {
        Integer latest = getBatteryLogLatestValue();
        if (latest != null) {
            aJSONObject.put("battery_log_latest", latest.intValue());
        }
        aJSONObject.put("battery_log_history", new JSONArray(getBatteryLogHistoryList()));
        aJSONObject.put("watch_data", getOtherDataHex());
    }

    /**
     * Adds the watch's values to an Adobe track action.
     */
    public void getAdobeMapData(Map<String, Object> aMap) {
        Integer latest = getBatteryLogLatestValue();
        if (latest != null) {
            aMap.put("battery_log_latest", latest);
        }
        aMap.put("battery_log_history", getBatteryLogHistoryList().toString());
        aMap.put("watch_data", getOtherDataHex());
    }
}
