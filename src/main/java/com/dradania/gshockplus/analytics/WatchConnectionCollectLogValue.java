package com.dradania.gshockplus.analytics;

import java.util.ArrayList;
import java.util.List;

/**
 * The watch-connection logs sent in one upload; written to the database as a list under "logs".
 */
public class WatchConnectionCollectLogValue {
    public List<WatchConnectionCollectLogItem> logs = new ArrayList<WatchConnectionCollectLogItem>();

    public WatchConnectionCollectLogValue() {
    }

    public void AddLog(WatchConnectionCollectLogItem aItem) {
        logs.add(aItem);
    }
}
