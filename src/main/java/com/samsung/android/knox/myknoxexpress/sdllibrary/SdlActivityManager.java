package com.samsung.android.knox.myknoxexpress.sdllibrary;

import android.app.ActivityManagerNative;
import android.app.IActivityManager;
import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;

import com.samsung.android.knox.myknoxexpress.interfacelibrary.ActivityManagerInterface;

public class SdlActivityManager implements ActivityManagerInterface {
  
	/**
	 * Returns true only when the activity manager call completes. A RemoteException is printed and
	 * yields false; other exceptions propagate.
	 */
	public boolean setProcessForeground(IBinder token, int pid, boolean isForeground, Context context) {
        IActivityManager mAm = ActivityManagerNative.getDefault();
        
        try {
            mAm.setProcessForeground(token, pid, isForeground);
            return true;
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }
}
