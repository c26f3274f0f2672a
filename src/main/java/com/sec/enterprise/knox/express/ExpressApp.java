/*
 * Runs a chain of device eligibility checks and, if they all pass, makes sure the package named by
 * UMC_PACKAGE_NAME is at least as new as the version on the server. Each check and callback
 * reports through notifyUpdateStatus, which stores a code in mErrorMsgId and calls every
 * registered UmcUpdateListener. The network part runs on a background thread and proceeds in
 * order. First it fetches pinning certificates. Next it either checks the device against
 * DeviceWhitelistChecker or goes straight to doUmcUpdate, after a GSLB lookup if no url is stored.
 * It then sends a HEAD request to compare version headers, and finally installs the package
 * through AgentInstaller, whose answer reaches CoreLocalReceiver. The class also launches
 * enrollment, imports launch parameters from a file in Downloads, and shuts the process down.
 * Static helpers read mContext, so they depend on onCreate having run first.
 */
package com.sec.enterprise.knox.express;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.PowerManager;
import android.os.StatFs;
import android.support.v4.content.LocalBroadcastManager;

import com.samsung.android.knox.myknoxexpress.reflectionlibrary.ReflectionContainer;
import com.samsung.android.knox.myknoxexpress.wrapperlibrary.PackageInstallerWrapper;
import com.samsung.android.knox.myknoxexpress.wrapperlibrary.PersonaManagerWrapper;
import com.samsung.android.knox.myknoxexpress.wrapperlibrary.SystemPropertiesWrapper;
import com.samsung.android.knox.myknoxexpress.wrapperlibrary.UserHandleWrapper;
import com.sec.enterprise.knox.cloudmdm.smdms.install.agent.AgentInstaller;
import com.sec.enterprise.knox.cloudmdm.smdms.myknox.MyKnoxManager;
import com.sec.enterprise.knox.cloudmdm.smdms.myknox.MyKnoxPowerSaverReceiver;
import com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.UMCAdmin;
import com.sec.enterprise.knox.cloudmdm.smdms.security.Pinning;
import com.sec.enterprise.knox.cloudmdm.smdms.server.AsyncNetworkClient;
import com.sec.enterprise.knox.cloudmdm.smdms.server.ContentTransferManager;
import com.sec.enterprise.knox.cloudmdm.smdms.server.ContentTransferManagerCallback;
import com.sec.enterprise.knox.cloudmdm.smdms.server.ContentTransferManagerResponseInfo;
import com.sec.enterprise.knox.cloudmdm.smdms.server.GSLBManager;
import com.sec.enterprise.knox.cloudmdm.smdms.server.NetworkOperation;
import com.sec.enterprise.knox.cloudmdm.smdms.server.NetworkOperationObserver;
import com.sec.enterprise.knox.cloudmdm.smdms.server.ServerUtils;
import com.sec.enterprise.knox.cloudmdm.smdms.utilities.ConsoleLogger;
import com.sec.enterprise.knox.cloudmdm.smdms.utilities.Log;
import com.sec.enterprise.knox.cloudmdm.smdms.utilities.Utils;
import com.sec.enterprise.knox.container.KnoxConfigurationType;
import com.sec.enterprise.knox.container.KnoxContainerManager;
import com.sec.enterprise.knox.express.migration.MigrationEngine;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * onCreate stores the application instance in sInstance and its context in mContext; the static
 * helpers below read mContext and work only after that.
 */
public class ExpressApp extends Application {
	/**
	 * These two are the only program names that startUMC keeps from storage and that
	 * startEnrollmentNoUMC accepts; any other value is replaced or rejected.
	 */
	public static final String PROGRAM_MY_KNOX          = "MY_KNOX";
	public static final String PROGRAM_MMD              = "MMD";

	//external server keywords
	public static final String APK_VERSION_AMZ_HEADER = "x-amz-meta-apk-version" ;
	/**
	 * doUmcUpdate reads this header name from the HEAD response when the header above is absent;
	 * both names are added as response tags before the request is sent.
	 */
	public static final String APK_VERSION_MS_HEADER = "x-ms-meta-apkversion" ;

	// ===========================================================
	// Constant
	// ===========================================================
	private static final String NAME_TAG = "MyKnox:ExpressApp";

	/**
	 * Error messages.
	 */
	public static final int ERROR_NONE                                = 0;
	/**
	 * Codes stored in mErrorMsgId and passed to listeners; the negative ones are reported by the
	 * checks and callbacks below when a step fails.
	 */
	public static final int ERROR_NONE_UPDATED                        = 1;
	public static final int ERROR_NONE_NO_UPDATE                      = 2;
	public static final int ERROR_UPDATE_PROGRESS                     = 3;
	public static final int ERROR_GSLB                                = -1;
	public static final int ERROR_DOWNLOAD                            = -2;
	public static final int ERROR_INSTALL                             = -3;
	public static final int ERROR_DEVICE_NOT_SUPPORTED                = -4;
	public static final int ERROR_NO_NETWORK                          = -5;
	public static final int ERROR_ALREADY_EXIST                       = -6;
	public static final int ERROR_DEVICE_ROOTED                       = -7;
	public static final int ERROR_KNOX_EMM_EXISTS                     = -8;
	public static final int ERROR_DEVICE_CHECK_FAIL                   = -9;
	public static final int ERROR_IN_PROFILE_USER                     = -10;
	public static final int ERROR_IN_GUEST_USER                       = -11;
	public static final int ERROR_NO_MEMORY                           = -12;
	public static final int ERROR_NETWORK_PINNING                     = -13;
	public static final int ERROR_NO_UMC_VERSION                      = -14;
	public static final int ERROR_MAX_CONTAINER                       = -15;
	public static final int ERROR_FAIL_TO_GET_PINNING_CERT            = -16;

	// Minimum free internal memory in MB
	private static final int MIN_INTERNAL_MEMORY = 672;

	/**
	 * isDeviceSupported reads the installed versionName of this package; if the package is
	 * missing, the device is treated as unsupported.
	 */
	public static String UMC_PACKAGE_NAME = "com.sec.enterprise.knox.cloudmdm.smdms";
	public static String MY_KNOX_MANAGER_PACKAGE_NAME_CENTRIFY = "com.samsung.knoxpb.mdm";
	public static String MY_KNOX_MANAGER_PACKAGE_NAME_GLOBAL   = "com.sec.enterprise.knox.cloudmdm.smdms.agent.global.myknox";
	public static String MY_KNOX_MANAGER_PACKAGE_NAME_CHINA    = "com.sec.enterprise.knox.cloudmdm.smdms.agent.myknox";
	public static String KNOX_EMM_PACKAGE_NAME = "com.samsung.knoxemm.mdm";
	/**
	 * This name is used both by the installer download and as the HEAD target path under the app's
	 * files directory.
	 */
	public static String UMC_APK_NAME = "umc.apk";

