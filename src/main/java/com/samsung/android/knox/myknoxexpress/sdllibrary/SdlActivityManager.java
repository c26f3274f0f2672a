package com.samsung.android.knox.myknoxexpress.sdllibrary;

import android.app.ActivityManagerNative;
import android.app.IActivityManager;
import android.content.Context;
import android.os.IBinder;

import com.samsung.android.knox.myknoxexpress.interfacelibrary.ActivityManagerInterface;
import com.samsung.android.knox.myknoxexpress.reflectionlibrary.ReflectionContainer;

public class SdlActivityManager implements ActivityManagerInterface {
  
	/**
	 * Returns true once the call is passed on; the reflection helper prints and swallows failures,
	 * and any other exception is printed and yields false.
	 */
	public boolean setProcessForeground(IBinder token, int pid, boolean isForeground, Context context) {
        IActivityManager activityManager = ActivityManagerNative.getDefault();
        
        try {
            ReflectionContainer.getActivityManagerReflection().setProcessForeground(activityManager, token, pid, isForeground);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
