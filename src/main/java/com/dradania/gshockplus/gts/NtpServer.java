package com.dradania.gshockplus.gts;

/**
 * The NTP servers TimeCorrectInfoUpdater asks in parallel, one slot each. The code names no host,
 * so the hosts come from the system property {@value #PROPERTY_SERVERS}: a comma-separated list of
 * "host" or "host:port" (port 123 when left out), one entry per slot in order. A slot without an
 * entry is disabled. With the property unset every slot is disabled, so no NTP offset is taken.
 * Four slots: a result needs three answers, and the pick is made from the middle two.
 */
public enum NtpServer {
    NTP1(0),
    NTP2(1),
    NTP3(2),
    NTP4(3);

    public static final String PROPERTY_SERVERS = "gshockplus.ntp.servers";

    private final int mIndex;

    NtpServer(int index) {
        mIndex = index;
    }

    /**
     * The host (optionally with ":port") of this slot, or "" when none is set. Read on every call,
     * so a changed setting applies to the next update.
     */
    public String getUrl() {
        String[] hosts = System.getProperty(PROPERTY_SERVERS, "").split(",");
        return (mIndex < hosts.length) ? hosts[mIndex].trim() : "";
    }

    public boolean isEnable() {
        return !getUrl().isEmpty();
    }
}
