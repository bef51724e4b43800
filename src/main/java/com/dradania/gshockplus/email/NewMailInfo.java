package com.dradania.gshockplus.email;

/**
 * A new mail found by a check: when it arrived, its sender and the text to show on the watch.
 */
public class NewMailInfo {
    /** Arrival time (epoch ms); 0 while unknown. */
    private long mDate = 0;
    private String mAddress = null;
    private String mDisplayString = null;

    public NewMailInfo() {
    }

    public long getDate() {
        return mDate;
    }

    public void setDate(long aDate) {
        mDate = aDate;
    }

    public String getAddress() {
        return mAddress;
    }

    public void setAddress(String aAddress) {
        mAddress = aAddress;
    }

    public String getDisplayString() {
        return mDisplayString;
    }

    public void setDisplayString(String aDisplayString) {
        mDisplayString = aDisplayString;
    }

    @Override
    public String toString() {
        return "NewMailInfo{date=" + mDate + ", address=" + mAddress + ", display=" + mDisplayString + "}";
    }
}
