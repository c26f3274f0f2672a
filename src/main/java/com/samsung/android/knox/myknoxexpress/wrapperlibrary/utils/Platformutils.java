package com.samsung.android.knox.myknoxexpress.wrapperlibrary.utils;

import android.content.Context;
import android.os.Build;

/**
 * Tells which generation of vendor classes the device carries: the newer Se set (SemPersonaManager,
 * SemSystemProperties, SemFloatingFeature, sem* framework members) came with vendor Android 7.0
 * (SDK 24); earlier releases carry the older Sdl set (PersonaManager, FloatingFeature,
 * SystemProperties). The app itself accepts no SDK above 25.
 *
 * Reading the SDK level cannot throw, which matters because the wrappers decide in static
 * initialisers, and both forms give the same answer so that persona calls and property or user id
 * calls never go to different generations.
 */
public class Platformutils {

    public static boolean isSemDevice() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    /**
     * Same answer as isSemDevice(); the "persona" service of the context is of the matching type.
     */
    public static boolean isSemDevice(Context context) {
        return isSemDevice();
    }
}
