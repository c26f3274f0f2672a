/*
 * Runs a device migration in three stages and stores its progress as a state number in shared
 * preferences. Stage 1 raises process priority, tightens device policy, arms a five-minute alarm
 * and checks whether the installed UMC package needs an update. That check resolves a download URL
 * from a stored GSLB entry or a fresh GSLB lookup, sends a header request and compares version
 * headers. The chain ends by installing the update and then re-enrolling, or by re-enrolling
 * directly. When re-enrollment reports back through afterEnrollment, stage 2 runs on the migration
 * handler thread and launches the agent, and stage 3 later undoes the policy, receivers and alarm.
 */
package com.sec.enterprise.knox.express.migration;

import android.app.enterprise.ApplicationPolicy;
import android.app.enterprise.EnterpriseDeviceManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.content.LocalBroadcastManager;

import com.sec.enterprise.knox.cloudmdm.smdms.core.PermissionManager;
import com.sec.enterprise.knox.cloudmdm.smdms.install.agent.AgentInstaller;
import com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.UMCAdmin;
import com.sec.enterprise.knox.cloudmdm.smdms.security.Pinning;
import com.sec.enterprise.knox.cloudmdm.smdms.server.ContentTransferManager;
import com.sec.enterprise.knox.cloudmdm.smdms.server.ContentTransferManagerCallback;
import com.sec.enterprise.knox.cloudmdm.smdms.server.ContentTransferManagerResponseInfo;
import com.sec.enterprise.knox.cloudmdm.smdms.server.GSLBManager;
import com.sec.enterprise.knox.cloudmdm.smdms.server.NetworkOperation;
import com.sec.enterprise.knox.cloudmdm.smdms.server.NetworkOperationObserver;
import com.sec.enterprise.knox.cloudmdm.smdms.utilities.Log;
import com.sec.enterprise.knox.cloudmdm.smdms.utilities.Utils;
import com.sec.enterprise.knox.express.ExpressApp;
import com.sec.enterprise.knox.express.GuardService;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Drives the KNOX Express migration process.
 *
 */
public class MigrationEngine implements MigrationReenrollmentManager.EnrollmentCallback {

    private Context mContext = null;

    private static final String TAG = "MyKNOX" + ":MigrationEngine";

    /**
     * Static, so every engine instance sees the same value; stage 1 and stage 3 set it, the
     * runnable posted by afterEnrollment clears it, and stage 2 leaves it unchanged.
     */
    protected static boolean mInProgress = false; // true while a migration step is running

    /**
     * These three values are the only ones saveStateNumberToPersistent will write; afterEnrollment
     * stores STATE_REENROLL_DONE before it starts stage 2.
     */
    public static final int STATE_TRIGGERED = 0x01;  // Migration was triggered 
    public static final int STATE_REENROLL_DONE = 0x02; // Re-enrollment finished 
    public static final int STATE_PHASE_I_FINISHED = 0x03; // Migration (Phase I) finished

    public static final String MY_KNOX_JS_AGENT_PACKAGE_NAME = "com.sec.enterprise.knox.cloudmdm.smdms.agent.global.myknox";

    public static final String UPDATE_TOOL_PACKAGE_NAME = "com.sec.enterprise.knox.UpdateService";

    // Entities for storing the migration process state
    static final String MIGRATION_SP = "Migration_SP"; // SP file name
    /**
     * Read with a caller-supplied default by readStateNumberFromPersistent, so a device that has
     * never stored a state gets that default back.
     */
    static final String MIGRATION_ENGINE_STATE_SP_KEY = "state"; // SP key name holding the state number
    static final String MIGRATION_ACCOUNT_RESP_SP_KEY = "accountInformation"; // SP key name holding the account info response

    /**
     * Created only when getUmcDownloadUrl finds no stored URL and has to start a GSLB lookup.
     */
    private GslbLookupObserver mGslbObserver = null;
    /**
     * Cached download URL: once set, getUmcDownloadUrl returns it without touching GSLB, and
     * startUmcUpdate passes it to the installer.
     */
    private String mUmcDownloadUrl = null;

