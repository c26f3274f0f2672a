/*
 * Checks for a newer agent build and reinstalls it, then stops itself. onCreate posts a GSLB
 * lookup of "umc-cdn" to a private HandlerThread; GslbLookupObserver turns the resolved base URL
 * into a HEAD request in doJsAgentUpdate. DownloadHeader reads the version header from that
 * response and compares it with the installed agent's versionName. If it is newer,
 * reInstallJsagent registers CoreLocalReceiver and starts the install from the same URL, and the
 * receiver stops the service when the install result arrives. Each failure or no-update branch
 * ends in shutDown, and onDestroy quits the handler thread.
 */
package com.sec.enterprise.knox.express;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.sec.enterprise.knox.cloudmdm.smdms.agent.AgentManager;
import com.sec.enterprise.knox.cloudmdm.smdms.install.agent.AgentInstaller;
import com.sec.enterprise.knox.cloudmdm.smdms.server.ContentTransferManager;
import com.sec.enterprise.knox.cloudmdm.smdms.server.ContentTransferManagerCallback;
import com.sec.enterprise.knox.cloudmdm.smdms.server.ContentTransferManagerResponseInfo;
import com.sec.enterprise.knox.cloudmdm.smdms.server.GSLBManager;
import com.sec.enterprise.knox.cloudmdm.smdms.server.NetworkOperation;
import com.sec.enterprise.knox.cloudmdm.smdms.server.NetworkOperationObserver;
import com.sec.enterprise.knox.cloudmdm.smdms.utilities.Log;

public class UMCJsAgentInstallCheckService extends Service {
	private Context mAppContext;

	private static final String TAG = "MyKNOX:UMCJsAgentInstallCheckService";
	/**
	 * Base URL from the GSLB lookup; "/myknox" is appended to it in doJsAgentUpdate.
	 */
	private String mMyKnoxManagerDownloadUrl;
	private String mUmcAgentPackageName = null;
	/**
	 * Created with the service object and started in onCreate; the lookup and the callbacks it
	 * triggers run off the main thread.
	 */
	private HandlerThread mHandlerThread = new HandlerThread("Handler Thread");
	private CoreLocalReceiver mLocalBroadcastReceiver = null;
	/**
	 * Saved by doJsAgentUpdate so reInstallJsagent installs from the same URL the HEAD request
	 * checked.
	 */
	private String mFinalDownloadUrl = null;