	public static boolean isSendIntentEnterKnoxMode = false;

	/**
	 * This is the only message mHandler acts on, and handling it posts the same message again.
	 */
	public static final int MSG_REMOVE_PACKAGE = 1;

	private static final String SYSTEM_PACKAGE_NAME = "android";
	/**
	 * Computed once when the class loads, from the public Downloads directory on external storage.
	 */
	private static final String DOWNLOAD_DIR = Environment.getExternalStoragePublicDirectory (Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
	/**
	 * getLauncherData reads this file from DOWNLOAD_DIR and deletes it after a successful read.
	 */
	private static final String QUICKSTART_PARAMS_FILE = "MyKNOXLaunchParams.txt";
	// What readParams found in the launch-parameters file, which is deleted once read
	public static String mLauncherData = null;

	/**
	 * Host names accepted by isUrlDomainAllowed, matched exactly or as a parent of a subdomain.
	 */
	private static final String[] ALLOWED_URL_DOMAINS = {"chinacloudapi.cn", "secb2b.com", "secb2b.com.cn", "samsungknox.com", "samsungknox.cn"};


	// ===========================================================
	// Fields
	// ===========================================================
	private static Context mContext = null;
	/**
	 * Set in onCreate and reset to null by clearApplicationState, so both getters return null
	 * outside that window.
	 */
	private static ExpressApp sInstance = null;

	public static ExpressApp getExpressAppInstance() {
		return sInstance;
	}

	public static ExpressApp getInstance() {
		return sInstance;
	}
	/**
	 * Replaced with a new receiver on each registerInstallReceiver call; unregisterInstallReceiver
	 * removes whichever instance is held here.
	 */
	private static CoreLocalReceiver gLocalBroadcastReceiver;
	private GslbLookupObserver mGslbObserver = null;
	private DeviceLookupObserver mDeviceLookupObserver = null;
	private ContentTransferManager mDownloadMgr = null;
	/**
	 * Cached download url: getUmcDownloadUrl returns it as soon as it is non-null, and the lookup
	 * observers overwrite it with the formed url.
	 */
	private String mUmcDownloadUrl = null;
	/**
	 * A copy-on-write list lets notifyUpdateStatus iterate on callback threads while listeners
	 * register or unregister on other threads.
	 */
	protected List<UmcUpdateListener> mListeners = new CopyOnWriteArrayList<UmcUpdateListener>();
	private boolean mIsUmcAppAvailable = true;
	/**
	 * Set by isDeviceSupported only when the package is found; a NameNotFoundException leaves the
	 * previous value in place.
	 */
	private String mUmcVersionOnDevice = null;
	/**
	 * Holds the last code sent to listeners; the HEAD callback also sets it before notifying.
	 */
	private int mErrorMsgId = ERROR_NONE;
	private String mCurrentProgram = "";

	/**
	 * Created and registered only on Android M and above; shutdown unregisters it under the same
	 * version check.
	 */
	private MyKnoxPowerSaverReceiver mPowerReceiver = null;

	// ===========================================================
	// Methods for/from SuperClass/Interfaces
	// ===========================================================
	@Override
	public void onCreate() {
		// Adding the console logger first lets every later Log call in this method reach the
		// console.
		super.onCreate();
		// Add UMC logger for the console output
		Log.addLogger(new ConsoleLogger("UMC-Console-Logger"));

		Log.d(NAME_TAG, "=========== onCreate ===========");
		// mContext and sInstance must be set before the migration and admin calls below, which
		// take them as arguments.
		mContext = getApplicationContext();
		sInstance = this;

      /* init modules */
		Log.d(NAME_TAG, "Initializing modules .....");
		gMyKnoxManager = null;

		/* The application has started new.
		 * Read the application state from persistent memory, if the app was not restarted during a migration take certain actions.
		 */
		int nInitialState = MigrationEngine.readStateNumberFromPersistent(sInstance, 0);
		// A persisted migration state of 0 (also the default when nothing is stored) means the app
		// was not restarted during a migration, so the admin is deactivated silently.
		if (nInitialState == 0) {
			UMCAdmin.deactivateAdminSliently(sInstance);
		}
		// The power-save broadcast action used by registerPowerSaverReceiver exists from M, so
		// older releases skip both creation and registration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			mPowerReceiver = new MyKnoxPowerSaverReceiver();
			registerPowerSaverReceiver();
		}
		Log.d(NAME_TAG, "=========== onCreate DONE ===========");
	}