    /**
     * Holds this engine itself; each MigrationReenrollmentManager receives it, which is how
     * afterEnrollment gets called back.
     */
    private MigrationReenrollmentManager.EnrollmentCallback enrollCallback = null;

    /**
     * Set by registerInstallReceiver and needed by unregisterInstallReceiver to remove the same
     * receiver instance.
     */
    private BroadcastReceiver gLocalBroadcastReceiver = null;

    public MigrationEngine(Context in_ctx) {
        // Keeps the application context, so the engine does not hold on to the caller's own
        // context.
        mContext = in_ctx.getApplicationContext();
        enrollCallback = this;

    }

    /**
     * First step of migration.
     */
    public void executeStage1Triggered() {
        Log.d(TAG, "@executeStage1Triggered - running step 1 of 3 of migration..........");
        Utils.logCurrentThreadInfo(TAG);

        GuardService.increaseProcessPriority(mContext);

        setInProgressFlag(true);
        // Policy is tightened before any network work: the UMC admin is activated, installation of
        // this package is disabled and its runtime permissions are granted.
        stressPolicy();

        // Set a five-minute alarm for this migration step
        final long FIVE_MINUTES = 5 * 60 * 1000L;
        // 5 * 60 * 1000 = 300000 ms. Stage 2 arms this alarm again and stage 3 turns it off.
        MigrationAlarmManager.getInstance(mContext).turnOnAlarm(FIVE_MINUTES);

        // checkUmcUpdate returns true only when the update chain has taken over, either because a
        // header request was sent or because a GSLB lookup is pending; its callbacks then launch
        // re-enrollment. On false, re-enrollment starts here.
        boolean doUMC = checkUmcUpdate();
        if (!doUMC) {
            launchReenrollment();
        }
    }

    /**
     * This callback method is called when the reenrollment is completed.
     */
    @Override
    public void afterEnrollment() {
        Log.d(TAG, "@afterEnrollment");
        Utils.logCurrentThreadInfo(TAG);

        // When the shared handler is missing, a new HandlerThread is started and its handler
        // stored back into MigrationReceiver, so later posts reuse it.
        if (MigrationReceiver.theMainMigrationHandler == null) {
            Log.d(TAG, "@afterEnrollment - main migration Thread is null, recreating...");
            HandlerThread newthread = new HandlerThread("MKEF migration thread");
            newthread.start();
            MigrationReceiver.theMainMigrationHandler = new Handler(newthread.getLooper());
        }

        MigrationReceiver.theMainMigrationHandler.post(new Runnable() {

            @Override
            public void run() {
                Log.d(TAG, "@afterEnrollment - run");
                setInProgressFlag(false);
                // The state is saved before stage 2 starts, so stored progress already reads
                // STATE_REENROLL_DONE while the agent is being launched.
                saveStateNumberToPersistent(mContext, STATE_REENROLL_DONE);
                executeStage2ReenrollmentDone();
            }
        });
    }

    /**
     * Second step of this migration, executed after re-enrollment.
     */
    public void executeStage2ReenrollmentDone() {
        Log.d(TAG, "@executeStage2ReenrollmentDone - running stage 2 of 3 of migration..........");
        Utils.logCurrentThreadInfo(TAG);

        stressPolicy();
        GuardService.increaseProcessPriority(mContext);

        // Enabled here and disabled again in stage 3.
        FinalizeEnrollmentReceiver.enableFinalizeEnrollmentReceiver(mContext);

        Log.d(TAG, "@executeStage2ReenrollmentDone - resetting the alarm for launch agent!");
        final long FIVE_MINUTES = 5 * 60 * 1000L;
        // Re-arms the five-minute (300000 ms) alarm, now covering the agent launch.
        MigrationAlarmManager.getInstance(mContext).turnOnAlarm(FIVE_MINUTES);

        // Launch the MyKNOX agent
        MigrationReenrollmentManager.launchUmcAgent(mContext, MY_KNOX_JS_AGENT_PACKAGE_NAME);
    }

