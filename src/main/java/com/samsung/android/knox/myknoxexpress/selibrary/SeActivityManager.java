/*
 * Answers setProcessForeground by checking only whether the given context supplies the
 * ActivityManager system service: it returns true when getSystemService yields one and false when
 * it yields null.
 */
package com.samsung.android.knox.myknoxexpress.selibrary;

import android.app.ActivityManager;
import android.content.Context;
import android.os.IBinder;

import com.samsung.android.knox.myknoxexpress.interfacelibrary.ActivityManagerInterface;

public class SeActivityManager implements ActivityManagerInterface {
    @Override
    public boolean setProcessForeground(IBinder token, int pid,
                                        boolean isForeground, Context context) {
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            return true;
        }
        return false;
    }
}
