/*
 * Closes the power-saver dialog held by Utils once power saver mode is reported off, on Android M
 * or later.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.myknox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.sec.enterprise.knox.cloudmdm.smdms.utilities.Utils;

public class MyKnoxPowerSaverReceiver extends BroadcastReceiver {
	private static final String TAG = "MyKNOX:";
	private static final String NAME_TAG = "MyKnoxPowerSaverReceiver:";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, NAME_TAG + "MyKnoxPowerSaverReceiver");
		// The dialog is dismissed only if Utils still holds one and it is currently showing.
		if ((android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && Utils.checkPowerSaverMode() == false
				&& (null != Utils.getPowerDialogBox() && Utils.getPowerDialogBox().isShowing() == true)) {
			Utils.dismissAndResetAlertDialogBox();
		}	
	}
}