    /**
     * Last stage of migration phase I: disables the receivers, relaxes the policy
     * and stops the alarm.
     */
    public void executeStage3PhaseIFinished() {
        Log.d(TAG, "@executeStage3PhaseIFinished - running stage 3 of 3 (last) of migration phase I..........");
        Utils.logCurrentThreadInfo(TAG);

        GuardService.increaseProcessPriority(mContext);

        // Held true while receivers, policy and alarm are torn down, and cleared before priority
        // is lowered.
        setInProgressFlag(true);

        //this won't fire anymore
        MigrationReceiver.disableMigrationReceiver(mContext);
        FinalizeEnrollmentReceiver.disableFinalizeEnrollmentReceiver(mContext);
        // relaxPolicy blocks until the UMC admin is reported inactive, so the alarm is turned off
        // only after that.
        relaxPolicy();
        MigrationAlarmManager.getInstance(mContext).turnOffAlarm();

        setInProgressFlag(false);
        Log.d(TAG, "====================== MKEF MIGRATION (PHASE I) DONE ======================");

        GuardService.backToNormalPriority(mContext);
    }

    /**
     * Activates the UMC admin, blocks installation of this package and grants
     * its runtime permissions.
     */
    public static void stressPolicy() {
        Log.d(TAG, "@stressPolicy");
        // Uses the application singleton's context rather than an instance field, which lets these
        // static methods run without an engine.
        UMCAdmin.activateUMCAdmin(ExpressApp.getInstance().getApplicationContext());

        EnterpriseDeviceManager edm = (EnterpriseDeviceManager) ExpressApp.getInstance()
                .getApplicationContext().getSystemService("enterprise_policy");
        ApplicationPolicy appPol = edm.getApplicationPolicy();
        // Disables installation for this app's own package name.
        appPol.setApplicationInstallationDisabled(ExpressApp.getInstance().getApplicationContext()
                .getPackageName());

        PermissionManager.forceAllowRuntimePermission(ExpressApp.getInstance().getApplicationContext(), ExpressApp
                .getInstance().getApplicationContext().getPackageName(), null);

        Log.d(TAG, "@stressPolicy - done");
    }

    /**
     * Deactivates the UMC admin and waits until it is no longer active.
     */
    public static void relaxPolicy() {
        Log.d(TAG, "@relaxPolicy");

        int waitCount = 0;
        Context appContext = ExpressApp.getInstance().getApplicationContext();
        UMCAdmin.deactivateUMCAdmin(appContext);

        EnterpriseDeviceManager edm = (EnterpriseDeviceManager) appContext
                .getSystemService("enterprise_policy");
        ComponentName cn = new ComponentName(appContext, UMCAdmin.class);

        // Polls every 100 ms until isAdminActive returns false, blocking the calling thread
        // meanwhile; an interrupt is only logged and the loop keeps polling.
        while (edm.isAdminActive(cn)) {
            ++waitCount;
            try {
                Log.d(TAG, "@relaxPolicy, wait.....[" + waitCount + "]");
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Log.d(TAG, "@relaxPolicy - exception in the loop");
                e.printStackTrace();
            }
        }

        Log.d(TAG, "@relaxPolicy - done");
    }

    /**
     * Saves the given migration state into persistent storage.
     */
    public static void saveStateNumberToPersistent(Context ctx, int stateNumber) {
        Log.d(TAG, "@saveStateNumberToPersistent -> " + stateNumber);

        // Any value other than 1, 2 or 3 is logged and nothing is written, so the previously
        // stored state stays.
        if (stateNumber != STATE_TRIGGERED
                && stateNumber != STATE_REENROLL_DONE
                && stateNumber != STATE_PHASE_I_FINISHED) {
            Log.d(TAG, "@saveStateNumberToPersistent - illegal state number! ");
        }
        else {
            Log.d(TAG, "@saveStateNumberToPersistent - saving state...");
            SharedPreferences.Editor editor = ctx
                    .getApplicationContext().getSharedPreferences(MIGRATION_SP, Context.MODE_PRIVATE)
                    .edit();
            editor.putInt(MIGRATION_ENGINE_STATE_SP_KEY, stateNumber);
            // commit writes synchronously, so the state is on disk before the method returns.
            editor.commit();
            Log.d(TAG, "@saveStateNumberToPersistent - state saved");
        }
    }

