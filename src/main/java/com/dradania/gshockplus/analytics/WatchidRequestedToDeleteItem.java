package com.dradania.gshockplus.analytics;

/**
 * A request, written to the database, to delete the data collected for one watch id (the field
 * names are the stored keys).
 */
public class WatchidRequestedToDeleteItem {
    public String watchid;
    /** When the deletion was requested (epoch ms). */
    public long timestamp;

    /**
     * The database needs a public no-argument constructor to read an item back.
     */
    public WatchidRequestedToDeleteItem() {
    }

    public WatchidRequestedToDeleteItem(String aWatchid, long aTimestamp) {
        watchid = aWatchid;
        timestamp = aTimestamp;
    }

    @Override
    public String toString() {
        return "WatchidRequestedToDeleteItem{watchid=" + watchid + ", timestamp=" + timestamp + "}";
    }
}
