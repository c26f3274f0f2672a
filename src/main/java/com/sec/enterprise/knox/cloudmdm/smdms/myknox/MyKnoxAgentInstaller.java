/*
 * Downloads an agent APK into the app's files directory, checks its signing certificates, installs
 * it through the InstallManager base class, and reports the result. startQuickStartAgentInstall
 * stores the URL and file name, checks for a data connection and calls start. The base class then
 * drives the overridden download and install callbacks. Each outcome is sent as a local
 * INSTALL_APP_RESPONSE broadcast carrying the URL, a status code, the error text and the package
 * name. The context, the manager and the last error message are static, so every instance shares
 * them and the most recently built instance sets them.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.myknox;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.sec.enterprise.knox.express.R;
import com.sec.enterprise.knox.cloudmdm.smdms.agent.AgentManager;
import com.sec.enterprise.knox.cloudmdm.smdms.install.InstallManager;
import com.sec.enterprise.knox.cloudmdm.smdms.server.AsyncNetworkClient;
import com.sec.enterprise.knox.cloudmdm.smdms.server.ContentTransferManagerResponseInfo;
import com.sec.enterprise.knox.cloudmdm.smdms.utilities.Log;
import com.sec.enterprise.knox.cloudmdm.smdms.utilities.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

public class MyKnoxAgentInstaller extends InstallManager {
	private static String TAG = "MyKNOX:MyKnoxAgentInstaller";

	public static final String INSTALL_APP_URL = "url";
	public static final String INSTALL_APP_STATUS = "status";
	public static final String INSTALL_APP_ERROR = "error_description";
	public static final String INSTALL_APP_PACKAGENAME = "packageName";
	public static final String INSTALL_APP_RESPONSE = "com.sec.enterprise.knox.cloudmdm.smdms.INSTALL_APP_RESPONSE";
	public static final String EXTRA_UPDATE_URL = "com.sec.enterprise.knox.intent.extra.UPDATE_URL";
	public static final String INSTALL_APP_ERROR_NONE = "success";
	public static final String INSTALL_APP_ERROR_DOWNLOAD = "Download error";
	public static final String INSTALL_APP_ERROR_INTERNAL = "Internal error";
	public static final String INSTALL_APP_ERROR_INSTALL = "Install error";
	public static final String INSTALL_APP_ERROR_PINNING_ISSUE = "Pinning Error";

	private static final String DOWNLOAD_ON_MOBILENETWORK_MDMAGENT = "download_on_mobilenetwork_mdmagent";
	private String mDownloadUrl = null;
    private String mOutFileName =null;
	private static Context mContext = null;
	/**
	 * Set only by onHandleSuccess and onHandleFail. It stays null when handleUserAcceptOk reports
	 * a missing connection before either of them runs.
	 */
	private static String mErrorMsg = null;
	public static final String JS_AGENT_DLD_FILE = "jsagent.apk";
	public static final String MDM_AGENT_DLD_FILE = "vendor.apk";
    private String mMdmAgentPkgName = null;
    private String mMdmUrl = null;
    private static MyKnoxManager mMyKnoxManager = null;
	/**
	 * Passed as the maxRetry argument to start in handleUserAcceptOk.
	 */
	private static final int MDMAGENT_MAX_RETRY = 0;

	private static final String MY_KNOX_MANAGER_CENTRIFY_CERT = "MYKNOX_MANAGER_CENTRIFY.PEM";
	
	public static final String ACTION_LAUNCH_APP = "com.sec.enterprise.knox.intent.action.LAUNCH_APP";
	public static final String EXTRA_APP_PAYLOAD = "com.sec.enterprise.knox.intent.extra.APP_PAYLOAD";
	public static final String EXTRA_EAS_DATA = "com.sec.enterprise.knox.intent.extra.EAS_DATA";

	public static final String BUNDLE_DATA_EAS_USERNAME = "com.sec.enterprise.knox.intent.extra.bundle.EAS_USERNAME";
	public static final String BUNDLE_DATA_EAS_USER_PASSWORD_POLICIES = "com.sec.enterprise.knox.intent.extra.bundle.EAS_USER_PASSWORD_POLICIES";
	public static final String BUNDLE_DATA_EAS_USER_EMAIL_ADDRESS = "com.sec.enterprise.knox.intent.extra.bundle.EAS_USER_EMAIL_ADDRESS";
	public static final String BUNDLE_DATA_EAS_USER_DOMAIN = "com.sec.enterprise.knox.intent.extra.bundle.EAS_USER_DOMAIN";
	public static final String BUNDLE_DATA_EAS_USER_SERVER_URL = "com.sec.enterprise.knox.intent.extra.bundle.EAS_USER_SERVER_URL";
	public static final String BUNDLE_DATA_EAS_USER_EMAIL_PASSWORD = "com.sec.enterprise.knox.intent.extra.bundle.EAS_USER_EMAIL_PASSWORD";
	public static final String BUNDLE_DATA_EAS_USER_CERTIFICATE = "com.sec.enterprise.knox.intent.extra.bundle.EAS_USER_CERTIFICATE";
	public static final String BUNDLE_DATA_EAS_USER_CERTIFICATE_PASSWORD = "com.sec.enterprise.knox.intent.extra.bundle.EAS_USER_CERTIFICATE_PASSWORD";

	public static final String EXTRA_MY_KNOX_URL = "com.sec.enterprise.knox.intent.extra.QUICKSTART_URL";
	public static final String EXTRA_KLM_ERROR_CODE = "com.sec.enterprise.knox.intent.extra.KLM_ERROR_CODE";
	public static final String EXTRA_USER_CREDENTIALS = "com.sec.enterprise.knox.intent.extra.USER_CREDENTIALS";
	public static final String EXTRA_ELM_ERROR_CODE = "com.sec.enterprise.knox.intent.extra.ELM_ERROR_CODE";
	public static final String EXTRA_EXTRA_CONTAINER_APPLICATIONS = "com.sec.enterprise.knox.intent.extra.EXTRA_CONTAINER_APPLICATIONS";

	/**
	 * Overwrites the static context and manager, so an earlier instance also uses the values from
	 * the latest constructor call.
	 */
	public MyKnoxAgentInstaller(Context cntx, MyKnoxManager myKnoxManager) {
		super(cntx);
		mContext = cntx;
		mMyKnoxManager = myKnoxManager;
	}

	/**
	 * A null or empty url or outFileName throws a RuntimeException before any state is stored.
	 * mdmUrl may be null, because onPreInstall only logs it.
	 */
	public void startQuickStartAgentInstall(String url, String outFileName, String mdmUrl) {
		if (url == null || url.isEmpty() || outFileName == null
				|| outFileName.isEmpty())
			throw new RuntimeException();

		mDownloadUrl = url;
		mOutFileName = outFileName;
		mMdmUrl = mdmUrl;

		handleUserAcceptOk();
	}

	/**
	 * Only logs a message when running outside Knox, then delegates all download work to the base
	 * class unchanged.
	 */
	@Override
	public void start(String url, String outputFileName,
			int debugModeSupportFlag, int maxRetry, boolean isInSideKnox) {
		if (!isInSideKnox) {
			Log.d(TAG, "showing mdm agent download and install status on notification bar");
		}
		super.start(url, outputFileName, debugModeSupportFlag, maxRetry,
				isInSideKnox);

	}

	/**
	 * Reads the package name from the downloaded archive before installation, so that later status
	 * broadcasts can name the package. If the archive cannot be parsed, the previous value is
	 * kept. The manager is told that installation is starting before the base pre-install step
	 * runs.
	 */
	@Override
	public void onPreInstall() {
		Log.d(TAG, "mMdmUrl :  " + mMdmUrl);
		PackageManager pm = mContext.getPackageManager();
		String tmpFile = mContext.getFilesDir() + "/" + mOutFileName;
		File f = new File(tmpFile);
		PackageInfo pi = pm.getPackageArchiveInfo(f.getAbsolutePath(), 0);
		if (pi != null && pi.packageName != null) {
			mMdmAgentPkgName = pi.packageName;
			Log.d(TAG, "mMdmAgentPkgNamee:  " + mMdmAgentPkgName);
		} else {
			Log.d(TAG, "unable to get MDM agent package name ");
		}

		if (mMyKnoxManager != null) {
			mMyKnoxManager.onInstallStart();
		}
		super.onPreInstall();
	}

	/**
	 * Install goes ahead only if the downloaded file's signatures pass a check. If the signatures
	 * cannot be read, the check fails or any exception is thrown, the method reports error -2 and
	 * returns without calling super.onInstall.
	 */
	@Override
	public void onInstall() {

		// Do signature check here
		Log.d(TAG, "onInstall");
		String tmpFile = mContext.getFilesDir() + "/" + mOutFileName;
		try {
			Signature[] sig = Utils.getSignatureFromPackage(mContext, tmpFile);
			if (sig == null) {
				Log.d(TAG, "@onInstall- pi null");
				this.onHandleFail(-2);
				return;
			}
			// jsagent.apk passes if it matches either the agent signature or the system signature
			// known to AgentManager. Any other file name must match the certificate bundle in the
			// app's assets.
			if (mOutFileName.equals(JS_AGENT_DLD_FILE)){
                if((!AgentManager.getInstance(mContext).compareAgentSignature(sig))&&
                        (!AgentManager.getInstance(mContext).compareSystemSignature(sig))){
                    Log.d(TAG, "@onInstall - InHouse MYKNOX case - comparison fails");
                    this.onHandleFail(-2);
                    return;
                }
            }
			else{
                if(!compareCentrifySignature(sig)){
                    Log.d(TAG, "@onInstall - Global MYKNOX case - comparison fails");
                    this.onHandleFail(-2);
                    return;
                }
            }
			Log.d(TAG, "@onInstall - DONE");


		} catch (Exception e) {
			e.printStackTrace();
			this.onHandleFail(-2);
			return;
		}
		super.onInstall();

	}

	/**
	 * Sets the message before broadcasting, because sendStatus reads the shared static field.
	 */
	@Override
	public void onHandleSuccess() {
		mErrorMsg = MyKnoxAgentInstaller.INSTALL_APP_ERROR_NONE;
		sendStatus(0);
		super.onHandleSuccess();
	}

	/**
	 * Maps the code to a message: -1 is a download error, -2 is an install error, the pinning code
	 * is a pinning error, and anything else is an internal error. The raw code is still broadcast
	 * as the status.
	 */
	@Override
	public void onHandleFail(int errorCode) {

		if (errorCode == -1) {
			mErrorMsg = MyKnoxAgentInstaller.INSTALL_APP_ERROR_DOWNLOAD;
		} else if (errorCode == -2) {
			mErrorMsg = MyKnoxAgentInstaller.INSTALL_APP_ERROR_INSTALL;
		} else if (errorCode == AsyncNetworkClient.PINNING_ERROR_CODE) {
			mErrorMsg = MyKnoxAgentInstaller.INSTALL_APP_ERROR_PINNING_ISSUE;
		} else {
			mErrorMsg = MyKnoxAgentInstaller.INSTALL_APP_ERROR_INTERNAL;
		}
		sendStatus(errorCode);
		super.onHandleFail(errorCode);
	}

	@Override
	public void onStart(long downloadId) {
		super.onStart(downloadId);
	}

	/**
	 * Reads the package name again right after the download, so it is already set if a later step
	 * fails.
	 */
	@Override
	public void onSuccess(ContentTransferManagerResponseInfo responseRef) {
		Log.d(TAG, "mdmAgent download success ");
		PackageManager pm = mContext.getPackageManager();
		String tmpFile = mContext.getFilesDir() + "/" + mOutFileName;
		File f = new File(tmpFile);
		PackageInfo pi = pm.getPackageArchiveInfo(f.getAbsolutePath(), 0);
		if (pi != null && pi.packageName != null) {
			mMdmAgentPkgName = pi.packageName;
			Log.d(TAG, "mMdmAgentPkgNamee:  " + mMdmAgentPkgName);
		} else {
			Log.d(TAG, "unable to get MDM agent package name ");
		}
		super.onSuccess(responseRef);
	}

	/**
	 * Shows a network-error toast, lets the base class handle the failure, and then deletes the
	 * partly downloaded file.
	 */
	@Override
	public void onFailure(ContentTransferManagerResponseInfo responseRef) {
		Log.e(TAG, "mdmAgent download fail");
		showDownloadFailedToast();
		super.onFailure(responseRef);
		clearMdmAgentUpdate(mContext);
	}

	/**
	 * A status of 0 means success, and a negative value matches the codes handled in onHandleFail.
	 * The package name extra is null if the archive has not been read yet.
	 */
	private void sendStatus(int errorCode) {
		Intent result = new Intent(INSTALL_APP_RESPONSE);
		result.putExtra(INSTALL_APP_URL, mDownloadUrl);
		result.putExtra(INSTALL_APP_STATUS, errorCode);
		result.putExtra(INSTALL_APP_ERROR,mErrorMsg );
		result.putExtra(INSTALL_APP_PACKAGENAME, mMdmAgentPkgName);
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(result);
		Log.d(TAG, "InstallMdmAgent status : " + errorCode + " broadcast sent");

	}

	/**
	 * With no data connection, no download starts: the user sees a toast and a -1 status is
	 * broadcast. Otherwise start runs with isInSideKnox set to true, so its notification log is
	 * skipped.
	 */
	private void handleUserAcceptOk() {
		if (!Utils.isDataConnectionAvailable()) {
			showDownloadFailedToast();
			sendStatus(-1);
			return;
		}
			start(mDownloadUrl,mOutFileName , 2, MDMAGENT_MAX_RETRY, true);
	}

	/**
	 * Reads a boolean from a private preferences file that shares the key's name, and defaults to
	 * false when nothing is stored.
	 */
	private boolean isDownloadOnMobileNetworkAllowed() {
		SharedPreferences sharedPref = mContext.getSharedPreferences(
				DOWNLOAD_ON_MOBILENETWORK_MDMAGENT, Context.MODE_PRIVATE);
		return sharedPref.getBoolean(
				DOWNLOAD_ON_MOBILENETWORK_MDMAGENT, false);
	}

	/**
	 * Removes the downloaded file if it exists. The path is built the same way as in the install
	 * callbacks, so it depends on mOutFileName still being set.
	 */
	private void clearMdmAgentUpdate(Context context) {
		String filepath = context.getFilesDir().getPath().toString() + "/"
				+ mOutFileName;
		File f = new File(filepath);
		if (f.exists()) {
			Log.d(TAG, "deleted:  " + f.getAbsolutePath());
			f.delete();
		}
	}

	private void showDownloadFailedToast() {
		Toast toast = Toast.makeText(mContext,
				mContext.getText(R.string.error_msg_network),
				Toast.LENGTH_SHORT);
		toast.show();
	}

    /**
     * Returns true only if the set of certificates in the PEM asset equals the set of package
     * signatures exactly. For example, a package signed only by A fails against a bundle holding A
     * and B. Duplicate entries collapse, so the order and the number of repeats do not matter. A
     * missing asset or a parse error is thrown to onInstall, which reports it as error -2.
     */
    private boolean compareCentrifySignature(Signature[] pkgSigs) throws IOException, CertificateException {
        Log.e(TAG, "compareAgentSignature");
        boolean result = false;
        InputStream certStream = mContext.getAssets().open(MY_KNOX_MANAGER_CENTRIFY_CERT);

        CertificateFactory cf;
        Collection<? extends Certificate> certificates;

        if (certStream == null) {
            Log.e(TAG, "Could not Read Agent Cert info");
            return result;
        } else {
            // generateCertificates reads every certificate in the stream. The finally block closes
            // the stream even when parsing throws.
            cf = CertificateFactory.getInstance("X.509");
            try {
                certificates = cf.generateCertificates(certStream);
            } finally {
                certStream.close();
            }
        }

        Iterator<? extends Certificate> iterator;

        iterator = certificates.iterator();

        Signature[] agentSigs = null;

        Signature sig;
        int position = 0;
        agentSigs = new Signature[certificates.size()];
        while (iterator.hasNext()) {
            Certificate cert = iterator.next();
            // Wraps each certificate's encoded bytes in a Signature, so the values can be compared
            // with the package signatures, which are Signature objects built from certificate
            // bytes.
            sig = new Signature(cert.getEncoded());
            agentSigs[position++] = sig;
        }

        if (agentSigs != null && pkgSigs != null) {
            HashSet<Signature> agentSet = new HashSet<Signature>();
            for (Signature s : agentSigs) {
                agentSet.add(s);
            }

            HashSet<Signature> pkgSet = new HashSet<Signature>();
            for (Signature s : pkgSigs) {
                pkgSet.add(s);
            }

            if (agentSet.equals(pkgSet)) {
                result = true;
            }
        }
        return result;
    }

	/**
	 * Forwards the download progress to the manager, if there is one, before the base class
	 * handles it.
	 */
	@Override
	public void onProgress(long downloadId, int howMuchDownloaded, long fileSize) {
        if( mMyKnoxManager != null) {
            mMyKnoxManager.onDownloadProgress(howMuchDownloaded, fileSize);
        }
        super.onProgress(downloadId, howMuchDownloaded, fileSize);
	}
}