	/**
	 * A Handler built with no looper argument binds to the thread that initializes this field, the
	 * thread creating the Application, so deletePackage blocks that thread while it waits.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Log.d(NAME_TAG, "Msg Id : " + msg.what);
			switch (msg.what) {
			case MSG_REMOVE_PACKAGE:
				// Removes the partner package, then checks whether it is still installed. Only
				// when it is gone does the handler deactivate the admin and remove this app's own
				// package.
				ExpressApp.deletePackage(mContext, ExpressApp.MY_KNOX_MANAGER_PACKAGE_NAME_CENTRIFY);
				if(!isAppInstalled(ExpressApp.MY_KNOX_MANAGER_PACKAGE_NAME_CENTRIFY)){                
					Log.d(NAME_TAG, "Partner not found :( - deactivating admin and self uninstall");                
					// deactivate admin and uninstall self, so we don't remain on the device w/o an enterprise role
					UMCAdmin.deactivateAdminSliently(mContext);
					ExpressApp.deletePackage(mContext, mContext.getPackageName());
				}else{
					Log.d(NAME_TAG, "Partner found :)");
				}
				// Re-posts itself every 500 ms, so once started the removal check repeats for as
				// long as this handler exists.
				mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_REMOVE_PACKAGE),500);
				break;
			}
		}
	};

	// ===========================================================
	// Methods
	// ===========================================================
	public interface UmcUpdateListener {
		/**
		 * updateAvailable is true for outcomes where the check finished without a failure,
		 * including no update needed, and after a successful install. errorID carries the code.
		 */
		void onStatus(boolean updateAvailable, int errorID);
	}

	public void registerUmcUpdateListener(UmcUpdateListener listener) {
		// The contains check keeps a listener from being added twice, which would make it receive
		// each status twice.
		if(!mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	public void unregisterUmcUpdateListener(UmcUpdateListener listener) {
		if(mListeners.contains(listener)) {
			mListeners.remove(listener);
		}
	}

	/**
	 * Returns the last code reported, or ERROR_NONE after clearError.
	 */
	public int getError(){
		return mErrorMsgId;
	}

	public void clearError(){
		mErrorMsgId = ERROR_NONE;
	}

	/**
	 * Runs the checks in a fixed order and stops at the first failure, reporting it once with
	 * updateAvailable false. Only when all pass does it start the background network sequence,
	 * which reports its own result later.
	 */
	public void checkUmcUpdate(){

		// if device not supported - skip doing any other checks
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {           
		} else {
			// Any SDK above N_MR1 is reported as unsupported before any other check runs.
			Log.d(NAME_TAG, "ERR Android Version over N OS");
			notifyUpdateStatus(false, ERROR_DEVICE_NOT_SUPPORTED); // treat device not meeting the basic built in requirements as not supporting UMC
			return;
		}

		// Any user other than the owner fails here with ERROR_IN_GUEST_USER.
		int error = checkAppRunningInCorrectUserSpace();
		if (error != ERROR_NONE){
			Log.d(NAME_TAG, "ERR INCORRECT USR SPC");
			notifyUpdateStatus(false, error);
			return;
		}

		if (!isInternalMemoryAvailable()){
			Log.d(NAME_TAG, "ERR NO MEM");
			notifyUpdateStatus(false, ERROR_NO_MEMORY);
			return;
		}

		if (!Utils.isDataConnectionAvailable()) {
			Log.d(NAME_TAG, "ERR NO NETWORK");
			notifyUpdateStatus(false, ERROR_NO_NETWORK);
			return;
		}

        Log.d(NAME_TAG, "signature compatible check");
        // The signature, persona manager and Knox configuration checks all map their failure to
        // ERROR_DEVICE_NOT_SUPPORTED, so listeners cannot tell them apart by code.
        if (!isSignatureCompatible()) {
            Log.d(NAME_TAG, "ERR SIGNATURE INCOMP");
            notifyUpdateStatus(false, ERROR_DEVICE_NOT_SUPPORTED);
            return;
        }

        Log.d(NAME_TAG, "personamanger check");
        if (!isPersonaManagerAvailable()) {
            Log.d(NAME_TAG, "ERR PERSONA MGR NOT AVIL.");
            notifyUpdateStatus(false, ERROR_DEVICE_NOT_SUPPORTED);
            return;
        }
	  
        Log.d(NAME_TAG, "knox support check");
		if (!isKnoxSupported()) {
			Log.d(NAME_TAG, "ERR Knox NOT supported.");
			notifyUpdateStatus(false, ERROR_DEVICE_NOT_SUPPORTED);
			return;
		}

		Log.d(NAME_TAG, "secure folder preloaded check");
		// The short-circuit means isSecureFolderPreloaded is never called below M.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && isSecureFolderPreloaded()) {
			Log.d(NAME_TAG, "ERR secure folder preloaded.");
			notifyUpdateStatus(false, ERROR_DEVICE_NOT_SUPPORTED);
			return;
		}

		// isDeviceRooted returns true when its reflection call throws, so such a device stops here
		// with ERROR_DEVICE_ROOTED.
		if (isDeviceRooted()) {
			Log.d(NAME_TAG, "ERR DEV ROOOTED");
			notifyUpdateStatus(false, ERROR_DEVICE_ROOTED);
			return;
		}

		// Capacity is checked before existence, so a device with the maximum containers reports
		// ERROR_MAX_CONTAINER even if one of them is the container queried next.
		if (!isMyKNOXContainerCreationAvailable()){
			Log.d(NAME_TAG, "ERROR_MAX_CONTAINER");
			notifyUpdateStatus(false,ERROR_MAX_CONTAINER);
			return;
		}
		if (isMyKnoxContainerCreated()) {
			Log.d(NAME_TAG, "ERR ALREADY EXISTS");
			notifyUpdateStatus(false, ERROR_ALREADY_EXIST);
			return;
		}

		// Besides its result, this call fills mUmcVersionOnDevice, which doUmcUpdate compares
		// later.
		if (!isDeviceSupported()) {
			Log.d(NAME_TAG, "ERR UMC UNAVAIL");
			notifyUpdateStatus(false, ERROR_DEVICE_NOT_SUPPORTED);
			return;
		}

		// The user agent string is built once per process, the first time it is still empty; a
		// failure is logged and the check continues.
		try{
			//new instance of userAgent to be build
			if (ServerUtils.userAgent.equals("")) {
				ServerUtils.userAgent = Utils.getUserAgentString(this);
				Log.d(NAME_TAG, "USER_AGENT " + ServerUtils.userAgent);
			}
		}catch(Exception ne){
			Log.d(NAME_TAG, "Exception " + ne.getMessage());
		}
		// Certificate query and network start run off the calling thread; the HandlerThread is
		// started before its looper is handed to the Handler.
		HandlerThread ht = new HandlerThread("Initial pinning query and head thread");
		ht.start();
		Handler h = new Handler(ht.getLooper());
		h.post(new Runnable() {
			@Override
			public void run() {
				Pinning pinning = Pinning.getInstance(getInstance().getApplicationContext());
				// Without pinning certificates no request is made, and listeners get
				// ERROR_FAIL_TO_GET_PINNING_CERT.
				if (!pinning.queryAndSaveCertificates()) {
					Log.d(NAME_TAG, "ERROR_FAIL_TO_GET_PINNING_CERT");
					notifyUpdateStatus(false, ERROR_FAIL_TO_GET_PINNING_CERT);
					return;
				}

				// get head of the latest package version from gslb url
				if (Utils.isChina(mContext)) {
					// When Utils.isChina is true, the whitelist check runs first, and its observer
					// calls doUmcUpdate only if the device is supported.
					startDeviceWhitelistCheck();
				} else {
					doUmcUpdate();
				}
			}
		});

	}

	/**
	 * Stores the code before looping, so a listener calling getError inside onStatus sees the same
	 * value; this runs on whichever thread reported the result.
	 */
	private void notifyUpdateStatus(boolean updateStatus, int resultId){
		mErrorMsgId = resultId;
		for(UmcUpdateListener listener : mListeners){
			listener.onStatus(updateStatus,mErrorMsgId);
		}
		Log.d(NAME_TAG, "notifyUpdateStatus:" + updateStatus + ": " + resultId);
	}

	/**
	 * Register the data receiver.
	 */
	private void registerInstallReceiver() {
		// A new receiver is created on each call and only listens for
		// AgentInstaller.INSTALL_APP_RESPONSE through the app-local broadcast manager.
		gLocalBroadcastReceiver = new CoreLocalReceiver();
		final IntentFilter localReceiverIntent = new IntentFilter();
		localReceiverIntent.addAction(AgentInstaller.INSTALL_APP_RESPONSE);
		LocalBroadcastManager.getInstance(mContext).registerReceiver(gLocalBroadcastReceiver, localReceiverIntent);
	}

	/**
	 * Unregister the data receiver.
	 */
	private void unregisterInstallReceiver() {
		LocalBroadcastManager.getInstance(mContext).unregisterReceiver(gLocalBroadcastReceiver);
	}

	private void startUmcUpdate(){

		// The receiver is registered before the install starts, so the install response cannot
		// arrive before anything listens for it.
		registerInstallReceiver();
		final AgentInstaller mdmAgentInstaller = new AgentInstaller(mContext);
		mdmAgentInstaller.startMdmAgentInstall(mUmcDownloadUrl, UMC_APK_NAME);
		Log.d(NAME_TAG, "started Umc update ");
	}

	/**
	 * Refreshes the installed version, then picks one of three outcomes. A missing version reports
	 * ERROR_NO_UMC_VERSION. A version needing no update reports ERROR_NONE. Otherwise a HEAD
	 * request to the download url decides whether to install.
	 */
	public void doUmcUpdate(){
		Log.d(NAME_TAG, "doUmcUpdate() ");
		// The return value is ignored; the call is made only to refresh mUmcVersionOnDevice.
		isDeviceSupported();
		if(mUmcVersionOnDevice == null){
			Log.d(NAME_TAG, "UMC Version is null");
			notifyUpdateStatus(true, ERROR_NO_UMC_VERSION);
		} else {
			// For example, version 1.7 needs no update and ends here with ERROR_NONE, while 1.5
			// continues to the download url.
			if(!isUmcUpdateRequired(mUmcVersionOnDevice)){
				Log.d(NAME_TAG, "No UMC update required");
				notifyUpdateStatus(true, ERROR_NONE);
			}else{
				// When no url is stored, getUmcDownloadUrl starts a GSLB lookup, and
				// GslbLookupObserver calls doUmcUpdate again once the url has been formed.
				mUmcDownloadUrl = getUmcDownloadUrl();
				Log.d(NAME_TAG , "download url: " + mUmcDownloadUrl);
				if(mUmcDownloadUrl != null) {
					// download head of the apk
					long jobId = System.currentTimeMillis();
					// The current time in milliseconds serves as the job id for this transfer.
					mDownloadMgr = new ContentTransferManager(mContext, jobId,new DownloadHeader() {
						@Override
						public void onStart(long jobId) {
						}

						@Override
						public void onSuccess(ContentTransferManagerResponseInfo responseInfo) {
							boolean bIsUpdateAvailable = false;
							Log.d(NAME_TAG, "DownloadHeader: success ");
							if(responseInfo != null && responseInfo.getResponseBundle() != null){

								responseInfo.print();
								// The version comes from the first header, or from the second when
								// the first is absent. A response with neither, or with an empty
								// value, ends with no install and the current mErrorMsgId.
								String latestVersion = responseInfo.response.getString(ExpressApp.APK_VERSION_AMZ_HEADER);
								if(latestVersion == null) {
									Log.d(NAME_TAG , "Try Azure");
									latestVersion = responseInfo.response.getString(ExpressApp.APK_VERSION_MS_HEADER);
								}
								Log.d(NAME_TAG , "latestVersion on the server: " + latestVersion);

								if( (latestVersion != null) && (!latestVersion.isEmpty())){
									bIsUpdateAvailable = isUpdateAvailable(latestVersion, mUmcVersionOnDevice);
									if(!bIsUpdateAvailable){
										// A server version that is not newer is reported as
										// ERROR_NONE_NO_UPDATE rather than ERROR_NONE.
										mErrorMsgId = ERROR_NONE_NO_UPDATE;
									}
								}
							}
							if(bIsUpdateAvailable){
								startUmcUpdate();
							}else{
								notifyUpdateStatus(true, mErrorMsgId);
							}
						}

						@Override
						public void onProgress(long jobId, int requestType, long writeFileSize) {

						}

						@Override
						public void onFailure(ContentTransferManagerResponseInfo responseInfo) {
							Log.e(NAME_TAG, "onFailure: ");
							// A pinning failure gets its own code; every other transfer failure is
							// ERROR_DOWNLOAD.
							if(responseInfo.status == AsyncNetworkClient.PINNING_ERROR_CODE) {
								notifyUpdateStatus(false, ERROR_NETWORK_PINNING);
							} else {
								notifyUpdateStatus(false, ERROR_DOWNLOAD);
							}
						}
					});
					// Both header names read in onSuccess are registered as tags before the HEAD
					// request is sent.
					mDownloadMgr.addTagsToResponseInfo(APK_VERSION_AMZ_HEADER);
					mDownloadMgr.addTagsToResponseInfo(APK_VERSION_MS_HEADER);

					// The HEAD request is given the same path in the files directory that the apk
					// name maps to.
					String filepath = mContext.getFilesDir().getPath() + "/" + UMC_APK_NAME;
					mDownloadMgr.head(mUmcDownloadUrl, filepath);
				}
			}
		}
	}

	/**
	 * Compares dot-separated numeric parts from the left and returns at the first part that
	 * differs. When the shared prefix is equal, the update counts as available only if the latest
	 * version has more parts. For example, "2.1" against "2.0.5" returns true at the second part;
	 * "1.2" against "1.2" returns false; "1.2.1" against "1.2" returns true. A part that is not a
	 * number makes Integer.parseInt throw NumberFormatException, which is not caught here.
	 */
	public static boolean isUpdateAvailable(String latestVersion, String currentVersion){
		boolean bIsUpdateAvailable = true;
		String[] latestTokens = latestVersion.trim().split("\\.");
		String[] currentTokens = currentVersion.trim().split("\\.");

		// Only the parts both versions have are compared numerically.
		int len = ((latestTokens.length < currentTokens.length) ? latestTokens.length : currentTokens.length);        

		for (int i = 0; i < len; i++) {
			int latestDigit = Integer.parseInt(latestTokens[i]);
			int currentDigit = Integer.parseInt(currentTokens[i]);

			if(latestDigit > currentDigit){
				return true;
			}else if(latestDigit < currentDigit){
				return false;
			}
		}

		// Equal prefixes with the same or fewer parts mean no update, so "1.2" against "1.2.0"
		// returns false.
		if(latestTokens.length <= currentTokens.length) {
			bIsUpdateAvailable = false;
		}
		return bIsUpdateAvailable;
	}

	/**
	 * Decides from the installed version alone whether the server needs to be asked at all. With a
	 * single part, a major of 1 or less requires an update. Otherwise the major must be at most 1
	 * and the minor below 6. For example, "1.5" and "0.9" return true, while "1.6" and "2.0"
	 * return false.
	 */
	private static boolean isUmcUpdateRequired(String umcVersion){
		boolean bIsUmcUpdateAvailable = false;
		String[] umcVers = umcVersion.trim().split("\\.");

		if(umcVers.length < 2){
			if(Integer.parseInt(umcVers[0]) <= 1){
				bIsUmcUpdateAvailable = true;
			}
		}else {
			if ( (Integer.parseInt(umcVers[0]) <= 1 && Integer.parseInt(umcVers[1]) < 6)){
				bIsUmcUpdateAvailable = true;
			}
		}
		return bIsUmcUpdateAvailable;
	}

	private String getUmcDownloadUrl(){

		// A url cached by an earlier call or by a lookup observer is reused without touching
		// storage.
		if(mUmcDownloadUrl != null) {
			return mUmcDownloadUrl;
		}

		// use the stored url, or start a GSLB lookup if there is none
		mUmcDownloadUrl = GSLBManager.getStoredUrl(mContext, "umc-cdn");
		// With no stored value, the observer is added before the lookup starts, so a fast reply is
		// not missed. The value returned is then the stored null or empty string rather than a
		// formed url.
		if((mUmcDownloadUrl == null) || (mUmcDownloadUrl.isEmpty())) {
			// GSLB udpate check flow
			mGslbObserver = new GslbLookupObserver();
			GSLBManager gslbMger = GSLBManager.getInstance();
			gslbMger.addObserver(mGslbObserver);
			gslbMger.GslbLookup(mContext, "umc-cdn");
			Log.d(NAME_TAG, "GslbLookup for umc started ");

		} else {
			// generate the download url from the stored url
			mUmcDownloadUrl = formUmcDownloadUrl(mUmcDownloadUrl);

		}

		// When a url was stored, the value returned is the formed one, i.e. the stored server with
		// "/latest" and the build-type suffix appended.
		return mUmcDownloadUrl;
	}

	/**
	 * Like getUmcDownloadUrl, but a stored url is passed raw to the whitelist lookup instead of
	 * being formed. With none stored it falls back to a GSLB lookup whose observer comes back
	 * here.
	 */
	private void startDeviceWhitelistCheck() {
		Log.d(NAME_TAG, "startDeviceWhitelistCheck");
		mUmcDownloadUrl = GSLBManager.getStoredUrl(mContext, "umc-cdn");
		if((mUmcDownloadUrl == null) || (mUmcDownloadUrl.isEmpty())) {
			// GSLB update check flow
			mGslbObserver = new GslbLookupObserver();
			GSLBManager gslbMger = GSLBManager.getInstance();
			gslbMger.addObserver(mGslbObserver);
			gslbMger.GslbLookup(mContext, "umc-cdn");
			Log.d(NAME_TAG, "GslbLookup for umc started ");
		} else {
			mDeviceLookupObserver = new DeviceLookupObserver();
			DeviceWhitelistChecker.getInstance().addObserver(mDeviceLookupObserver);
			DeviceWhitelistChecker.getInstance().deviceLookup(mContext, mUmcDownloadUrl);
		}
	}

	/**
	 * Appends "/latest" and Utils.getBuildTypePostFix() to the server url; a null server gives
	 * null.
	 */
	private String formUmcDownloadUrl(String server) {
		String url = null;
		if(server != null){
			url = server + "/latest" + Utils.getBuildTypePostFix();
		}
		return url;
	}

	/**
	 * The result reflects only whether the package is installed; the version field is updated as a
	 * side effect on success.
	 */
	private boolean isDeviceSupported(){

		try {
			// Check for the umc version on the device, if not present return device not supported
			PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(UMC_PACKAGE_NAME, 0);
			mUmcVersionOnDevice = pInfo.versionName;
			Log.d(NAME_TAG , "currentVersion on the device: " + mUmcVersionOnDevice);
			mIsUmcAppAvailable = true;
		} catch ( PackageManager.NameNotFoundException e) {
			mIsUmcAppAvailable = false;
			Log.e(NAME_TAG, "Umc apk is not present on the device. Device not supported: ");
		}
		return mIsUmcAppAvailable;
	}

	/**
	 * Uses the data partition's available blocks times the block size, in whole megabytes, against
	 * MIN_INTERNAL_MEMORY. For example, 200000 blocks of 4096 bytes give 819200000 bytes, or 781
	 * MB, which passes. If StatFs throws IllegalArgumentException the size stays 0 and the check
	 * fails.
	 */
	public static boolean isInternalMemoryAvailable() {
		boolean bRet = true;
		long availableMemoryInMB = 0;

		StatFs stat = null;
		try {
			stat = new StatFs(Environment.getDataDirectory().getPath());
			long blockSize = stat.getBlockSize();
			long availableBlocks = stat.getAvailableBlocks();
			availableMemoryInMB = availableBlocks * blockSize / (1024 * 1024);
		}
		catch (IllegalArgumentException e) {
			e.printStackTrace();
		}

		if(availableMemoryInMB < MIN_INTERNAL_MEMORY){
			Log.d(NAME_TAG, "InternalMemoryAvailable : " + availableMemoryInMB);

			bRet = false;
		}
		return bRet;
	}

	public static boolean isMyKnoxContainerCreated() {
		int persona = -1;
		PersonaManagerWrapper personaManager = new PersonaManagerWrapper(mContext);
		persona = PersonaManagerWrapper.isMyKnoxContainerCreated();

		// The wrapper reports -1 when there is no container; any other value counts as created.
		if (persona == -1){
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Uses mContext, so this works only after onCreate has set it; onCreate calls it once
	 * mPowerReceiver exists.
	 */
	public void registerPowerSaverReceiver(){
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
		mContext.registerReceiver(mPowerReceiver, intentFilter);
	}

	/**
	 * Nulls the receiver after unregistering, so a second call would pass null to
	 * unregisterReceiver.
	 */
	public void unRegisterPowerSaverReceiver(){
		mContext.unregisterReceiver(mPowerReceiver);
		mPowerReceiver = null;
	}

	/**
	 * Reports whether another container can still be created, i.e. the inverse of the wrapper's
	 * maxed flag.
	 */
	public static boolean isMyKNOXContainerCreationAvailable(){

		PersonaManagerWrapper personaManager = new PersonaManagerWrapper(mContext);
		boolean isContainersMaxed = PersonaManagerWrapper.areContainersMaxed();

		return (!isContainersMaxed);
	}

	public void startUMC(){

		String program = GSLBManager.getStoredUrl(mContext, "program");
		// A stored program that is neither known name is discarded; an empty stored value is kept
		// and ends up in the url as an empty program.
		if(program != null && program.length() > 0 && !program.equals(ExpressApp.PROGRAM_MY_KNOX) && !program.equals(ExpressApp.PROGRAM_MMD)) {
			program = null;
		}

		// With no usable stored program, the choice falls to region: MY_KNOX when Utils.isChina is
		// true, MMD otherwise.
		if(program == null) {
			if(Utils.isChina(mContext)) {
				program = PROGRAM_MY_KNOX;
			} else {
				program = PROGRAM_MMD;
			}
		}

	    String prefix    = "smdm://umc?program=";
	    String umcAppUrl = prefix + program;

	    String updateUrl = GSLBManager.getStoredUrl(mContext, "umc-cdn");
	    String quickStartUrl = GSLBManager.getStoredUrl(mContext, "segp-api");
	    if(updateUrl != null && !updateUrl.isEmpty()) {
	    	umcAppUrl += "&update_url=" + updateUrl;
	    }
	    if(quickStartUrl != null && !quickStartUrl.isEmpty()) {
	    	umcAppUrl += "&quickstart_url=" + quickStartUrl;
	    }

		Intent intent = new Intent();
		Uri umcAppUri = Uri.parse(umcAppUrl);
		intent.setData(umcAppUri);
		// The flag is required because the activity is started from an application context, not
		// from an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}

	private MyKnoxManager gMyKnoxManager;
	/**
	 * Starts enrollment directly, without launching the installed package. An unknown or null
	 * program returns without doing anything, and the manager is created only once until
	 * removeQuickStartManagerReference clears it.
	 */
	public void startEnrollmentNoUMC(String program, String updateURL, String quickStartURL) {
		Log.d(NAME_TAG, "@startEnrollmentNoUMC");

		boolean legitProgram = false;
		//verify integrity of string
		if(program != null && (program.equals(ExpressApp.PROGRAM_MMD) || program.equals(ExpressApp.PROGRAM_MY_KNOX)) ) {
			legitProgram = true;
		}

		if(!(legitProgram)) {
			Log.d(NAME_TAG, "@startEnrollmentNoUMC - WRONG PROGRAM NAME!");
			return;
		}

		// getCurrentProgram returns this value, which is set only once the program has passed the
		// check above.
		mCurrentProgram = program;
		//
		//check if My KNOX manager instance exist. if does not exist create new
		if(gMyKnoxManager == null) {
			Log.d(NAME_TAG, "@startEnrollmentNoUMC - creating new myknox manager ..");
			// A later call with a different program reuses the existing manager, which keeps the
			// program it was created with.
			gMyKnoxManager = MyKnoxManager.initializeInstance(this, program);
		}

		Utils.logCurrentThreadInfo(NAME_TAG);
		Log.d(NAME_TAG, "@startEnrollmentNoUMC - startMyKnoxEnrollment() ... now starting the enrollment");
		gMyKnoxManager.startMyKnoxEnrollment();

	}

	public String getCurrentProgram(){
		return mCurrentProgram;
	}
	/**
	 * Accepts a url only if its host equals an allowed domain or ends with a dot plus that domain.
	 * For allowed domain D, hosts D and x.D pass, while xD does not. A null url or a url without a
	 * host is rejected.
	 */
	private boolean isUrlDomainAllowed(String url) {
		boolean allowed = false;

		if (url != null) {
			Uri uri = Uri.parse(url);
			String host = uri.getHost();

			if (host != null) {
				for (String domain : ALLOWED_URL_DOMAINS) {
					// match the domain itself or one of its subdomains
					if (host.equals(domain) || host.endsWith("." + domain)) {
						allowed = true;
						break;
					}
				}
			}
		}

		return allowed;
	}

	public void readParams() {
		Log.d(NAME_TAG, "@readParams");

		// All five keys are cleared first, so a key missing from the file does not keep a value
		// from an earlier run.
		GSLBManager.saveUrl("segd-api", "", mContext);
		GSLBManager.saveUrl("umc-cdn", "", mContext);
		GSLBManager.saveUrl("segp-api", "", mContext);
		GSLBManager.saveUrl("myknoxapi", "", mContext);
		GSLBManager.saveUrl("pinning", "", mContext);

		String fileString = mLauncherData = getLauncherData();

		if (fileString != null) {
			// e.g. segd-api=<url>|umc-cdn=<url>
			String tokens[] = fileString.split("\\|");
			// Each pipe-separated token must split on "=" into exactly two parts. A value that
			// itself contains "=", such as a url with a query, gives more parts and is skipped.
			// Unknown keys are ignored as well.
			if (tokens != null) {
				for (String token : tokens) {
					String tokenSubStr[] = token.split("=");
					if (tokenSubStr != null && tokenSubStr.length == 2) {

						if (tokenSubStr[0].equals("segd-api")) {
							// A url outside the allowed domains is stored as an empty string, so
							// the key stays cleared.
							if (!isUrlDomainAllowed(tokenSubStr[1])) {
								tokenSubStr[1] = "";
							}

							GSLBManager.saveUrl(tokenSubStr[0], tokenSubStr[1], mContext);
						} else if (tokenSubStr[0].equals("umc-cdn")) {
							if (!isUrlDomainAllowed(tokenSubStr[1])) {
								tokenSubStr[1] = "";
							}

							GSLBManager.saveUrl(tokenSubStr[0], tokenSubStr[1], mContext);
						} else if (tokenSubStr[0].equals("segp-api")) {
							if (!isUrlDomainAllowed(tokenSubStr[1])) {
								tokenSubStr[1] = "";
							}

							GSLBManager.saveUrl(tokenSubStr[0], tokenSubStr[1], mContext);
						} else if (tokenSubStr[0].equals("myknoxapi")) {
							if (!isUrlDomainAllowed(tokenSubStr[1])) {
								tokenSubStr[1] = "";
							}

							GSLBManager.saveUrl(tokenSubStr[0], tokenSubStr[1], mContext);
						} else if (tokenSubStr[0].equals("pinning")) {
							// The pinning url is checked by Pinning's own rule rather than the
							// domain list.
							if (!Pinning.isPinningUrlAllowed(tokenSubStr[1])) {
								tokenSubStr[1] = "";
							}

							GSLBManager.saveUrl(tokenSubStr[0], tokenSubStr[1], mContext);
						}
					}
				}
			}
		}

		Log.d(NAME_TAG, "@readParams - DONE!");
	}

	/**
	 * Reads the whole launch-parameters file and deletes it, so the parameters are consumed once.
	 * Any failure, including a missing or empty file, removes three stored keys and returns null.
	 */
	public static String getLauncherData() {
		File launchParamsFile = null;
		try {
			launchParamsFile = new File(DOWNLOAD_DIR, QUICKSTART_PARAMS_FILE);
		} catch (Exception e) {
			Log.d(NAME_TAG, "Exception: " + Log.getStackTraceString(e));
		}
		Scanner sc = null;
		String fileString = null;
		try {
			sc = new Scanner(new FileInputStream(launchParamsFile));
			// The end-of-input delimiter makes next() return the entire file content as one
			// string; an empty file throws NoSuchElementException, which leads to the catch.
			fileString = sc.useDelimiter("\\z").next();
			System.out.println(fileString);

			if (launchParamsFile != null) {
				launchParamsFile.delete();
			}
			sc.close();
		} catch (Exception e) {
			// On failure, segp-api, umc-cdn and program are removed from storage, undoing what
			// readParams just saved as empty strings.
			Log.e(NAME_TAG, "file not found " + launchParamsFile.getAbsolutePath());
			GSLBManager.removeStoredUrl("segp-api", mContext);
			GSLBManager.removeStoredUrl("umc-cdn", mContext);
			GSLBManager.removeStoredUrl("program", mContext);
		}
		return fileString;
	}

	/**
	 * Starts a package removal and blocks the calling thread until the listener reports finished,
	 * then returns its result.
	 */
	public static boolean deletePackage(Context context, String packageName) {
		Log.d(NAME_TAG, "deletePackage:" + packageName);
		PackageInstallerWrapper packageWrapper = new PackageInstallerWrapper();
		PackageInstallerWrapper.PackageInstallerListenerImpl obs = packageWrapper.new PackageInstallerListenerImpl();
		PackageInstallerWrapper.remove(context, packageName, obs);
		// Waiting holds the listener's monitor, and the loop rechecks finished after every wakeup.
		// Interrupts are swallowed, so only the flag ends the wait.
		synchronized (obs) {
			while (!obs.finished) {
				try {
					Log.d(NAME_TAG, "deletePackage:" + packageName + " onprogess...");
					obs.wait();
				} catch (InterruptedException e) {

				}
			}
		}
		Log.d(NAME_TAG, "deletePackage:" + packageName + " done result:" + obs.result);
		return obs.result;
	}

	/**
	 * Other components post MSG_REMOVE_PACKAGE through this handler to start the removal loop.
	 */
	public Handler getExpressAppHandler() {
		return mHandler;
	}

	/**
	 * Compare the signature of Express and Android Apps
	 *
	 */
	private boolean isSignatureCompatible() {
		// A missing own package, which throws NameNotFoundException, leaves the result false.
		boolean compatible = false;
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(),
																		 PackageManager.GET_SIGNATURES);
			// The result is true only when this app's signatures match those of the "android"
			// system package.
			compatible = compareSystemSignature(packageInfo.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return compatible;
	}

	/**
	 * Check if the persona manager is available on the device.
	 */
	private boolean isPersonaManagerAvailable() {
       
        boolean personaIsAvailable = false;
        try {
            // Catching Throwable also covers linkage errors when the wrapped platform class is
            // absent, and those count as not available.
            PersonaManagerWrapper personaManagerWrapper = new PersonaManagerWrapper(mContext);
            personaIsAvailable = PersonaManagerWrapper.isPersonaManagerAvailable();
        } catch(Throwable t) {
            t.printStackTrace();
        }                
        return personaIsAvailable;
	}
	
    private boolean isKnoxSupported() {
        boolean result = false;
        try {
            // The check passes only for a non-null, non-empty list of configuration types; an
            // exception counts as not supported.
            List<KnoxConfigurationType> containerTypeList = KnoxContainerManager.getConfigurationTypes();
            if (!(containerTypeList == null || containerTypeList.size() == 0))
            {
                result = true;
            }
        } catch(Throwable t) {
            t.printStackTrace();
        }
        
        return result;
    }
    
    private boolean isDeviceRooted(){
        // Starts from true so that any Throwable from the reflection calls reports the device as
        // rooted.
        boolean isDeviceRooted = true;
        try {
            Object tima = ReflectionContainer.getITimaServiceStub()
                    .asInterface(ReflectionContainer.getServiceManagerReflection().getService("tima"));
            int init = ReflectionContainer.getITimaService().KeyStore3_init(tima);
            Log.d(NAME_TAG, "TIMA Init : " + init);
            // Three of the init result codes declared at the end of this class mean rooted; any
            // other value, including an error code, means not rooted.
            if (init == TZ_COMMON_INIT_ERROR_TAMPER_FUSE_FAIL || init == TZ_COMMON_INIT_MSR_MISMATCH
                    || init == TZ_COMMON_INIT_MSR_MODIFIED) {
                isDeviceRooted = true;
            } else {
                isDeviceRooted = false;
            }
        } catch (Throwable t) {
            t.printStackTrace();
            return isDeviceRooted;
        }
        return isDeviceRooted;
    }

	/**
	 * Get all signatures of Android system APP and compare with the signature of Express.
	 *
	 * @param signatures - Signatures of Express APP.
	 * @return true - if the Android signatures and the given signatures are the same set. Else false.
	 */
	private boolean compareSystemSignature(Signature[] signatures) {
		// Compares the signatures as sets, so order and duplicates do not matter. A missing system
		// package or null on either side gives false.
		boolean compatible = false;

		//  Get All system signatures
		PackageInfo systemPackageInfo = null;
		try {
			systemPackageInfo = getPackageManager().getPackageInfo(SYSTEM_PACKAGE_NAME,
																   PackageManager.GET_SIGNATURES);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (systemPackageInfo != null) {
			if (systemPackageInfo.signatures != null && signatures != null) {
				HashSet<Signature> systemSignatureSet =
						new HashSet<Signature>();
				for (Signature signature : systemPackageInfo.signatures) {
					systemSignatureSet.add(signature);
				}

				HashSet<Signature> expressSignatureSet = new HashSet<Signature>();
				for (Signature signature : signatures) {
					expressSignatureSet.add(signature);
				}

				// check system set equals express set.
				if (systemSignatureSet.equals(expressSignatureSet)) {
					compatible = true;
				}
			}
		}
		return compatible;
	}


	/**
	 * Checks only whether the package manager knows the package; both outcomes are logged at error
	 * level.
	 */
	private static boolean isAppInstalled(String packageName) {
		boolean present = false;
		try {
			mContext.getPackageManager().getPackageInfo(packageName, 0);
			Log.e(NAME_TAG, packageName + " is present on the device");
			present = true;
		} catch ( PackageManager.NameNotFoundException e) {
			Log.e(NAME_TAG, packageName + " is NOT present on the device");
		}
		return present;
	}

	/**
	 * Check if the secure folder is present before begin enrollment
	 * @return true - if secure folder is present, otherwise false.
	 */
	private boolean isSecureFolderPreloaded() {

		// Returns true when the user is already managed, which checkUmcUpdate treats as a
		// preloaded secure folder and so refuses enrollment.
		boolean result = false;

		String device = SystemPropertiesWrapper.getProductName();
		// Products whose name contains one of these three substrings always return false, so they
		// never fail this check.
		if ((device != null) && (device.contains("j3poplte") || device.contains("j3popelte") || device.contains("c9lte"))) {
			result = false;
			Log.i(NAME_TAG, "J3 POP or C9 Pro support My Knox and Secure folder, allow enrollment.");
		}
		else
			try {
				PersonaManagerWrapper personaManagerWrapper = new PersonaManagerWrapper(mContext);
				// An exception or a missing class during this call leaves the result false, which
				// allows enrollment.
				result = personaManagerWrapper.isUserManaged();
			} catch (Exception e) {
				e.printStackTrace();
			} catch (NoClassDefFoundError e) {
				Log.e(NAME_TAG, "There is no method, thus allow enrollment");
			}
		return result;
	}

	/**
	 * Check if code is executing in the correct user space.
	 * Guest or Profile user are currently not supported.
	 */
	private static int checkAppRunningInCorrectUserSpace() {
		// Returns ERROR_NONE only for the owner user; every other user, profile users included,
		// gets ERROR_IN_GUEST_USER.
		Log.d(NAME_TAG, "@checkAppRunningInCorrectUserSpace");
		int errorID = ERROR_NONE;
		int user = UserHandleWrapper.myUserId();
		if (user != UserHandleWrapper.USER_OWNER) {
			errorID = ERROR_IN_GUEST_USER;
		}
		return errorID;
	}

	/**
	 * Clearing the reference makes the next startEnrollmentNoUMC call create a fresh manager.
	 */
	public void removeQuickStartManagerReference() {
		gMyKnoxManager = null;
	}

	/**
	 * After this, mListeners is null, so register, unregister and notifyUpdateStatus would throw;
	 * shutdown calls it right before the process exits.
	 */
	public void clearApplicationState() {
		mHandler = null;
		gLocalBroadcastReceiver = null;
		mListeners = null;
		gMyKnoxManager = null;
		sInstance = null;
	}

	/**
	 * Order matters here. The receiver is unregistered while mContext is still set, priority and
	 * screen state are restored next, and fields are cleared last, before System.exit ends the
	 * process.
	 */
	public final void shutdown(){
		Log.d(NAME_TAG, "@shutdown");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			unRegisterPowerSaverReceiver();
		}
		GuardService.backToNormalPriority(getInstance());
		FinalizeFreshEnrollmentReceiver.saveCurrentScreenState(MyKnoxManager.CurrentScreen.NONE.getValue());
		clearApplicationState();
		System.exit(0);
	}

	/**
	 * Receives the install result sent by AgentInstaller through the local broadcast manager.
	 */
	private class CoreLocalReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null) {
				Log.d(NAME_TAG, "Install intent is null");
				return;
			}

			Log.d(NAME_TAG, "CoreLocalReceiver:" + intent.toString());
			if (intent.getAction().equals(AgentInstaller.INSTALL_APP_RESPONSE)) {
				boolean status = intent.getBooleanExtra(AgentInstaller.INSTALL_APP_STATUS, false);
				// A missing status extra defaults to false and is reported as ERROR_DOWNLOAD.
				if(!(status)){
					mErrorMsgId = ERROR_DOWNLOAD;
				}else {
					mErrorMsgId = ERROR_NONE;
				}
				notifyUpdateStatus(status, mErrorMsgId );
				// Unregisters after the first response, so each startUmcUpdate call registers a
				// new receiver for its own install.
				unregisterInstallReceiver();
			}
		}
	}
	/**
	 * Continues the update flow once the GSLB lookup has stored the umc-cdn url, and reports
	 * ERROR_GSLB if the lookup fails.
	 */
	private class GslbLookupObserver implements NetworkOperationObserver {
		@Override
		public void onNetworkOperationSuccess(NetworkOperation operation) {
			Log.d(NAME_TAG, "GslbLookupObserver:onNetworkOperationSuccess " + operation);
			switch(operation) {
				case GSLB_UMC_LOOKUP:
					GSLBManager.getInstance().removeObserver(this);
					// The freshly stored server is formed into the download url, so doUmcUpdate's
					// later getUmcDownloadUrl call returns it from the cache.
					mUmcDownloadUrl = formUmcDownloadUrl(GSLBManager.getStoredUrl(mContext, "umc-cdn"));
					if(Utils.isChina(mContext)) {
						startDeviceWhitelistCheck();
					} else {
						doUmcUpdate();
					}
					break;
				// Other operations are ignored, and the observer stays registered while it waits
				// for the lookup.
				default:
					Log.d(NAME_TAG, "onNetworkOperationSuccess: GSLB UMC lookup not received ");
					break;
			}
		}

		@Override
		public void onNetworkOperationFailure(NetworkOperation operation, NetworkOperation.ReturnCode result, int statusCode ) {
			Log.e(NAME_TAG, "GslbLookupObserver:onNetworkOperationFailure: " + operation);
			// Removing the observer on failure means a later lookup needs a newly registered
			// observer.
			GSLBManager.getInstance().removeObserver(this);
			notifyUpdateStatus(false, ERROR_GSLB);
		}

		@Override
		public Enum<?> onPropertyChange(Enum<?> propertyID) {
			return null;
		}
	}

	/**
	 * Acts on the DeviceWhitelistChecker result: a supported device proceeds to doUmcUpdate, and
	 * every other result is reported as a failure.
	 */
	private class DeviceLookupObserver implements NetworkOperationObserver {
		@Override
		public void onNetworkOperationSuccess(NetworkOperation operation) {
			Log.d(NAME_TAG, "DeviceLookupObserver:onNetworkOperationSuccess " + operation);
			switch(operation) {
				case DEVICE_CHECK:
					DeviceWhitelistChecker.getInstance().removeObserver(this);
					// Forms the download url before the result check, so doUmcUpdate finds it
					// cached instead of starting a GSLB lookup.
					mUmcDownloadUrl = formUmcDownloadUrl(GSLBManager.getStoredUrl(mContext, "umc-cdn"));
					// A result other than supported or not checked means unsupported.
					int result = DeviceWhitelistChecker.getInstance().isDeviceSupported();
					if(result == DeviceWhitelistChecker.DEVICE_SUPPORTED) {
						doUmcUpdate();
					} else if(result == DeviceWhitelistChecker.DEVICE_SUPPORTED_NOT_CHECKED) {
						notifyUpdateStatus(false, ERROR_DEVICE_CHECK_FAIL);
					} else {
						notifyUpdateStatus(false, ERROR_DEVICE_NOT_SUPPORTED);
					}
					break;
				default:
					Log.d(NAME_TAG, "onNetworkOperationSuccess: device lookup not received ");
					break;
			}
		}

		@Override
		public void onNetworkOperationFailure(NetworkOperation operation, NetworkOperation.ReturnCode result, int statusCode) {
			Log.e(NAME_TAG, "DeviceLookupObserver:onNetworkOperationFailure: " + operation);
			// A failed device lookup is reported with the same ERROR_GSLB code as a failed GSLB
			// lookup.
			notifyUpdateStatus(false, ERROR_GSLB);
		}

		@Override
		public Enum<?> onPropertyChange(Enum<?> propertyID) {
			return null;
		}
	}

	/**
	 * An abstract base so that the anonymous callback in doUmcUpdate implements
	 * ContentTransferManagerCallback under a named type.
	 */
	private abstract class DownloadHeader implements ContentTransferManagerCallback {

	}



	/**
	 * Result codes compared against the KeyStore3_init return value in isDeviceRooted; the three
	 * from TAMPER_FUSE_FAIL on mark the device as rooted.
	 */
	public final int TZ_COMMON_INIT_ERROR                    = 65546;
	public final int TZ_COMMON_INIT_UNINITIALIZED_SECURE_MEM = 65547;
	public final int TZ_COMMON_INIT_ERROR_TAMPER_FUSE_FAIL   = 65548;
	public final int TZ_COMMON_INIT_MSR_MISMATCH             = 65549;
	public final int TZ_COMMON_INIT_MSR_MODIFIED             = 65550;

}
