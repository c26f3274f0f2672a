package com.sec.enterprise.knox.cloudmdm.smdms.agent;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.sec.enterprise.knox.cloudmdm.smdms.utilities.Log;

/**
 * This class listens to application removed events and sets itself back to
 * its default state when the removed package is no longer installed.
 */
public class AgentDetector extends BroadcastReceiver {

	private static final String TAG = "MyKNOX:AgentDetector";

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.content.BroadcastReceiver#onReceive(android.content.Context,
	 * android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "Intent Action : " + intent.getAction());
		if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
			// Null when the intent carries no data URI, in which case null is passed to
			// isAnyAgentInstalled.
			String pkgName = getPackageName(intent);
			Log.d(TAG, "PackageName : " + pkgName);
			Log.d(TAG,
					"Intent Replacing : "
							+ intent.getBooleanExtra(
									Intent.EXTRA_REPLACING, false));
			// The replacing flag is only logged. A removal that is part of an update still goes
			// through the installed check below.
			AgentManager agentManager = AgentManager.getInstance(context);
			// The receiver is reset only once the package is really gone from the device.
			if (!agentManager.isAnyAgentInstalled(pkgName)) {
				Log.d(TAG, "Disable Receiver");
				AgentDetector.setDefaultState(context);
			}
		}

	}

	/**
	 * Gets the package name from the ApplicationRemove Intent.
	 * 
	 * @param intent
	 *            Intent that has BroadcastReceived the application removed
	 *            event.
	 * @return package name of removed application.
	 */
	String getPackageName(Intent intent) {
		// For package broadcasts the data URI has the form "package:<name>", so the
		// scheme-specific part is the package name.
		Uri uri = intent.getData();
		return uri != null ? uri.getSchemeSpecificPart() : null;
	}

	/**
	 * Enable AgentDetector receiver.
	 * 
	 * @param context
	 *            Context
	 */
	public static void enable(Context context) {
		// DONT_KILL_APP keeps the app's process running while the component state changes.
		PackageManager pm = context.getPackageManager();
		// Enable agent detector, so it listens to application removed events
		pm.setComponentEnabledSetting(new ComponentName(context,
				AgentDetector.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
				PackageManager.DONT_KILL_APP);
	}

	/**
	 * Sets {@linkplain AgentDetector} back to its default state.
	 * 
	 * @param context
	 *            Context
	 */
	public static void setDefaultState(Context context) {
		PackageManager pm = context.getPackageManager();
		// Reset agent detector to the enabled state declared in the manifest

		pm.setComponentEnabledSetting(new ComponentName(context,
				AgentDetector.class),
				PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
				PackageManager.DONT_KILL_APP);

	}

}
