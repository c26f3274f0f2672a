/*
 * Downloads and installs an agent APK through the InstallManager job flow and reports the result
 * as a local broadcast. startMdmAgentInstall checks its arguments, keeps the URL and file name in
 * instance fields, and starts the job. The base class then calls the overridden callbacks.
 * onSuccess reads the package name from the downloaded archive. onPreInstall deletes that archive
 * unless its package name is one of three known names. onHandleSuccess and onHandleFail set the
 * shared error message and broadcast it. Context and error message are static, so they are shared
 * by every instance.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.install.agent;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.sec.enterprise.knox.cloudmdm.smdms.install.InstallManager;
import com.sec.enterprise.knox.cloudmdm.smdms.server.ContentTransferManagerResponseInfo;
import com.sec.enterprise.knox.express.ExpressApp;

import java.io.File;

/**
 * This class is the helper class for the InstallManager
 */

public class AgentInstaller extends InstallManager {
  private static String TAG = "MyKNOX:AgentInstaller";
  /**
   * Given to start as its retry count, so agent jobs always start with a count of zero.
   */
  private static final int MDMAGENT_MAX_RETRY = 0;
  /**
   * Static, so each new AgentInstaller replaces the context that every instance then uses for file
   * paths, the package manager and broadcasts.
   */
  private static Context mContext = null;
  /**
   * Static and written just before each sendStatus call, so concurrent instances can overwrite
   * each other's message.
   */
  private static String mErrorMsg = null;
  private String mDownloadUrl = null;
  private String mOutFileName = null;
  /**
   * Set only by onSuccess when the archive parses; otherwise it stays null and the broadcast
   * carries a null package name.
   */
  private String mInstallAgentPkgName = null;
  public static final String JS_AGENT_DLD_FILE = "jsagent.apk";
  /**
   * Action of the intent built by sendStatus; the keys below name its extras.
   */
  public static String INSTALL_APP_RESPONSE =
      "com.sec.enterprise.knox.cloudmdm.smdms.INSTALL_APP_RESPONSE";
  public static String INSTALL_APP_URL = "url";
  public static String INSTALL_APP_STATUS = "status";
  public static String INSTALL_APP_PACKAGENAME = "packageName";

  public static String INSTALL_APP_ERROR = "error_description";
  public static String INSTALL_APP_ERROR_DOWNLOAD = "Download error";
  public static String INSTALL_APP_ERROR_INSTALL = "Install error";
  public static String INSTALL_APP_ERROR_INTERNAL = "Internal error";
  public static String INSTALL_APP_ERROR_USERCANCEL = "User cancel";
  public static String INSTALL_APP_ERROR_NONE = "success";
  public static String ACTION_LAUNCH_APP = "com.sec.enterprise.knox.intent.action.LAUNCH_APP";
  public static String EXTRA_USER_CREDENTIALS = "com.sec.enterprise.knox.intent.extra.USER_CREDENTIALS";
  public static String EXTRA_APP_PAYLOAD = "com.sec.enterprise.knox.intent.extra.APP_PAYLOAD";
  public static String EXTRA_ELM_ERROR_CODE = "com.sec.enterprise.knox.intent.extra.ELM_ERROR_CODE";
  public static String EXTRA_KLM_ERROR_C0DE = "com.sec.enterprise.knox.intent.extra.KLM_ERROR_CODE";

  /* Constructor get the Context */
  public AgentInstaller(Context context) {
      super(context);
      mContext = context;
  }

  /**
   * Start Downloading an App
   * param downloadUrl Url address to start downloading
   * param fileName File name to save the download App
   */
  public void startMdmAgentInstall(String downloadUrl, String fileName) {
      // Throws an unchecked exception with no message on a null or empty argument, before any
      // field is changed.
      if (downloadUrl == null || downloadUrl.isEmpty() ||
          fileName == null || fileName.isEmpty()) {
          throw new RuntimeException();
      }
      mDownloadUrl = downloadUrl;
      mOutFileName = fileName;
      // Started with no retries and isSilentAppDownload false.
      int operation = 2;
      start(mDownloadUrl, mOutFileName, operation, MDMAGENT_MAX_RETRY, false);
  }

  @Override
  public void start(String downloadUrl, String fileName, int operation,
      int retrycount, boolean isSilentAppDownload) {
      // Run Process
      super.start(downloadUrl, fileName, operation, retrycount, isSilentAppDownload);
  }

  /**
   *  Callback function for success return
   */
  @Override
  public void onHandleSuccess() {
      mErrorMsg = INSTALL_APP_ERROR_NONE;
      sendStatus(true);
      super.onHandleSuccess();
  }