    public static void setInProgressFlag(boolean desiredValue) {
        Log.d(TAG, "@setInProgressFlag - desired value = " + desiredValue);
        mInProgress = desiredValue;
    }

    public static int readStateNumberFromPersistent(Context ctx, int defaultValue) {
        Log.d(TAG, "@readStateNumberFromPersistent");

        // Returns defaultValue when the key was never written.
        int stateNumber = ctx
                .getApplicationContext().getSharedPreferences(MIGRATION_SP, Context.MODE_PRIVATE)
                .getInt(MIGRATION_ENGINE_STATE_SP_KEY, defaultValue);
        Log.d(TAG, "@readStateNumberFromPersistent - val = " + stateNumber);
        return stateNumber;
    }

    private static void extractAPK(InputStream in, OutputStream out) {
        Log.d(TAG, "@extractAPK");
        byte[] buffer = new byte[1024];
        int read = 0;
        try {
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
        catch (Throwable e) {
            Log.d(TAG, "@extractAPK - exception caught");
            e.printStackTrace();
        }
        Log.d(TAG, "@extractAPK - done");
    }

    public boolean doUmcUpdate() {
        // Starts true and turns false only when building or issuing the header request throws. A
        // null URL also leaves it true, because the GSLB lookup started by getUmcDownloadUrl
        // continues the flow through GslbLookupObserver.
        boolean result = true;
        long jobId;

        ExpressApp.getInstance().readParams();
        mUmcDownloadUrl = getUmcDownloadUrl();

        Log.d(TAG, "download url: " + mUmcDownloadUrl);

        if (mUmcDownloadUrl != null) {
            try {
                // Positive Job Id
                jobId = System.currentTimeMillis();
                // The job id is the current time in milliseconds, which keeps it positive.
                ContentTransferManager downloadMgr;
                downloadMgr = new ContentTransferManager(mContext, jobId,
                        new DownloadHeader() {

                            @Override
                            public void onStart(long jobId) {

                            }

                            @Override
                            public void onSuccess(ContentTransferManagerResponseInfo responseInfo) {
                                boolean isUpdateAvailable = false;

                                Log.d(TAG, "DownloadHeader: success ");
                                if (responseInfo != null && responseInfo.getResponseBundle() != null) {
                                    responseInfo.print();
                                    // The version is read from the x-amz header first, falling
                                    // back to the x-ms header when that one is absent.
                                    String latestVersion = responseInfo.response
                                            .getString("x-amz-meta-apk-version");
                                    if (latestVersion == null) {
                                        // Fall back to the Azure header
                                        Log.d(TAG, "Try Azure");
                                        latestVersion = responseInfo.response
                                                .getString("x-ms-meta-apkversion");
                                    }

                                    Log.d(TAG, "latestVersion on the server: " + latestVersion);
                                    String currentVersion = getUMCVersion();
                                    // An update is considered only when both versions are
                                    // non-empty; currentVersion is null whenever getUMCVersion
                                    // rejects the installed version, and then re-enrollment runs
                                    // without updating.
                                    if (latestVersion != null && !latestVersion.isEmpty() &&
                                            currentVersion != null && !currentVersion.isEmpty()) {

                                        isUpdateAvailable = ExpressApp.isUpdateAvailable(latestVersion,
                                                currentVersion);
                                    }
                                }

                                // Either outcome continues the migration: startUmcUpdate
                                // re-enrolls once the install response arrives, otherwise
                                // re-enrollment starts now.
                                if (isUpdateAvailable) {
                                    startUmcUpdate();
                                }
                                else {
                                    launchReenrollment();
                                }
                            }

                            @Override
                            public void onFailure(ContentTransferManagerResponseInfo responseInfo) {
                                Log.e(TAG, "onFailure: ");

                                // A failed header request does not stop migration; it falls
                                // through to re-enrollment.
                                launchReenrollment();

                            }

                            @Override
                            public void onProgress(long jobId, int bytesWritten, long totalSize) {

                            }

                        });

                // Both header names are registered before the request, matching the two names
                // onSuccess reads.
                downloadMgr.addTagsToResponseInfo("x-amz-meta-apk-version");
                downloadMgr.addTagsToResponseInfo("x-ms-meta-apkversion");

                // Destination path under the app's files directory, built from
                // ExpressApp.UMC_APK_NAME.
                String filepath = mContext.getFilesDir().getPath() + "/"
                        + ExpressApp.UMC_APK_NAME;
                downloadMgr.head(mUmcDownloadUrl, filepath);
            }
            catch (Exception e) {
                // Returning false tells the caller to start re-enrollment itself.
                result = false;
            }
        }

        return result;
    }

    /**
     * Returns the installed UMC version name only for versions below 1.6. Example: "1.5.3" splits
     * into [1,5,3], major 1 and minor 5 both pass, so it is returned; "1.6" fails the minor >= 6
     * test and "2" fails major > 1, both giving null. A missing package also gives null.
     */
    private String getUMCVersion() {
        String versionName;
        try {
            PackageInfo pInfo =
                    mContext.getPackageManager().getPackageInfo(ExpressApp.UMC_PACKAGE_NAME, 0);
            versionName = pInfo.versionName;
            // The dot is escaped because split takes a regular expression.
            String[] versionParts = versionName.trim().split("\\.");
            if (versionParts.length < 2) {
                if (Integer.parseInt(versionParts[0]) > 1) {
                    versionName = null;
                }
            }
            else {
                if (Integer.parseInt(versionParts[0]) > 1) {
                    versionName = null;
                }
                else if (Integer.parseInt(versionParts[1]) >= 6) {
                    versionName = null;
                }
            }
        }
        catch (PackageManager.NameNotFoundException e) {
            versionName = null;
        }

        return versionName;
    }

    /**
     * Listens through the local broadcast manager for the installer's INSTALL_APP_RESPONSE action.
     */
    private void registerInstallReceiver() {
        gLocalBroadcastReceiver = new CoreLocalReceiver();
        IntentFilter localReceiverIntent = new IntentFilter();
        localReceiverIntent.addAction(AgentInstaller.INSTALL_APP_RESPONSE);
        LocalBroadcastManager.getInstance(mContext).registerReceiver(gLocalBroadcastReceiver,
                localReceiverIntent);
    }

    private void unregisterInstallReceiver() {
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(gLocalBroadcastReceiver);
    }

    private void startUmcUpdate() {
        // The receiver is registered first so it is in place when the installer responds.
        registerInstallReceiver();
        AgentInstaller installer = new AgentInstaller(mContext);
        installer.startMdmAgentInstall(mUmcDownloadUrl, ExpressApp.UMC_APK_NAME);
        Log.d(TAG, "started Umc update ");
    }

    private void launchReenrollment() {
        // A new manager is built for each attempt, with this engine as the callback that receives
        // afterEnrollment.
        MigrationReenrollmentManager reenrollmentManager =
                new MigrationReenrollmentManager(mContext, enrollCallback);
        reenrollmentManager.launchReenrollment();
    }

    private class GslbLookupObserver implements NetworkOperationObserver {

        @Override
        public void onNetworkOperationSuccess(NetworkOperation operation) {
            Log.d(TAG, "GslbLookupObserver:onNetworkOperationSuccess " + operation);
            // Only a GSLB_UMC_LOOKUP result is handled; for other operations the observer stays
            // registered and keeps waiting.
            switch (operation) {
                case GSLB_UMC_LOOKUP:
                    GSLBManager.getInstance().removeObserver(this);
                    // The freshly stored URL is formatted and cached, so doUmcUpdate's call to
                    // getUmcDownloadUrl returns it without another lookup.
                    mUmcDownloadUrl =
                            formUmcDownloadUrl(GSLBManager.getStoredUrl(mContext,
                                    "umc-cdn"));
                    if (mUmcDownloadUrl != null) {
                        // doUmcUpdate returns false only when the header request throws;
                        // re-enrollment then starts here.
                        if (!doUmcUpdate()) {
                            launchReenrollment();
                        }
                    }
                    else {
                        launchReenrollment();
                    }
                    break;
                default:
                    Log.d(TAG, "onNetworkOperationSuccess: GSLB UMC lookup not received ");
                    break;
            }

        }

        @Override
        public void onNetworkOperationFailure(NetworkOperation operation, NetworkOperation.ReturnCode result,
                int returnCode) {
            Log.e(TAG, "GslbLookupObserver:onNetworkOperationFailure: " + operation);
            // Any failure removes the observer and continues straight to re-enrollment.
            GSLBManager.getInstance().removeObserver(this);
            launchReenrollment();

        }

        @Override
        public Enum<?> onPropertyChange(Enum<?> property) {
            return null;
        }

    }

    private String getUmcDownloadUrl() {
        // A cached URL wins. Otherwise the stored GSLB entry is formatted and cached, and if none
        // is stored a lookup is started whose result arrives later through mGslbObserver.
        if (mUmcDownloadUrl != null)
            return mUmcDownloadUrl;
        else {
            mUmcDownloadUrl = GSLBManager.getStoredUrl(mContext, "umc-cdn");
            if (mUmcDownloadUrl != null && !mUmcDownloadUrl.isEmpty()) {
                mUmcDownloadUrl = formUmcDownloadUrl(mUmcDownloadUrl);
            }
            else {
                mGslbObserver = new GslbLookupObserver();
                GSLBManager gslbMger = GSLBManager.getInstance();
                gslbMger.addObserver(mGslbObserver);
                gslbMger.GslbLookup(mContext, "umc-cdn");
                Log.d(TAG, "GslbLookup for umc started ");
            }
            // When a lookup had to be started, this returns the stored value unchanged, which is
            // null when no entry was stored.
            return mUmcDownloadUrl;
        }
    }

    /**
     * Empty base that the anonymous header callback in doUmcUpdate extends.
     */
    private abstract class DownloadHeader implements ContentTransferManagerCallback {

    }

    private String formUmcDownloadUrl(String url) {
        String umcUrl = null;
        if (url != null) {
            // Example: a stored base "B" becomes "B/latest" followed by the build-type postfix
            // from Utils; a null base stays null.
            umcUrl = url + "/latest" + Utils.getBuildTypePostFix();
        }
        return umcUrl;
    }

    public boolean checkUmcUpdate() {

        // Low memory or no data connection makes this return false, so stage 1 re-enrolls without
        // an update. An installed UMC version that getUMCVersion rejects, including a missing
        // package, has the same result.
        boolean result = false;
        if (!ExpressApp.isInternalMemoryAvailable()) {
            Log.d(TAG, "ERR NO MEM");
        }
        else if (!Utils.isDataConnectionAvailable()) {
            Log.d(TAG, "ERR NO NETWORK");
        }
        else if (getUMCVersion() == null) {
            result = false;
        }
        else {
            // the lookup and the header request are pinned, so the pins are fetched first
            Pinning.getInstance(mContext).queryAndSaveCertificates();
            result = doUmcUpdate();
        }

        return result;
    }

    /**************** CoreLocalReceiver *******************/

    private class CoreLocalReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                Log.d(TAG, "CoreLocalReceiver:" + intent.toString());
                // No extras of the response are inspected: whatever the install result, the
                // receiver unregisters itself and re-enrollment starts.
                if (intent.getAction().equals(AgentInstaller.INSTALL_APP_RESPONSE)) {
                    unregisterInstallReceiver();
                    launchReenrollment();
                }
            }
        }

    }

}
