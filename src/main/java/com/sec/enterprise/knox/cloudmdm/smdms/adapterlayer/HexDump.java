/*
 * Forwards hex formatting of an int or a byte array, unchanged, to the Android internal HexDump
 * utility.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.adapterlayer;

/**
 * A utility class for Hex Dump
 *
 */
public class HexDump {

    public static String toHexString(int in) {
        return com.android.internal.util.HexDump.toHexString(in);
    }

    public static String toHexString(byte in[]) {
        return com.android.internal.util.HexDump.toHexString(in);
    }
}