	@Override
	public void onCreate() {
		super.onCreate();
		mAppContext = getApplicationContext();

		mHandlerThread.start();
		// Set before the lookup runnable is posted, so an uncaught error on this thread stops the
		// service instead of leaving it running.
		mHandlerThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				Log.d(TAG, "@uncaughtException when js agent is getting downloaded");
				ex.printStackTrace();
				shutDown();
			}
		});
		Handler handler = new Handler(mHandlerThread.getLooper());
		Runnable lookupRunnable = new Runnable() {
			@Override
			public void run() {
				try {
					Log.d(TAG, "@jsAgentlookup - GSLB lookup -> in new Handler thread");
					GslbLookupObserver gslbObserver = new GslbLookupObserver();
					GSLBManager gslbMger = GSLBManager.getInstance();
					// The observer is added before the lookup starts so the result callback cannot
					// be missed; it removes itself in whichever callback fires.
					gslbMger.addObserver(gslbObserver);
					gslbMger.GslbLookup(mAppContext, "umc-cdn");
					Log.d(TAG, "GSLB lookup started...................");
				} catch (Exception e) {
					Log.d(TAG, "Exception caught in Handler thread to download js agent.");
					e.printStackTrace();
				}

			}
		};
		handler.post(lookupRunnable);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Returns "" when the package is not installed, so the comparison in DownloadHeader gets an
	 * empty current version rather than an exception.
	 */
	private String getPackageVersion(Context context, String packageName) {
		String packageVersion = "";
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo packageinfo;
			packageinfo = pm.getPackageInfo(packageName, 0);
			packageVersion = packageinfo.versionName;

		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "NameNotFoundException = " + e);
		}
		return packageVersion;
	}

	public void doJsAgentUpdate() {
		try {
			// The current time in milliseconds serves as the transfer job id.
			long jobId = System.currentTimeMillis();
			ContentTransferManager downloadMgr = new ContentTransferManager(mAppContext, jobId,
					new DownloadHeader());
			// Both header names are registered so DownloadHeader.onSuccess can read whichever one
			// the storage server sent.
			downloadMgr.addTagsToResponseInfo("x-amz-meta-apk-version");
			downloadMgr.addTagsToResponseInfo("x-ms-meta-apkversion");

			String filepath = ExpressApp.getInstance().getApplicationContext().getFilesDir()
					.getPath()
					+ "/jsagent.apk";

			// For example, a stored base of ".../cdn" gives ".../cdn/myknox"; the HEAD request
			// fetches headers only, and the download happens later in reInstallJsagent.
			mFinalDownloadUrl = mMyKnoxManagerDownloadUrl + "/myknox";
			Log.d(TAG, "@getAgentDownloadUrl - Download URL = " + mFinalDownloadUrl);

			// The outcome arrives through the DownloadHeader callback, which either reinstalls or
			// stops the service.
			downloadMgr.head(mFinalDownloadUrl, filepath);
		} catch (Exception e) {
			Log.d(TAG, "@doJsAgentUpdate - Exception caught in doJsAgentUpdate; Printing stacktrace :");
			e.printStackTrace();
			shutDown();
		}
	}

	private void reInstallJsagent() {
		Log.d(TAG, "Install JS agent ");
		// The receiver is registered before the install starts so the INSTALL_APP_RESPONSE
		// broadcast is not missed.
		registerInstallReceiver();
		AgentInstaller agentInstaller = new AgentInstaller(mAppContext);
		agentInstaller.startMdmAgentInstall(mFinalDownloadUrl, "jsagent.apk");
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "UMCJsAgentInstallCheckService onDestroy");
		super.onDestroy();
		mMyKnoxManagerDownloadUrl = null;
		if (mHandlerThread != null) {
			mHandlerThread.quit();
		}
	}

	private void registerInstallReceiver() {
		mLocalBroadcastReceiver = new CoreLocalReceiver();
		IntentFilter localReceiverIntent = new IntentFilter();
		localReceiverIntent.addAction(AgentInstaller.INSTALL_APP_RESPONSE);
		LocalBroadcastManager.getInstance(mAppContext).registerReceiver(mLocalBroadcastReceiver,
				localReceiverIntent);
	}

	private void unregisterInstallReceiver() {
		LocalBroadcastManager.getInstance(mAppContext).unregisterReceiver(mLocalBroadcastReceiver);
	}

	public void shutDown() {
		stopSelf();
	}

	class GslbLookupObserver implements NetworkOperationObserver {

		@Override
		public void onNetworkOperationSuccess(NetworkOperation operation) {

			Log.d(TAG, "GslbLookupObserver:onNetworkOperationSuccess " + operation);
			// Removed at once so that later lookups through the shared GSLBManager instance do not
			// call back into this service.
			GSLBManager.getInstance().removeObserver(this);

			switch (operation) {
			case GSLB_UMC_LOOKUP:
				mMyKnoxManagerDownloadUrl = GSLBManager.getStoredUrl(mAppContext, "umc-cdn");
				// An empty or missing stored URL means there is nothing to check, so the service
				// stops without any network request.
				if (!TextUtils.isEmpty(mMyKnoxManagerDownloadUrl)) {
					doJsAgentUpdate();
				} else {
					shutDown();
				}
				break;

			default:
				Log.d(TAG, "onNetworkOperationSuccess: GSLB UMC lookup not received ");
				shutDown();
				break;
			}

		}

		@Override
		public void onNetworkOperationFailure(NetworkOperation operation,
				NetworkOperation.ReturnCode result, int resultCode) {

			GSLBManager.getInstance().removeObserver(this);
			switch (operation) {
			case GSLB_UMC_LOOKUP:
				Log.d(TAG, "onNetworkOperationFailure: GSLB UMC lookup received ");
				break;
			default:
				Log.d(TAG, "onNetworkOperationFailure: GSLB UMC lookup not received ");
				break;
			}
			// Every failure, whichever operation it reports, stops the service.
			shutDown();
		}

		@Override
		public Enum<?> onPropertyChange(Enum<?> property) {
			return null;
		}
	};

	private class DownloadHeader implements ContentTransferManagerCallback {

		@Override
		public void onStart(long id) {
		}

		@Override
		public void onProgress(long id, int progress, long fileSize) {
		}

		@Override
		public void onSuccess(ContentTransferManagerResponseInfo responseInfo) {
			Log.d(TAG, "DownloadHeader: success ");
			boolean isUpdateAvailable = false;
			if (responseInfo != null && responseInfo.getResponseBundle() != null) {
				responseInfo.print();
				// The Amazon-style header is tried first, and the Azure-style header is tried only
				// when the first is absent.
				String latestVersion = responseInfo.response.getString("x-amz-meta-apk-version");
				if (latestVersion == null) {
					Log.d(TAG, "Try Azure");
					latestVersion = responseInfo.response.getString("x-ms-meta-apkversion");
				}
				Log.d(TAG, "@isAgentUpdateAvailable - onSuccess - latestVersion: " + latestVersion);
				mUmcAgentPackageName = AgentManager
						.getInstance(ExpressApp.getInstance().getApplicationContext())
						.getMyKnoxAgentPackageName();
				String currentVersion = getPackageVersion(ExpressApp
						.getInstance().getApplicationContext(), mUmcAgentPackageName);
				Log.d(TAG, "@isAgentUpdateAvailable - onSuccess - currentVersion: "
						+ currentVersion);
				// Update only when a version header was present and ExpressApp judges it newer
				// than the installed one; a null response, a missing bundle or an empty header
				// leaves this false and the service stops.
				isUpdateAvailable = !TextUtils.isEmpty(latestVersion)
						&& ExpressApp.isUpdateAvailable(latestVersion, currentVersion);

			}
			if (isUpdateAvailable) {
				Log.d(TAG, "Start reinstallJsagent");
				reInstallJsagent();
			} else {
				shutDown();
			}

		}

		@Override
		public void onFailure(ContentTransferManagerResponseInfo responseInfo) {
			Log.d(TAG, "@isAgentUpdateAvailable - onFailure" + responseInfo);
			if (responseInfo != null) {
				responseInfo.print();
				// Statuses 304, 401, 403 and 404 are logged as "no update" and any other status as
				// a network issue; both paths end in shutDown.
				if ((responseInfo.status == 304)
						|| (responseInfo.status == 403)
						|| (responseInfo.status == 404)
						|| (responseInfo.status == 401)) {
					Log.d(TAG, "@isAgentUpdateAvailable - onFailure - No update avaiable for agent");
				} else {
					Log.d(TAG, "@isAgentUpdateAvailable - onFailure - Network issue"
							+ responseInfo.status);
				}
			}
			shutDown();

		}
	}

	private class CoreLocalReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A null intent returns without unregistering or stopping, so the service keeps
			// waiting for a later broadcast.
			if (intent == null) {
				Log.d(TAG, "Install intent is null");
				return;
			} else {
				Log.d(TAG, "CoreLocalReceiver:" + intent.toString());
				/* Check for the intent type */
				if (intent.getAction().equals(AgentInstaller.INSTALL_APP_RESPONSE)) {
					boolean status = intent.getBooleanExtra(AgentInstaller.INSTALL_APP_STATUS,
							false);
					// Success and failure are only logged; either way the receiver is unregistered
					// and the service stops.
					if (status) {
						Log.d(TAG, "Install success!");
					} else {
						Log.d(TAG, "Install failure!");
					}
				}
				// unregister receiver
				unregisterInstallReceiver();
				shutDown();
			}
		}
	}
}
