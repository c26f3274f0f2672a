/*
 * Listens for connectivity broadcasts and, once the active network reports connected, hands work
 * to PendingNetworkOperationProcessor, which runs the head of its persisted queue if the queue is
 * not empty. The two static helpers switch this receiver's component on or back to its manifest
 * default state; the processor calls enable after adding entries and setDefaultState once its
 * queue empties.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.core;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.UserHandle;

import com.sec.enterprise.knox.cloudmdm.smdms.utilities.Log;

public class NetworkEventReceiver extends BroadcastReceiver{

	private static final String TAG = "[" + UserHandle.myUserId() +"]" + "MyKNOX:NetworkEventReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, intent.getAction());
		if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			// Starts from the broadcast's no-connectivity flag, defaulting to not connected when
			// the extra is absent; the value is only logged, since it is replaced below whenever
			// an active network exists.
			boolean connected = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true);
			Log.d(TAG, "Connected : " + connected);
			
			ConnectivityManager 	cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			// With no active network nothing is processed, whatever the broadcast said.
			if(cm.getActiveNetworkInfo() != null){
				connected = cm.getActiveNetworkInfo().isConnected();
				Log.d(TAG, "Connected : " + connected);
				if(connected){
					PendingNetworkOperationProcessor processor = PendingNetworkOperationProcessor.getInstance(context);
					if(processor.isPendingNetworkOperationEmpty()){
						Log.d(TAG, "No Pending Network Operations");
					}
					else{
						Log.d(TAG, "Pending Network Operations");
						processor.processPendingNetworkOperation();
					}
				}
			}
		}
	}
	
	public static void enable(Context context) {
		ComponentName 		receiver;
        PackageManager 		pm;
        
		receiver = new ComponentName(context, NetworkEventReceiver.class);

        pm = context.getPackageManager();
        // DONT_KILL_APP changes the component state without stopping the running app process.
        pm.setComponentEnabledSetting(receiver, 
                                      PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                                      PackageManager.DONT_KILL_APP);
	}
	
	public static void setDefaultState(Context context) {
		ComponentName 		receiver;
        PackageManager 		pm;
        
		receiver = new ComponentName(context, NetworkEventReceiver.class);

        pm = context.getPackageManager();
        pm.setComponentEnabledSetting(receiver, 
                                      PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                                      PackageManager.DONT_KILL_APP);
	}
}
