package com.dradania.gshockplus.gts;

import java.util.ArrayList;
import java.util.List;

/**
 * The accurate-time logs sent in one upload; written to the database as a list under "logs".
 */
public class AccurateTimeCollectLogValue {
    public List<AccurateTimeCollectLogItem> logs = new ArrayList<AccurateTimeCollectLogItem>();

    public AccurateTimeCollectLogValue() {
    }

    public void AddLog(AccurateTimeCollectLogItem aItem) {
        logs.add(aItem);
    }
}
