package com.samsung.android.knox.libknoxwrapper;

import android.app.enterprise.RestrictionPolicy;

/**
 * Forwards the boolean to RestrictionPolicy and returns its result.
 */
public class RestrictionPolicyWrapper {
    public static boolean setHomeKeyState (RestrictionPolicy rp, boolean bEnable) {
        return rp.setHomeKeyState (bEnable);
    }

    public static boolean setCameraState (RestrictionPolicy rp, boolean bEnable) {
        return rp.setCameraState (bEnable);
    }

    public static boolean setUsbDebuggingEnabled (RestrictionPolicy rp, boolean bEnable) {
        return rp.setUsbDebuggingEnabled (bEnable);
    }
}