  /**
   *  Callback function for failure return
   */
  @Override
  public void onHandleFail(int errorcode) {
      // Maps the code to a message: -1 gives the download error, -2 the install error, and any
      // other value, such as 0 or -3, the internal error.
      if (errorcode == -1) {
          mErrorMsg = INSTALL_APP_ERROR_DOWNLOAD;
      } else if (errorcode == -2) {
          mErrorMsg = INSTALL_APP_ERROR_INSTALL;
      } else {
          mErrorMsg = INSTALL_APP_ERROR_INTERNAL;
      }
      // The failure is broadcast before the base class handles it.
      sendStatus(false);
      super.onHandleFail(errorcode);
  }

  /**
   *  Callback function Informing the Start Downloading the application
   *  param id Job id
   */
  @Override
  public void onStart(long id) {
      super.onStart(id);
  }

  /**
   *  Callback function Informing the Progress Downloading the application
   *  param id Job id
   */
  @Override
  public void onProgress(long id, int percent, long downloadedLengthSoFar) {
      super.onProgress(id, percent, downloadedLengthSoFar);
  }

  /**
   * Called when all file downloading has successfully finished.
   * param responseInfo ContentTransferManagerResponseInfo for the downloaded file
   */
  @Override
  public void onSuccess(ContentTransferManagerResponseInfo responseInfo) {
      Log.d(TAG, "Agent download success ");

      PackageManager pm = mContext.getPackageManager();
      // The downloaded file lives in the app's files directory, e.g. filesDir + "/jsagent.apk"
      // when started with JS_AGENT_DLD_FILE.
      String filePath = mContext.getFilesDir() + "/" + mOutFileName;
      File f = new File(filePath);

      // Returns null when the file is missing or not a parsable APK, in which case no package name
      // is recorded.
      PackageInfo pi = pm.getPackageArchiveInfo(f.getAbsolutePath(),0);
      if(pi != null && pi.packageName != null) {
          mInstallAgentPkgName = pi.packageName;
          Log.d(TAG, "mInstallAgentPkgNamee:  "+mInstallAgentPkgName);
      } else {
          Log.d(TAG, "unable to get agent package name ");
      }

      super.onSuccess(responseInfo);
  }

  /**
   * Called when the download of a file failed.
   * param responseInfo ContentTransferManagerResponseInfo for the downloaded file
   */
  @Override
  public void onFailure(ContentTransferManagerResponseInfo responseInfo) {
      Log.e(TAG, "Agent download fail");
      super.onFailure(responseInfo);
  }

  /**
   * Uses LocalBroadcastManager, so only receivers registered in this app's process get the intent.
   */
  private void sendStatus(boolean status) {
      Intent installResponseIntent = new Intent(INSTALL_APP_RESPONSE);
      installResponseIntent.putExtra(INSTALL_APP_URL, mDownloadUrl);
      installResponseIntent.putExtra(INSTALL_APP_STATUS, status);
      installResponseIntent.putExtra(INSTALL_APP_ERROR, mErrorMsg);
      installResponseIntent.putExtra(INSTALL_APP_PACKAGENAME, mInstallAgentPkgName);
      LocalBroadcastManager.getInstance(mContext).sendBroadcast(installResponseIntent);
      Log.d(TAG, "InstallAgent status : "+status+" broadcast sent");
  }

  private void clearAgentUpdate(Context context) {
      // Uses the same files-directory path as onSuccess and onPreInstall; the result of delete is
      // not checked.
      String filePath = context.getFilesDir().getPath().toString() + "/" + mOutFileName;
      File f = new File(filePath);
      if(f.exists()) {
          Log.d(TAG,"deleted:  "+f.getAbsolutePath());
          f.delete();
      }
  }

  /**
   * Called before the agent is installed to check that the downloaded APK is an expected package.
   */
  @Override
  public void onPreInstall() {
      super.onPreInstall();

      //determine if correct or malicious APK
      String filePath = mContext.getFilesDir() + "/" + mOutFileName;
      File f = new File(filePath);

      PackageManager pm = mContext.getPackageManager();
      PackageInfo pi = pm.getPackageArchiveInfo(f.getAbsolutePath(), 0);
      boolean isCorrectAPK = false;
      // Only the three package names defined in ExpressApp pass; a null PackageInfo or package
      // name fails the check.
      if (pi != null && pi.packageName != null &&
          (pi.packageName.equals(ExpressApp.UMC_PACKAGE_NAME) ||
              pi.packageName.equals(ExpressApp.MY_KNOX_MANAGER_PACKAGE_NAME_GLOBAL) ||
              pi.packageName.equals(ExpressApp.MY_KNOX_MANAGER_PACKAGE_NAME_CHINA))) {

      Log.d(TAG, "It is the correct APK : " + pi.packageName);
      isCorrectAPK = true;
      }

      // On a mismatch the downloaded file is removed; the method returns normally in both cases.
      if(isCorrectAPK == false) {
      Log.e(TAG, "NOT correct APK : ABORT UPDATE");
      // File deletion
      if(f.exists()) {
          Log.d(TAG, "file deleted: " + f.getAbsolutePath());
          f.delete();
      }
      }
  }
}
