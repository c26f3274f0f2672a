package com.samsung.android.knox.myknoxexpress.wrapperlibrary;

import android.content.Context;
import android.os.IBinder;

import com.samsung.android.knox.myknoxexpress.interfacelibrary.ActivityManagerInterface;
import com.samsung.android.knox.myknoxexpress.sdllibrary.SdlActivityManager;
import com.samsung.android.knox.myknoxexpress.selibrary.SeActivityManager;
import com.samsung.android.knox.myknoxexpress.wrapperlibrary.utils.Platformutils;

/**
 *
 * Wraps common methods used to manage activities on both SEL and SDL devices.
 *
 */

public class ActivityManagerWrapper {

    /**
     * Chosen once when the class loads; every call in the process goes to this same
     * implementation.
     */
    private static ActivityManagerInterface instance;

    static {
        // The platform check runs only here, so Se and Sdl implementations are never mixed within
        // one process.
        if (Platformutils.isSemDevice()) {
            instance = new SeActivityManager();
        } else {
            instance = new SdlActivityManager();
        }
    }

    /**
     * Sets whether the process of the provided app is kept in the foreground.
     *
     * @param token - IBinder of app
     * @param pid - pid of app
     * @param isForeground - true if app wants to be kept in foreground
     * @param context - Context
     */
    public static boolean setProcessForeground(IBinder token, int pid, boolean isForeground, Context context) {
        return instance.setProcessForeground(token, pid, isForeground, context);
    }
}
