package com.samsung.android.knox.myknoxexpress.interfacelibrary;

import android.content.Context;
import android.os.IBinder;

public interface ActivityManagerInterface {
	/**
	 * Token and pid identify the process; the boolean reports whether the change succeeded.
	 */
	boolean setProcessForeground(IBinder token, int pid, boolean isForeground, Context context);
}
