/*
 * Exposes the user added and user removed action names and the user handle extra name of whichever
 * platform class Platformutils.isSemDevice() selects. Callers can then build intent filters and
 * read extras without branching on the device themselves.
 */
package com.samsung.android.knox.myknoxexpress.wrapperlibrary;

import com.samsung.android.knox.myknoxexpress.sdllibrary.SdlIntent;
import com.samsung.android.knox.myknoxexpress.selibrary.SeIntent;
import com.samsung.android.knox.myknoxexpress.wrapperlibrary.utils.Platformutils;

/**
 *
 * Wraps intent constants for use with SEL and SDL devices.
 *
 */
public class IntentWrapper {

    public static String ACTION_USER_ADDED;
    public static String ACTION_USER_REMOVED;
    public static String EXTRA_USER_HANDLE;


    static {
        // The branch runs once, at class initialization, so all three fields always come from the
        // same class.
        if (Platformutils.isSemDevice()) {
            ACTION_USER_ADDED = SeIntent.ACTION_USER_ADDED;
            ACTION_USER_REMOVED = SeIntent.ACTION_USER_REMOVED;
            EXTRA_USER_HANDLE = SeIntent.EXTRA_USER_HANDLE;
        } else {
            ACTION_USER_ADDED = SdlIntent.ACTION_USER_ADDED;
            ACTION_USER_REMOVED = SdlIntent.ACTION_USER_REMOVED;
            EXTRA_USER_HANDLE = SdlIntent.EXTRA_USER_HANDLE;
        }
    }
}
