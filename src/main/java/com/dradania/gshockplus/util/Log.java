/*
 * Each method puts "Gshockplus/" before the area name, so Log.d(Tag.GTS, "x") writes "x" under the
 * tag "Gshockplus/GTS".
 */
package com.dradania.gshockplus.util;

/**
 * The app's log: writes through {@link android.util.Log} under a tag per area.
 */
public final class Log {

    public enum Tag { BLUETOOTH, FILE, GTS, MAIL, OTHER, USER }

    private static final String TAG_PREFIX = "Gshockplus/";

    private Log() {
    }

    public static void d(Tag aTag, String aMessage) {
        android.util.Log.d(TAG_PREFIX + aTag.name(), aMessage);
    }

    public static void w(Tag aTag, String aMessage) {
        android.util.Log.w(TAG_PREFIX + aTag.name(), aMessage);
    }

    public static void w(Tag aTag, String aMessage, Throwable aThrowable) {
        android.util.Log.w(TAG_PREFIX + aTag.name(), aMessage, aThrowable);
    }

    public static void e(Tag aTag, String aMessage) {
        android.util.Log.e(TAG_PREFIX + aTag.name(), aMessage);
    }

    public static void e(Tag aTag, String aMessage, Throwable aThrowable) {
        android.util.Log.e(TAG_PREFIX + aTag.name(), aMessage, aThrowable);
    }

    /**
     * This checks the bare tag "Gshockplus", not a per-area tag, so one setting answers for every
     * area; d, w and e never consult it and always write.
     */
    public static boolean isLoggable(int aPriority) {
        return android.util.Log.isLoggable("Gshockplus", aPriority);
    }
}
