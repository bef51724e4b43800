package com.dradania.gshockplus.ble.common;

/**
 * Conversions for values the watch sends as BCD (two decimal digits per byte, e.g. 0x56 = 56).
 */
public final class BleUtil {
    private BleUtil() {
    }

    /**
     * @param aBcd a BCD byte, e.g. 0x12
     * @return its decimal value, e.g. 12
     */
    public static int toIntFromBCD(byte aBcd) {
        return ((aBcd >> 4) & 0x0F) * 10 + (aBcd & 0x0F);
    }

    /**
     * @param aValue a value 0..99, e.g. 12
     * @return the BCD byte, e.g. 0x12
     */
    public static byte toBCDFromInt(int aValue) {
        return (byte) ((((aValue / 10) % 10) << 4) | (aValue % 10));
    }
}
