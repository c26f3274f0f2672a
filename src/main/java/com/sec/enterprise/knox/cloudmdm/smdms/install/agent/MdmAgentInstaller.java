/*
 * Downloads an agent APK into the app's files directory and hands it to the InstallManager base
 * class to install, then reports the outcome as a local broadcast. startMdmAgentInstall checks and
 * stores the download URL, the output file name and the server URL, and then either reports a
 * download failure at once or starts the transfer. The remaining methods override base-class
 * hooks: download progress and result, the pre-install and install steps, and final success or
 * failure. The package name read from the downloaded archive is kept in a field, so the
 * install-block removal and every later status broadcast can carry it. The context, the callback
 * and the last error message are static, so every constructor call replaces them for all
 * instances.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.install.agent;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.UserHandle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.sec.enterprise.knox.cloudmdm.smdms.agent.AgentManager;
import com.sec.enterprise.knox.cloudmdm.smdms.install.InstallManager;
import com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.admin.Admin;
import com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.admin.AdminManager;
import com.sec.enterprise.knox.cloudmdm.smdms.server.ContentTransferManagerResponseInfo;
import com.sec.enterprise.knox.cloudmdm.smdms.utilities.Log;
import com.sec.enterprise.knox.cloudmdm.smdms.utilities.Utils;
import com.sec.enterprise.knox.express.R;

import java.io.File;

public class MdmAgentInstaller extends InstallManager {

    public static final String EXTRA_MY_KNOX_URL = "com.sec.enterprise.knox.intent.extra.QUICKSTART_URL";

    /**
     * Intent Extra for holding the user credentials.
     */
    public static final String EXTRA_USER_CREDENTIALS = "com.sec.enterprise.knox.intent.extra.USER_CREDENTIALS";

    /**
     * Intent Extra for holding the payload of a resource.
     */
    public static final String EXTRA_APP_PAYLOAD = "com.sec.enterprise.knox.intent.extra.APP_PAYLOAD";

    public static final String EXTRA_KLM_ERROR_CODE = "com.sec.enterprise.knox.intent.extra.KLM_ERROR_CODE";

    public static final String EXTRA_ELM_ERROR_CODE = "com.sec.enterprise.knox.intent.extra.ELM_ERROR_CODE";

    public static final String EXTRA_EXTRA_CONTAINER_APPLICATIONS = "com.sec.enterprise.knox.intent.extra.EXTRA_CONTAINER_APPLICATIONS";

    public static final String EXTRA_UPDATE_URL = "com.sec.enterprise.knox.intent.extra.UPDATE_URL";

    public static final String ACTION_LAUNCH_APP = "com.sec.enterprise.knox.intent.action.LAUNCH_APP";

    /**
     * Broadcast Intent Action for install app response
     */
    public static final String INSTALL_APP_RESPONSE = "com.sec.enterprise.knox.cloudmdm.smdms.INSTALL_APP_RESPONSE";

    /**
     * Extra keys of the INSTALL_APP_RESPONSE broadcast that sendStatus builds; the
     * INSTALL_APP_ERROR extra carries one of the strings below.
     */
    public static final String INSTALL_APP_STATUS = "status";

    public static final String INSTALL_APP_URL = "url";

    public static final String INSTALL_APP_PACKAGENAME = "packageName";

    public static final String INSTALL_APP_ERROR = "error_description";

    /**
     * onHandleSuccess sets this value, and onHandleFail maps its codes to the others: -1 is
     * download, -2 is install, 8801 is pinning, and any other code is internal.
     */
    public static final String INSTALL_APP_ERROR_NONE = "success";

    public static final String INSTALL_APP_ERROR_DOWNLOAD = "Download error";

    public static final String INSTALL_APP_ERROR_INSTALL = "Install error";

    public static final String INSTALL_APP_ERROR_USERCANCEL = "User cancel";

    public static final String INSTALL_APP_ERROR_PINNING_ISSUE = "Pinning Error";

    public static final String INSTALL_APP_ERROR_INTERNAL = "Internal error";

    /**
     * Used as both the preference file name and the key inside it.
     */
    private static final String DOWNLOAD_ON_MOBILENETWORK_MDMAGENT = "download_on_mobilenetwork_mdmagent";

    /**
     * onInstall checks the package signature only when the output file name equals
     * JS_AGENT_DLD_FILE.
     */
    public static final String JS_AGENT_DLD_FILE = "jsagent.apk";
    public static final String MDM_AGENT_DLD_FILE = "vendor.apk";
    private String mDownloadUrl = null;
    private String mOutFileName = null;
    private String mMdmAgentPkgName = null;
    /**
     * Static, so the most recent constructor call sets the context and callback that all instances
     * use.
     */
    private static Context mContext = null;
    private static MdmAgentInstallerCallback mCallback = null;
    private static String TAG = "[" + UserHandle.myUserId() + "]MyKNOX:MdmAgentInstaller";
    /**
     * Set just before each sendStatus call, which puts it in the broadcast; shared by all
     * instances.
     */
    private static String mErrorMsg = null;
    private String mMdmUrl = null;
    private static final int MDMAGENT_MAX_RETRY = 0;

    public MdmAgentInstaller(Context context, MdmAgentInstallerCallback callback) {
        super(context);
        mContext = context;
        mCallback = callback;
    }

    /**
     * downloadUrl and outFileName must both be non-empty, or a RuntimeException with no message is
     * thrown. mdmUrl may be null, in which case onPreInstall skips removing the install block.
     */
    public void startMdmAgentInstall(String downloadUrl, String outFileName, String mdmUrl) {
        if (downloadUrl == null || downloadUrl.isEmpty() ||
                outFileName == null || outFileName.isEmpty()) {
            throw new RuntimeException();
        }

        mDownloadUrl = downloadUrl;
        mOutFileName = outFileName;
        mMdmUrl = mdmUrl;
        handleUserAcceptOk();
    }

    @Override
    public void start(String url, String fileName, int operation, int maxRetry, boolean checkDuplication) {
        if (!checkDuplication) {
            Log.d(TAG, "showing mdm agent download and install status on notification bar");
        }
        super.start(url, fileName, operation, maxRetry, checkDuplication);
    }

    @Override
    public void onPreInstall(){
        // The package name is read again from the archive at filesDir/outFileName. If it can't be
        // read, mMdmAgentPkgName keeps the value onSuccess stored, or null.
        Log.d(TAG, "mMdmUrl :  "+mMdmUrl);
        PackageManager pm = mContext.getPackageManager();
        String filePath = mContext.getFilesDir() + "/" + mOutFileName;
        File f=new File(filePath);
        PackageInfo pi = pm.getPackageArchiveInfo(f.getAbsolutePath(),0);
            if (pi != null && pi.packageName != null) {
                mMdmAgentPkgName = pi.packageName;
                Log.d(TAG, "mMdmAgentPkgNamee:  "+mMdmAgentPkgName);
            } else {
                Log.d(TAG, "unable to get MDM agent package name ");
            }
            if (mMdmUrl !=null){
                // Finds the admin registered for the server URL and clears the proxy admin's
                // install block for the agent package under that admin's UID. An exception is only
                // logged, and the install goes on.
                AdminManager am = AdminManager.getInstance();
                Admin admin = am.getAdmin(mMdmUrl);
                if (admin != null){
                    int adminUid = admin.getAppAdminInfo().mAdminUId;
                    try
                    {
                        Admin.clearProxyAdminInstallBlock(mContext,adminUid,mMdmAgentPkgName);
                    }
                    catch(Exception e)
                    {
                        Log.e(TAG, e.getMessage());
                    }
                    Log.d(TAG, "onPreInstall : Remove Install Block for : "+mMdmAgentPkgName);
                } else {
                    Log.d(TAG, "Admin is null for :  "+mMdmUrl);
                }
            }
        // The callback hears of the start before the base pre-install step runs.
        if (mCallback != null)
            mCallback.onInstallStart();
        super.onPreInstall();
    }

    @Override
    public void onInstall() {
        Log.d(TAG, "onInstall");
        PackageManager pm = mContext.getPackageManager();
        String filePath = mContext.getFilesDir() + "/" + mOutFileName;
        // For jsagent.apk only, the signature must match the current agent's signature or, failing
        // that, the system signature. A null signature, a mismatch on both, or any exception
        // reports -2 and returns without calling super.onInstall. Other files go straight to the
        // base install.
        if (mOutFileName.equals(JS_AGENT_DLD_FILE)) {
            /* Check for the signature only when the update package is jsagent */
            try {
                Signature sig[] = Utils.getSignatureFromPackage(mContext, filePath);
                if (sig == null) {
                    onHandleFail(-2);
                    return;
                }

                if (AgentManager.getInstance(mContext).compareAgentSignature(sig) == false) {
                    /* For the new update package, check system signature if the compare agent signarture fails */
                    if (AgentManager.getInstance(mContext).compareSystemSignature(sig) == false) {
                        onHandleFail(-2);
                        return;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                onHandleFail(-2);
                return;
            }
        }

        super.onInstall();
    }

    @Override
    public void onHandleSuccess() {
        // Broadcasts status 0 with "success" before the base success handling.
        mErrorMsg = INSTALL_APP_ERROR_NONE;
        sendStatus(0);
        super.onHandleSuccess();
    }

    @Override
    public void onHandleFail(int errorCode) {
        // The code itself becomes the broadcast status. For example, 8801 sends "Pinning Error",
        // and 5 falls through to "Internal error".
        if (errorCode == -1) {
            mErrorMsg = INSTALL_APP_ERROR_DOWNLOAD;
        } else if (errorCode == -2) {
            mErrorMsg = INSTALL_APP_ERROR_INSTALL;
        } else if (errorCode == 8801) {
            mErrorMsg = INSTALL_APP_ERROR_PINNING_ISSUE;
        } else {
            mErrorMsg = INSTALL_APP_ERROR_INTERNAL;
        }

        sendStatus(errorCode);
        super.onHandleFail(errorCode);
    }

    @Override
    public void onStart(long jobId) {
        super.onStart(jobId);
    }

    @Override
    public void onProgress(long jobId, int downloadedSize, long totalSize) {
        // Passes the raw downloaded and total sizes on to the callback.
        if (mCallback != null) {
            mCallback.onDownloadProgress(downloadedSize, totalSize);
        }
        super.onProgress(jobId, downloadedSize, totalSize);
    }

    @Override
    public void onSuccess(ContentTransferManagerResponseInfo responseInfo) {
        Log.d(TAG, "mdmAgent download success ");
        PackageManager pm = mContext.getPackageManager();
        String filePath = mContext.getFilesDir() + "/" + mOutFileName;
        File f=new File(filePath);
        PackageInfo pi = pm.getPackageArchiveInfo(f.getAbsolutePath(),0);

	if (pi != null && pi.packageName != null) {
	    mMdmAgentPkgName = pi.packageName;
	    Log.d(TAG, "mMdmAgentPkgNamee:  "+mMdmAgentPkgName);
	    super.onSuccess(responseInfo);
	} else {
	    Log.d(TAG, "unable to get MDM agent package name ");
	    clearMdmAgentUpdate(mContext);
	    onHandleFail(-2);
	}

    }

    @Override
    public void onFailure(ContentTransferManagerResponseInfo responseInfo) {
        Log.e(TAG, "mdmAgent download fail");
        // Shows the toast, runs the base failure handling, and then deletes whatever file was
        // written.
        showDownloadFailedToast();
        super.onFailure(responseInfo);
        clearMdmAgentUpdate(mContext);
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process get it. The
     * package name is null if no archive has been read yet.
     */
    private void sendStatus(int status) {
        Intent i = new Intent(INSTALL_APP_RESPONSE);
        i.putExtra(INSTALL_APP_URL, mDownloadUrl);
        i.putExtra(INSTALL_APP_STATUS, status);
        i.putExtra(INSTALL_APP_ERROR, mErrorMsg);
        i.putExtra(INSTALL_APP_PACKAGENAME, mMdmAgentPkgName);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
        Log.d(TAG, "InstallMdmAgent status : " + status + " broadcast sent");
    }

    private void handleUserAcceptOk() {
        // With no data connection, shows the network toast and broadcasts -1 with "Download
        // error". Otherwise it starts with operation 2, a max retry of 0 and checkDuplication
        // true.
        if (!Utils.isDataConnectionAvailable()) {
            showDownloadFailedToast();
            mErrorMsg = INSTALL_APP_ERROR_DOWNLOAD;
            sendStatus(-1);
        } else {
            start(mDownloadUrl, mOutFileName, 2, 0, true);
        }
    }
    private boolean isDownloadOnMobileNetworkAllowed() {
        SharedPreferences sharedPrefs = mContext.getSharedPreferences(DOWNLOAD_ON_MOBILENETWORK_MDMAGENT, Context.MODE_PRIVATE);
        return sharedPrefs.getBoolean(DOWNLOAD_ON_MOBILENETWORK_MDMAGENT, false);
    }
    /**
     * The path is built from the given context's files directory and mOutFileName. The file is
     * deleted only if it exists, and the result of delete is ignored.
     */
    private void clearMdmAgentUpdate(Context c) {
        String filePath = c.getFilesDir().getPath().toString() + "/" + mOutFileName;
        File f=new File(filePath);
        if (f.exists()) {
            Log.d(TAG,"deleted:  " + f.getAbsolutePath());
            f.delete();
        }
    }

    /**
     * A short toast showing the network error text from resources.
     */
    private void showDownloadFailedToast() {
        Toast toast = Toast.makeText(mContext, mContext.getText(R.string.error_msg_network), Toast.LENGTH_SHORT);
        toast.show();   }
}
