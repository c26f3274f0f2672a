/*
 * Runs a guided enrollment of the device into a container workspace. UI callbacks and network
 * results become StateMessage values, which are posted to a Handler and handled by whichever State
 * constant is current, idle or enrollment. Enrollment runs through an optional version check, the
 * EULA, e-mail and PIN or password steps, device enrollment and license check, and application
 * selection, then downloads and installs an agent APK. The install result comes back as a local
 * broadcast, which leads to admin activation and finalizeEnrollment. All data lives in static
 * fields shared with the State constants, and getInstance stays null until initializeInstance
 * runs.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.myknox;

import android.app.ActivityManager;
import android.app.enterprise.ApplicationPolicy;
import android.app.enterprise.EnterpriseDeviceManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sec.enterprise.knox.express.R;
import com.samsung.android.knox.libknoxwrapper.EnterpriseKnoxManagerWrapper;
import com.samsung.android.knox.myknoxexpress.wrapperlibrary.PersonaManagerWrapper;
import com.sec.enterprise.AppIdentity;
import com.sec.enterprise.knox.cloudmdm.smdms.agent.AgentManager;
import com.sec.enterprise.knox.cloudmdm.smdms.agent.EnrollmentInfo;
import com.sec.enterprise.knox.cloudmdm.smdms.core.DeviceVersionChecker;
import com.sec.enterprise.knox.cloudmdm.smdms.core.LicenseManager;
import com.sec.enterprise.knox.cloudmdm.smdms.core.Profile;
import com.sec.enterprise.knox.cloudmdm.smdms.myknox.ui.MyKnoxEnrollmentActivity;
import com.sec.enterprise.knox.cloudmdm.smdms.myknox.ui.MyKnoxUserInterface;
import com.sec.enterprise.knox.cloudmdm.smdms.myknox.ui.MyKnoxUserInterfaceCallback;
import com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.UMCAdmin;
import com.sec.enterprise.knox.cloudmdm.smdms.security.CloudMDMSecurity;
import com.sec.enterprise.knox.cloudmdm.smdms.server.AsyncNetworkClient;
import com.sec.enterprise.knox.cloudmdm.smdms.security.Pinning;
import com.sec.enterprise.knox.cloudmdm.smdms.security.SecurityUtils;
import com.sec.enterprise.knox.cloudmdm.smdms.server.GSLBManager;
import com.sec.enterprise.knox.cloudmdm.smdms.server.MDMManager;
import com.sec.enterprise.knox.cloudmdm.smdms.server.MDMOperations;
import com.sec.enterprise.knox.cloudmdm.smdms.server.NetworkOperation;
import com.sec.enterprise.knox.cloudmdm.smdms.server.NetworkOperationObserver;
import com.sec.enterprise.knox.cloudmdm.smdms.server.ProxyManager;
import com.sec.enterprise.knox.cloudmdm.smdms.server.ServerConstants;
import com.sec.enterprise.knox.cloudmdm.smdms.server.ServerUtils;
import com.sec.enterprise.knox.cloudmdm.smdms.server.models.gateway.ProfileInfo;
import com.sec.enterprise.knox.cloudmdm.smdms.server.models.mdm.Device;
import com.sec.enterprise.knox.cloudmdm.smdms.utilities.Log;
import com.sec.enterprise.knox.cloudmdm.smdms.utilities.Utils;
import com.sec.enterprise.knox.express.ExpressApp;
import com.sec.enterprise.knox.express.FinalizeFreshEnrollmentReceiver;
import com.sec.enterprise.knox.express.GuardService;
import com.sec.enterprise.knox.express.MyKnoxExpressContentProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Single manager object that receives three kinds of callbacks: network results from the proxy,
 * MDM and version checker, license activation results, and enrollment UI events. Almost every
 * callback just forwards a StateMessage to mState.processMessage, so the actual decisions live in
 * the State enum further down.
 */
public class MyKnoxManager implements NetworkOperationObserver, LicenseManager.LicenseActivationCallback, MyKnoxUserInterfaceCallback {

    private static final String TAG = "MyKNOX:MyKnoxManager";

    /**
     * Assigned by the constructor itself and read by getInstance; it stays null until
     * initializeInstance has run once.
     */
    private static MyKnoxManager mInstance = null;
    /**
     * Application object used as the Context for every system service, broadcast, string lookup
     * and helper call in this class.
     */
    private static ExpressApp gCore;
    /**
     * Holds the account and profile information returned by the create-account and challenge
     * calls; getProfileInfo is read at nearly every later step, so these calls must have succeeded
     * before enrollment or install starts.
     */
    private static ProxyManager gProxyManager;

    // UI Related
    private static MyKnoxUserInterface gUserInterface;

    /**
     * Current state of the enrollment machine; starts idle and changes through State.changeState,
     * except resetCurrentState, which assigns it directly.
     */
    private static State mState = State.STATE_MY_KNOX_IDLE;


    /**
     * Agent package name taken from AgentManager only on the MY_KNOX install path; while it is
     * null, finalizeEnrollment hands a null package to launchUmcAgent and
     * onLicenseActivationStatus skips the server-side removal.
     */
    private static String mUmcAgentPackageName = null;

    /**
     * Push registration id stored by onDeviceRegistered and cleared whenever the idle state is
     * entered.
     */
    private static String mGcmId = null;
    /**
     * Agent download URL, set when the install starts and not cleared on idle, so
     * onRetryDialogResult can restart the same download after a failure.
     */
    private static String mMdmClientDownloadUrl = null;

    /**
     * Program name given to initializeInstance; "MY_KNOX" selects the jsagent.apk path, and any
     * other value selects vendor.apk and makes finalizeEnrollment replace the profile id with the
     * app secret.
     */
    private static String mProgram = null;

    /*
        * Used to ensure thread lock.
        */
    private static Object mLock = new Object();

    /**
     * Last screen the flow displayed; bringUiToForeground redraws it, processNetworkError uses it
     * to choose between wrong-password and wrong-PIN text, and finalizeEnrollment persists its
     * numeric value.
     */
    private static CurrentScreen mCurrentScreen = CurrentScreen.NONE;

    /**
     * Created in the constructor, so it is bound to the looper of the thread that built the
     * manager; every StateMessage and the delayed version lookup run on that looper in posting
     * order.
     */
    private static Handler mHandler;

    /**
     * Cookie object that onLicenseActivationStatus casts back to read which profile to finalize
     * and whether the installed app should also be launched.
     */
    static class AdminData {
        /**
         * Passed as launchAgent to finalizeEnrollment; when true, a fresh app secret is generated
         * and the LAUNCH_APP broadcast is sent.
         */
        boolean hasAgent;

        ProfileInfo profile;
    }

    // Broadcast manager listeners
    private static CoreLocalReceiver gLocalBroadcastReceiver = null;

    // MyKnox details taken from the UI
    private static String mEmail = null;
    /**
     * Cleared on idle entry together with mAuthType; neither is read anywhere else in this class.
     */
    private static String mGroup = null;
    private static ServerConstants.AUTH_SCHEME mAuthType = null;
    /**
     * JSON text built by Utils.buildUserCredsObject from the entered username and password;
     * getMdmAgentUrl turns a null value into an empty string before launchApp sends it as an
     * extra.
     */
    private static String mUserCred = null;
    /**
     * Base64 (NO_WRAP) of "username:password" with both parts trimmed; passed to every
     * enrollDevice call.
     */
    private static String mUserCredsB64 = null;
    private static String mSppId = null;
    /**
     * MDM server URL from the profile, kept so bringUiToForeground can redraw the password screen
     * with the same URL.
     */
    private static String mMdmUrl = null;
    /**
     * Text form of the device management payload, set by getMdmAgentUrl and sent as APP_PAYLOAD by
     * launchApp; idle entry does not clear it.
     */
    private static String mAppPayload = null;

    // MyKnox Enrollment details taken from container's user
    private static ArrayList<String> mApplications;

    /**
     * Certificate helper; init is called once in the constructor and again before each
     * create-account or challenge request.
     */
    private static CloudMDMSecurity mSecurity;

    /**
     * Returns null before initializeInstance; checkContainerSetupWizard and the State constants
     * dereference the instance without checking.
     */
    public static final MyKnoxManager getInstance() {
        return mInstance;
    }

    /**
     * Only the first call creates the manager; later calls return the existing instance and ignore
     * their arguments, including a different program name.
     */
    public static final MyKnoxManager initializeInstance(ExpressApp core, String progName) {
        synchronized (mLock) {
            if (mInstance == null) {
                mInstance = new MyKnoxManager(core, progName, null);
            }
        }
        return mInstance;
    }

    /**
     * The e-mail argument is always null when called from initializeInstance. The Handler is
     * created here, so this must run on a thread that has a Looper.
     */
    private MyKnoxManager(ExpressApp core, String program, String email) {
        Log.d(TAG, "MyKnoxManager");
        mInstance = this;
        gCore = core;

        // The activity is given this object as its callback target, so UI events reach the state
        // machine even when the activity is recreated.
        gUserInterface = MyKnoxUserInterface.initializeInstance(gCore);
        // Register the MyKNOX init's callback in MyKNOX activity.
        MyKnoxEnrollmentActivity.setCoreCallback(this);
        mSecurity = CloudMDMSecurity.getInstance(gCore);
        mSecurity.init();

        // The receiver is only constructed here; it starts listening when registerInstallReceiver
        // is called just before an agent install.
        gLocalBroadcastReceiver = new CoreLocalReceiver();
        gProxyManager = new ProxyManager();

        mEmail = email;
        mHandler = new Handler();
        mProgram = program;
    }

    /**
     * Handles the local INSTALL_APP_RESPONSE broadcast sent after an agent download and install
     * attempt, whether the broadcast comes from the installer or from GslbLookupObserver.
     */
    public class CoreLocalReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent != null) {
                Log.d(TAG, "CoreLocalReceiver:" + intent.toString());
                if (intent.getAction() == "com.sec.enterprise.knox.cloudmdm.smdms.INSTALL_APP_RESPONSE") {
                    // Unregistering on every response means each install attempt gets exactly one
                    // result; the retry path in onRetryDialogResult registers the receiver again
                    // before restarting.
                    unregisterInstallReceiver();
                    // A missing status extra reads as 0 and is treated the same as a successful
                    // install.
                    int installStatus = intent
                            .getIntExtra("status",
                                    0);
                    if (installStatus != 0) {
                        // The message starts as the download failure text and is replaced by later
                        // matches: -2 gives install failed, the pinning code gives the pinning
                        // text, and -3 gives the network text. For example, status -3 from a
                        // failed GSLB lookup ends up showing the network error.
                        int msgId = com.sec.enterprise.knox.express.R.string.mdm_agent_dld_failed;
                        if (installStatus == -2) {
                            Log.d(TAG, "INSTALL_ERROR_INSTALL");
                            msgId = com.sec.enterprise.knox.express.R.string.mdm_agent_install_failed;
                        }
                        if (installStatus == AsyncNetworkClient.PINNING_ERROR_CODE) {
                            Log.d(TAG, "PINNING_ERROR_CODE");
                            msgId = com.sec.enterprise.knox.express.R.string.error_msg_server_pinning_problem;
                        }
                        if (installStatus == -3) {
                            Log.d(TAG, "INSTALL_ERROR_INTERNAL");
                            msgId = R.string.error_msg_network;
                        }

                        // The user's answer to this dialog comes back through onRetryDialogResult,
                        // which either restarts the download or returns to idle.
                        gUserInterface.showRetryDialog(
                                com.sec.enterprise.knox.express.R.string.error_title_general,
                                msgId,
                                com.sec.enterprise.knox.express.R.string.retry_button,
                                R.string.mk_cancel);
                    } else { // install was successful
                        Log.d(TAG, "@onReceive MDM agent installation (MY_KNOX china case = UMC JS Agent) no error");
                        // A null package name is passed on as is; handleMdmAgentInstallStatus then
                        // skips admin activation and permission granting but still finalizes.
                        String packageName = intent.getStringExtra("packageName");
                        Log.d(TAG, "Core local receiver - packagename : " + packageName);
                        // Activate the installed agent as admin and finalize the enrollment
                        handleMdmAgentInstallStatus(packageName);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Returns the static UI instance created in the constructor.
     */
    public MyKnoxUserInterface getUserInterface() {
        return this.gUserInterface;
    }

    /**
     * Assigns idle directly, so neither the enrollment onExit cleanup nor the idle onEntry reset
     * runs, and the stored fields keep their values.
     */
    public void resetCurrentState() {
        mState = State.STATE_MY_KNOX_IDLE;
        Log.d(TAG, "resetCurrentState" + mState);
    }

    /**
     * Returns true only after finding a running task whose base activity belongs to the container
     * setup wizard package and confirming no container exists yet; in that case it restarts the
     * wizard activity. Any exception, including a null getInstance, is logged and gives false.
     */
    public static boolean checkContainerSetupWizard() {
        Log.d(TAG, "checkContainerSetupWizard - and relaunch if running");
        try {
            String knoxSetupWizardPkgName = "com.sec.knox.knoxsetupwizardclient";
            String setupWizardActivityName = "com.sec.knox.knoxsetupwizardclient.SetupWizardRootActivity";

            boolean isRunning = false;
            ActivityManager activityManager = (ActivityManager) ExpressApp.getInstance().getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
            // Integer.MAX_VALUE requests every task the system is willing to report; only the
            // package of each task's base activity is compared, ignoring case.
            List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(Integer.MAX_VALUE);
            for (ActivityManager.RunningTaskInfo task : tasks) {
                if (knoxSetupWizardPkgName.equalsIgnoreCase(task.baseActivity.getPackageName())) {
                    Log.d(TAG, "Container SetupWizard is running, back to the setup wizard");
                    isRunning = true;
                    break;
                }
            }

            // An existing container means the wizard already finished its job, so the wizard is
            // not brought forward.
            if (isRunning) {
                if (getInstance().isContainerPresent()) {
                    Log.d(TAG, "Container SetupWizard is running, but myKnox container is presented");
                    isRunning = false;
                }
            }

            if (isRunning) {
                Intent bringSetupWizardToForeground = new Intent();
                bringSetupWizardToForeground.setClassName(knoxSetupWizardPkgName, setupWizardActivityName);
                // NEW_TASK is needed because the activity is started from the application context,
                // not from an activity.
                bringSetupWizardToForeground.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                ExpressApp.getInstance().getApplicationContext().startActivity(bringSetupWizardToForeground);

                return true;
            }
        } catch (Exception e) {
            Log.d(TAG, "checkContainerSetupWizard, exception message: " + e.getMessage());
            e.printStackTrace();
        }
        Log.d(TAG, "Container setup wizard is not running");
        return false;

    }

    /**
     * Three outcomes. If the persisted screen is WORKSPACE_CREATION, the workspace screen is
     * redrawn and the setup wizard may be reopened. If no enrollment is running, a launch message
     * is posted. Otherwise the screen of the running enrollment is redrawn.
     */
    public void startMyKnoxEnrollment() {
        Log.d(TAG, "startMyKnoxEnrollment: state  " + mState);

        if (FinalizeFreshEnrollmentReceiver.readCurrentScreenState() == CurrentScreen.WORKSPACE_CREATION.getValue()) {
            mCurrentScreen = CurrentScreen.WORKSPACE_CREATION;
            bringUiToForeground();
            checkContainerSetupWizard();
        } else if (mState != State.STATE_MY_KNOX_ENROLLMENT) {
            // The launch message is handled asynchronously on mHandler; only the idle state
            // accepts it, and idle changes to the enrollment state.
            mState.processMessage(StateMessage.MSG_MY_KNOX_ENROLLMENT_LAUNCH, null);
        } else {
            bringUiToForeground();
        }
    }

    /**
     * Redraws the UI for mCurrentScreen using the stored e-mail and MDM URL; NONE shows nothing,
     * for example right after idle entry resets the screen.
     */
    private void bringUiToForeground() {
        Log.d(TAG, "bringUiToForeground");

        switch (mCurrentScreen) {
            case EULA:
                gUserInterface.showEulaScreen();
                break;
            case EMAIL_SELECTION:
                gUserInterface.showEmailSelectionScreen(mEmail);
                break;
            case PASSWORD_VERIFICATION:
                gUserInterface.showPasswordVerificationScreen(mEmail, mMdmUrl);
                break;
            case PIN_VERIFICATION:
                gUserInterface.showPinVerificationScreen(mEmail);
                break;
            case APPLICATION_SELECTION:
                gUserInterface.showApplicationSelectionScreen();
                break;
            case WORKSPACE_CREATION:
                gUserInterface.showWorkspaceCreationScreen();
                break;
            case NONE:
                break;
            default:
                Log.e(TAG, "something wrong!");
                break;
        }
    }

    /**
     * Uses LocalBroadcastManager, so only broadcasts sent inside this process reach the receiver.
     * Callers register before starting an install so the response cannot arrive before anyone is
     * listening.
     */
    private void registerInstallReceiver() {
        IntentFilter localReceiverIntent = new IntentFilter();
        localReceiverIntent
                .addAction("com.sec.enterprise.knox.cloudmdm.smdms.INSTALL_APP_RESPONSE");

        LocalBroadcastManager.getInstance(gCore).registerReceiver(
                gLocalBroadcastReceiver, localReceiverIntent);
    }

    private void unregisterInstallReceiver() {
        LocalBroadcastManager.getInstance(gCore).unregisterReceiver(
                gLocalBroadcastReceiver);
    }

    /**
     * Finishes an enrollment once the agent is installed or the license is activated. It
     * optionally launches the app with a new secret, builds a Profile, applies agent policies, and
     * hands enrollment data to the UMC agent. A null profile only logs a warning, and nothing else
     * happens.
     */
    private void finalizeEnrollment(ProfileInfo profile, ArrayList<String> permissions, String packageName, boolean launchAgent, int klm, int elm) {
        Log.d(TAG, "@finalizeEnrollment - mProgram = " + mProgram);
        Log.d(TAG, "@finalizeEnrollment - mUmcAgentPackageName = " + mUmcAgentPackageName);

        if (profile == null) {
            Log.w(TAG, "finalizeEnrollment: profile is null ");

        } else {
            String appSecret = null;
            if (launchAgent) {
                Log.d(TAG, "finalizeEnrollment: launchAgent ");
                // generate the app secret.
                appSecret = CloudMDMSecurity.getSecureRandomNumber(32);
                launchApp(packageName, appSecret, klm, elm);

            } else {
                Utils.showToast(gCore, R.string.mk_enrollment_complete);
                Log.d(TAG, "finalizeEnrollment: enrollment comlpete ");
            }

            // The proxy's profile info is read again here; for non-MY_KNOX programs its id is
            // overwritten with the app secret before it goes into the Profile.
            ProfileInfo pInfo = gProxyManager.getProfileInfo();

            if (!mProgram.equals("MY_KNOX")) {
                pInfo.setId(appSecret);
            }

            Profile prof = new Profile(pInfo, mEmail, MDMManager.getInstance()
                    .getDevice(), profile.getProfileIcon(), packageName,
                    appSecret, mUmcAgentPackageName);

            // The MDM certificate is optional; mdmCerts stays null unless the management section
            // holds a certificate with PEM text.
            String mdmCerts = null;
            if (profile.getManagement().getCertificate() != null
                    && profile.getManagement().getCertificate().getPem() != null) {
                mdmCerts = profile.getManagement().getCertificate().getPem();
            }

            // The finalize receiver component is enabled before the UMC agent receives its
            // enrollment intent.
            FinalizeFreshEnrollmentReceiver.enableReceiver(ExpressApp.getInstance().getApplicationContext());
            Log.d(TAG, "Always Launch UMCJSAGent");
            // Agent policies are applied before launchUmcAgent sends the enrollment broadcast, so
            // they are already set when the agent starts.
            AgentManager.getInstance(gCore).applyUmcAgentPolicies(
                    mUmcAgentPackageName, packageName);
            launchUmcAgent(mUmcAgentPackageName, prof, permissions, klm, elm, mUserCred, mdmCerts);

            // Persists the current screen's number; on the install receiver path this is
            // WORKSPACE_CREATION, which startMyKnoxEnrollment later reads back to redraw the
            // workspace screen.
            FinalizeFreshEnrollmentReceiver.saveCurrentScreenState(mCurrentScreen.getValue());
            Log.d(TAG, "~~~~ Finalize enrollment done ~~~~");
        }
    }

    /**
     * Idle treats any message other than launch as unhandled and shuts the app down, so the
     * completion message is only posted while an enrollment is running.
     */
    public void processEnrollmentDoneMessage() {
        if (mState != State.STATE_MY_KNOX_IDLE) {
            mState.processMessage(StateMessage.MSG_ENROLLMENT_COMPLETE, null);

        } else {
            Log.d(TAG, "@processEnrollmentMessage - idle - do nothing");
        }
    }

    /**
     * Runs after a successful agent install. It activates the package as device admin, grants
     * runtime permissions on M and later when launcher data exists, then finalizes with
     * launchAgent true and license codes of -1. The profile comes from the proxy, and no license
     * activation is requested here.
     */
    private void handleMdmAgentInstallStatus(String packageName) {
        ProfileInfo profile = gProxyManager.getProfileInfo();

        Log.d(TAG, "@handleMdmAgentInstallStatus");
        if (packageName != null) {
            Log.d(TAG,
                    "@handleMdmAgentInstallStatus - now activating UMCJSAgent/MYKNOXMANAGER admin!");
            Utils.activateAdminInPackage(gCore, packageName);

            if ((ExpressApp.mLauncherData != null)
                    && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
                Log.d(TAG,
                        "@handleMdmAgentInstallStatus - now grant runtime permission UMCJSAgent/MYKNOXMANAGER admin!");

                // We need to grant all RunTime Permissions after installing the
                // APK
                UMCAdmin.activateUMCAdmin(gCore);

                EnterpriseDeviceManager edm = (EnterpriseDeviceManager) gCore
                        .getSystemService("enterprise_policy");
                ApplicationPolicy appPol = edm.getApplicationPolicy();

                appPol.applyRuntimePermissions(new AppIdentity(packageName, null), null,
                        1);

                UMCAdmin.deactivateUMCAdminIfNotRequired(gCore);
            }
        }

        Log.d(TAG,
                "@handleMdmAgentInstallStatus - no more activating license");

        Log.d(TAG,
                "@handleMdmAgentInstallStatus - right to finalizeEnrollment");
        finalizeEnrollment(profile, null, packageName, true, -1, -1);

    }

    /**
     * Picks the agent download URL: the device's management agent href if it is non-empty,
     * otherwise the profile's, otherwise null. As side effects it turns a null mUserCred into an
     * empty string and copies the device payload into mAppPayload.
     */
    private String getMdmAgentUrl() {
        String mdmAgentUrl = null;
        Device device = MDMManager.getInstance().getDevice();
        if (mUserCred == null) {
            mUserCred = "";
        }
        if (device != null && device.getManagement() != null && device.getManagement().getPayload() != null) {
            mAppPayload = device.getManagement().getPayload().toString() ;
        }
        if (device != null && device.getManagement() != null
                && device.getManagement().getAgent() != null
                && device.getManagement().getAgent().getHref() != null
                && device.getManagement().getAgent().getHref().isEmpty() == false) {
            mdmAgentUrl = device.getManagement().getAgent().getHref();
        } else {
            ProfileInfo profile = gProxyManager.getProfileInfo();
            if (profile != null && profile.getManagement() != null
                    && profile.getManagement().getAgent() != null
                    && profile.getManagement().getAgent().getHref() != null
                    && profile.getManagement().getAgent().getHref().isEmpty() == false) {
                mdmAgentUrl = profile.getManagement().getAgent().getHref();
            }
        }
        return mdmAgentUrl;
    }

    /**
     * Broadcasts LAUNCH_APP to the given package with credentials, payload, license error codes,
     * app secret, the stored segp-api and umc-cdn URLs, and the selected container applications.
     * FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach an app that has never run since
     * install.
     */
    private void launchApp(String packageName, String appSecret, int klm, int elm) {
        Intent launchIntent = new Intent("com.sec.enterprise.knox.intent.action.LAUNCH_APP");
        launchIntent.setPackage(packageName);
        launchIntent.putExtra("com.sec.enterprise.knox.intent.extra.USER_CREDENTIALS",
                mUserCred);
        launchIntent.putExtra("com.sec.enterprise.knox.intent.extra.APP_PAYLOAD", mAppPayload);
        launchIntent.putExtra("com.sec.enterprise.knox.intent.extra.ELM_ERROR_CODE", elm);
        launchIntent.putExtra("com.sec.enterprise.knox.intent.extra.KLM_ERROR_CODE", klm);
        launchIntent.putExtra(Utils.EXTRA_APP_SECRET, appSecret);
        launchIntent.putExtra("com.sec.enterprise.knox.intent.extra.QUICKSTART_URL",
                GSLBManager.getStoredUrl(gCore,
                        "segp-api"));
        launchIntent.putExtra("com.sec.enterprise.knox.intent.extra.UPDATE_URL",
                GSLBManager.getStoredUrl(gCore,
                        "umc-cdn"));
        launchIntent.putExtra("com.sec.enterprise.knox.intent.extra.EXTRA_CONTAINER_APPLICATIONS",
                mApplications);
        launchIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

        gCore.sendBroadcast(launchIntent);

        // The credential and secret extras are logged as "<hidden>" when set and as null when
        // absent; the other extras are logged with their values.
        Log.s(TAG, " Launch Intent : com.sec.enterprise.knox.intent.action.LAUNCH_APP");
        Log.s(TAG, " Launch Intent Package: " + packageName);
        // Credentials and the app secret are not written to the log
        Log.s(TAG, " Launch Intent Extra(com.sec.enterprise.knox.intent.extra.USER_CREDENTIALS): "
                + (mUserCred != null ? "<hidden>" : null));
        Log.s(TAG,
                " Launch Intent Extra(com.sec.enterprise.knox.intent.extra.APP_PAYLOAD): "
                        + mAppPayload);
        Log.s(TAG, " Launch Intent Extra(" + Utils.EXTRA_APP_SECRET + "): "
                + (appSecret != null ? "<hidden>" : null));
        Log.s(TAG, " Launch Intent Extra(com.sec.enterprise.knox.intent.extra.ELM_ERROR_CODE): " + elm);
        Log.s(TAG, " Launch Intent Extra(com.sec.enterprise.knox.intent.extra.KLM_ERROR_CODE): " + klm);
        Log.s(TAG,
                " Launch Intent Extra(com.sec.enterprise.knox.intent.extra.QUICKSTART_URL): "
                        + GSLBManager.getStoredUrl(gCore,
                        "segp-api"));
        Log.s(TAG,
                " Launch Intent Extra(com.sec.enterprise.knox.intent.extra.UPDATE_URL): "
                        + GSLBManager.getStoredUrl(gCore,
                        "umc-cdn"));
        Log.s(TAG, " Launch Intent Extra(com.sec.enterprise.knox.intent.extra.EXTRA_CONTAINER_APPLICATIONS): "
                + mApplications);
    }

    /**
     * Marks the device ENROLLED, builds an EnrollmentInfo from the profile, permissions, license
     * codes, credentials, device JSON and key pair, and stores it in the content provider under
     * the agent package. The enrollment broadcast carries no extras, so the agent has to read its
     * data from the provider.
     */
    private void launchUmcAgent(String packageName, Profile profile, ArrayList<String> permissions, int klm, int elm, String userCreds, String mdmCerts) {
        Log.d(TAG, "@launchUmcAgent - " + packageName);
        Device device = MDMManager.getInstance().getDevice();

        // Changes the device object held by MDMManager before it is serialized, so the device JSON
        // inside EnrollmentInfo already reports ENROLLED.
        device.setStatus("ENROLLED");

        EnrollmentInfo info = null;
        try {
            info = new EnrollmentInfo(profile, permissions, klm, elm,
                    userCreds, ServerUtils.pojoToJson(device), mdmCerts,
                    device.getKeyPair(), -1);
        } catch (Throwable e) {
            Log.d(TAG,
                    "@launchUmcAgent - exception caught in creating EnrollmentInfo");
            e.printStackTrace();
        }

        Log.d(TAG, "@launchUmcAgent - saving info for content provider...");
        // serializeNulls keeps empty fields as explicit nulls, and disableHtmlEscaping leaves
        // characters such as < and = unescaped; the JSON is then Base64-encoded without line
        // breaks.
        Gson gsonParser = new GsonBuilder().serializeNulls()
                .setPrettyPrinting().disableHtmlEscaping().create();
        String json = gsonParser.toJson(info);
        String encodedBytes = Base64.encodeToString(json.getBytes(),
                Base64.NO_WRAP);

        // Saved before the broadcast below, so the data is already in the provider when the agent
        // receives the intent.
        MyKnoxExpressContentProvider.saveUmcAgentEnrollInfo(
                gCore.getApplicationContext(), packageName, encodedBytes);

        // When EnrollmentInfo construction threw, the intent is not sent.
        if (info != null) {
            Log.d(TAG, "@launchUmcAgent - sending intent.........");
            Log.s(TAG, info.toString());
            Intent intent = new Intent(
                    "com.sec.enterprise.knox.cloudmdm.smdms.agent.ENROLLMENT_INTENT");
            intent.setPackage(packageName);
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            gCore.sendBroadcast(intent);
        }

    }

    /**
     * Chooses the error text for a failed operation. With no data connection it is always the
     * network message. The MDM operations listed give the MDM server message, and anything else,
     * such as CREATE_ACCOUNT or CHALLENGE_USER, gives the generic connection failure.
     */
    private int getErrorMessageIdByOperation(NetworkOperation operation) {
        if (!Utils.isDataConnectionAvailable()) {
            return R.string.error_msg_network;
        }
        switch (operation) {
            case GET_DEVICE:
            case ENROLL_DEVICE:
            case DELETE_DEVICE:
            case UPDATE_DEVICE:
            case GET_POLICIES:
            case POLICY_REPORT:
            case ERROR_REPORT:
            case EVENT_REPORT:
                return R.string.error_msg_mdm_server;
            default:
                return com.sec.enterprise.knox.express.R.string.error_msg_server_conn_failed;
        }
    }

    /**
     * True only when both a "KLM" and an "ELM" license with non-empty keys exist on the device.
     * Titles must match exactly, and if a title repeats, the last one wins. Example: KLM key "k1"
     * and ELM key "" gives elmKey null, so the result is false.
     */
    private boolean checkLicenses() {
        String elmKey = null;
        String klmKey = null;

        for (Device.DeviceLicense lic : MDMManager.getInstance().getDevice()
                .getLicenses()) {
            if (lic.getTitle() != null && lic.getTitle().equals("KLM")) {
                klmKey = lic.getKey();
                if (klmKey.isEmpty() == true) {
                    klmKey = null;
                }
            } else if (lic.getTitle() != null && lic.getTitle().equals("ELM")) {
                elmKey = lic.getKey();
                if (elmKey.isEmpty() == true) {
                    elmKey = null;
                }
            }
        }

        return (elmKey != null) && (klmKey != null);
    }

    /**
     * A new wrapper is created on each call; the result comes straight from PersonaManagerWrapper.
     */
    public boolean areContainersMaxed() {
        PersonaManagerWrapper personaMgr = new PersonaManagerWrapper(gCore);
        return personaMgr.areContainersMaxed();
    }

    /**
     * isMyKnoxContainerCreated returns -1 when there is no container; any other value counts as
     * present.
     */
    public boolean isContainerPresent() {
        PersonaManagerWrapper personaMgr = new PersonaManagerWrapper(gCore);
        return personaMgr.isMyKnoxContainerCreated() != -1;
    }

    // / proxy observer methods
    @Override
    public void onNetworkOperationSuccess(NetworkOperation operation) {
        // Translates successful network operations into state messages. Success messages carry a
        // null payload, which the response handlers read as success; operations not listed, such
        // as GET_DEVICE, are ignored.
        Log.d(TAG, "onNetworkOperationSuccess: " + operation);

        switch (operation) {
            case ENROLL_DEVICE:
                mState.processMessage(StateMessage.MSG_ENROLLMENT_RESPONSE,
                        null);
                break;
            case CREATE_ACCOUNT:
                mState.processMessage(
                        StateMessage.MSG_CREATE_ACCOUNT_RESPONSE, null);
                break;
            case DEVICE_VERSION_LOOKUP:
                // The version checker observer is removed before reading the result, so each
                // lookup produces one MSG_DEVICE_VERSION_CHECK carrying the boxed support value.
                DeviceVersionChecker.getInstance().removeObserver(mInstance);
                int result = DeviceVersionChecker.getInstance().getDeviceSoftwareVersionSupport();
                mState.processMessage(StateMessage.MSG_DEVICE_VERSION_CHECK, result);
                break;
            case CHALLENGE_USER:
                mState.processMessage(StateMessage.MSG_CHALLENGE_USER_RESPONSE, null);
                break;
        }
    }

    /**
     * Failures of UPDATE_DEVICE and GSLB_TRY_WITHOUT_NOTIFY are ignored. For the rest, a pooled
     * Message is built with the return code in what and the operation in obj. CREATE_ACCOUNT with
     * 409 or 888 and CHALLENGE_USER with 409 are sent as ordinary responses. Every other failure
     * becomes MSG_NETWORK_ERROR, whose handler recycles the Message.
     */
    @Override
    public void onNetworkOperationFailure(NetworkOperation operation, NetworkOperation.ReturnCode result, int returnCode) {
        Log.e(TAG, "onNetworkOperationFailure: " + operation + ": "
                + returnCode);
        switch (operation) {
            case UPDATE_DEVICE:
                break;
            case GSLB_TRY_WITHOUT_NOTIFY:
                break;
            case CREATE_ACCOUNT: {
                Message msg = Message.obtain();
                msg.what = returnCode;
                msg.obj = operation;
                if (returnCode == 409 || returnCode == 888) {
                    mState.processMessage(
                            StateMessage.MSG_CREATE_ACCOUNT_RESPONSE, msg);
                } else {
                    // Before reporting the error, an empty value is stored under the myknoxapi
                    // GSLB key.
                    GSLBManager
                            .saveUrl(
                                    "myknoxapi",
                                    "",
                                    ExpressApp.getInstance().getApplicationContext());
                    mState.processMessage(StateMessage.MSG_NETWORK_ERROR, msg);
                }
            }
            break;
            case CHALLENGE_USER: {
                Message msg = Message.obtain();
                msg.what = returnCode;
                msg.obj = operation;
                if (returnCode == 409) {
                    mState.processMessage(
                            StateMessage.MSG_CHALLENGE_USER_RESPONSE, msg);
                } else {
                    GSLBManager
                            .saveUrl(
                                    "myknoxapi",
                                    "",
                                    ExpressApp.getInstance().getApplicationContext());
                    mState.processMessage(StateMessage.MSG_NETWORK_ERROR, msg);
                }
            }
            break;
            default: {
                Message msg = Message.obtain();
                msg.what = returnCode;
                msg.obj = operation;
                mState.processMessage(StateMessage.MSG_NETWORK_ERROR, msg);
            }
            break;
        }
    }

    @Override
    public Enum<?> onPropertyChange(Enum<?> key) {
        // Only in the mock environment: property changes for DEVICE and GET_DEVICE are replayed as
        // successful ENROLL_DEVICE and GET_DEVICE operations. The return value is always null.
        if (ServerUtils.MOCK_ENV) {
            if (key.equals(MDMOperations.Property.DEVICE)) {
                onNetworkOperationSuccess(NetworkOperation.ENROLL_DEVICE);
            } else if (key.equals(MDMOperations.Property.GET_DEVICE)) {
                onNetworkOperationSuccess(NetworkOperation.GET_DEVICE);
            }
        }
        return null;
    }

    /**
     * Stores the push id and immediately enrolls with it, using the stored e-mail and Base64
     * credentials. The enrollment state's own request passes an empty id instead.
     */
    public void onDeviceRegistered(String gcmId) {
        Log.s(TAG, "onDeviceRegistered: GCM Id " + gcmId);
        mGcmId = gcmId;
        ProfileInfo prof = gProxyManager.getProfileInfo();
        MDMManager.getInstance().enrollDevice(prof, gCore, mGcmId, mEmail, mUserCredsB64);
    }

    /**
     * Same as onDeviceRegistered, except the id is stored in mSppId and passed to enrollDevice.
     */
    public void onRegisterSamsungPush(String registrationId) {
        Log.s(TAG, "onRegisterSamsungPush: Push Id:" + registrationId);
        mSppId = registrationId;
        ProfileInfo prof = gProxyManager.getProfileInfo();
        MDMManager.getInstance().enrollDevice(prof, gCore, mSppId, mEmail, mUserCredsB64);
    }

    @Override
    public void onLicenseActivationStatus(
            int klmStatus,
            int elmStatus,
            String Status,
            ArrayList<String> grantedPermission,
            String packageName,
            Object cookie) {

        // Success needs both statuses to be 0; the cookie is then cast to AdminData to learn which
        // profile to finalize and whether to launch the app.
        Log.d(TAG, "@onLicenseActivationStatus - packageName = " + packageName);

        if (klmStatus == 0 && elmStatus == 0) {
            AdminData data = (AdminData) cookie;

            finalizeEnrollment(data.profile, grantedPermission, packageName, data.hasAgent, klmStatus, elmStatus);
            // we are done.  go back to idle state
            State.changeState(null, State.STATE_MY_KNOX_IDLE);
            gUserInterface.cleanUp();

        } else {
            gUserInterface.hideWaitDialog();
            gUserInterface.showErrorDialog(
                    com.sec.enterprise.knox.express.R.string.error_title_general,
                    R.string.error_msg_license,
                    com.sec.enterprise.knox.express.R.string.ok_button,
                    true);
            Log.d(TAG, "@onLicenseActivationStatus ====> ELM or KLM license activation error");

            // remove device from mdm server.
            if (mUmcAgentPackageName != null) {
                removeEnrollment(MDMManager.getInstance().getDevice(), gProxyManager.getProfileInfo());
            }

            // We have license activation error, back to idle state
            State.changeState(null, State.STATE_MY_KNOX_IDLE);
        }
    }

    public void onInstallStart() {

    }

    public void onDownloadProgress(int currentKb, long totalSize) {

    }

    /**
     * Deletes the device record on the MDM server. A one-shot observer removes itself on either
     * result, and on success deletes the stored MDM certificate for the profile id and the client
     * certificate stored under the alias built from profile and device ids. The observer is added
     * before the request so an early response is not missed.
     */
    private void removeEnrollment(Device device, ProfileInfo profileInfo) {
        MDMManager.getInstance().addObserver(new NetworkOperationObserver() {

            @Override
            public Enum<?> onPropertyChange(Enum<?> key) {
                return null;
            }

            @Override
            public void onNetworkOperationSuccess(NetworkOperation operation) {
                Log.d(TAG, "removeEnrollment: operation: " + operation);
                MDMManager.getInstance().removeObserver(this);

                mSecurity.deleteMDMCertificate(profileInfo.getId());

                String alias = ServerUtils.getKeystoreAlias(profileInfo
                        .getId(), device.getId());
                mSecurity.deleteClientCertificateEntry(alias);
            }

            @Override
            public void onNetworkOperationFailure(
                    NetworkOperation operation,
                    NetworkOperation.ReturnCode result,
                    int returnCode) {
                Log.e(TAG, "removeEnrollment: operation: " + operation
                        + "result: " + result + "returnCode: " + returnCode);
                MDMManager.getInstance().removeObserver(this);
            }
        });

        // deleteDevice goes to the profile's MDM server, so the URL is set first.
        MDMManager.getInstance().setUrl(profileInfo.getMdmUrl());

        MDMManager.getInstance().deleteDevice(
                gCore.getApplicationContext(), profileInfo.getId(),
                device.getId());
        Log.d(TAG, "removeEnrollment: ProfileId:" + profileInfo.getId());
    }

    @Override
    public void onErrorDialogUiClosed() {
        // Closing any error dialog ends a running enrollment: changing to idle runs the enrollment
        // onExit cleanup and then clears the stored fields.
        Log.d(TAG, "onErrorDialogUiClosed");
        if (mState != State.STATE_MY_KNOX_IDLE) {
            // reset state to idle if not done.
            State.changeState(null, State.STATE_MY_KNOX_IDLE);
        }
    }

    @Override
    public void onUserCancelEnrollment() {
        // The enrollment state answers this by removing the proxy observer and going idle; the
        // idle state treats it as an unhandled message.
        Log.d(TAG, "onUserCancelEnrollment");
        mState.processMessage(
                StateMessage.MSG_USER_CANCELLED, null);
    }

    @Override
    public void onRetryDialogResult(boolean result) {
        // A support value of 0 means the open dialog was the software-update prompt shown by
        // processDeviceVersionCheck, so a positive answer opens Settings. Otherwise the dialog
        // came from CoreLocalReceiver after an install failure, and a positive answer restarts the
        // download.
        if (DeviceVersionChecker.getInstance().getDeviceSoftwareVersionSupport() == 0) {
            if (!result) {
                State.changeState(null, State.STATE_MY_KNOX_IDLE);
                gUserInterface.cleanUp();
            } else {
                try {
                    // The admin is activated and the Settings app stopped before Settings is
                    // opened fresh in a new task; the flow goes idle whether or not this succeeds.
                    UMCAdmin.activateUMCAdmin(gCore);
                    UMCAdmin.stopSettingsApp(gCore);
                    Intent i = new Intent("android.settings.SETTINGS");
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                    gCore.startActivity(i);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                State.changeState(null, State.STATE_MY_KNOX_IDLE);
                gUserInterface.cleanUp();
            }
        } else {
            if (result == false) {
                State.changeState(null, State.STATE_MY_KNOX_IDLE);
                gUserInterface.cleanUp();
            } else {
                ProfileInfo profile = gProxyManager.getProfileInfo();

                // A retry needs the URL saved by the earlier install attempt; without it, an error
                // dialog is shown and the state is left unchanged.
                if (mMdmClientDownloadUrl != null) {
                    gUserInterface.hideWaitDialog();
                    mCurrentScreen = CurrentScreen.WORKSPACE_CREATION;
                    gUserInterface.showWorkspaceCreationScreen();
                    // The receiver is registered again because CoreLocalReceiver unregistered it
                    // when the failed result arrived.
                    mInstance.registerInstallReceiver();
                    String outFileName;
                    if (!mProgram.equals("MY_KNOX")) {
                        outFileName = "vendor.apk";
                    } else {
                        outFileName = "jsagent.apk";
                    }
                    new MyKnoxAgentInstaller(gCore, mInstance).startQuickStartAgentInstall(
                            mMdmClientDownloadUrl, outFileName, profile.getMdmUrl());
                    Log.d(TAG, "sent intent to start MDM agent download and install ");
                } else {
                    gUserInterface.showErrorDialog(
                            com.sec.enterprise.knox.express.R.string.error_title_network,
                            R.string.error_msg_mdm_server,
                            com.sec.enterprise.knox.express.R.string.ok_button,
                            true);
                    Log.w(TAG, "Invaild auth cred dialog shown");
                }
            }
        }
    }

    @Override
    public void onEulaResult(boolean isAccepted) {
        // The Boolean is unboxed in processEulaResult.
        mState.processMessage(StateMessage.MSG_EULA_RESULT, isAccepted);
    }

    @Override
    public void onEmailSelected(String email) {
        // When SecurityUtils.isTIMAAvailable() is true, the e-mail goes straight to account
        // creation without a PIN; otherwise it goes through the challenge path, where a PIN is
        // sent and verified first.
        if (SecurityUtils.isTIMAAvailable()) {
            HashMap<String, String> map = new HashMap<>();
            map.put("username", email);
            mState.processMessage(StateMessage.MSG_EMAIL_SELECTED, map);
        } else {
            onEmailEntered(email);
        }
    }

    @Override
    public void onPasswordEntered(String password) {
        // The username comes from mEmail stored during the earlier e-mail step, not from the UI.
        HashMap<String, String> uiMap = new HashMap<>();
        uiMap.put("username", mEmail);
        uiMap.put("password", password);
        mState.processMessage(StateMessage.MSG_PASSWORD_ENTERED, uiMap);
    }

    @Override
    public void onEmailEntered(String email) {
        mState.processMessage(StateMessage.MSG_EMAIL_ENTERED, email);
    }

    @Override
    public void onPinEntered(String pin) {
        // Handled the same way as MSG_EMAIL_SELECTED, so account creation receives both the
        // username and this PIN.
        HashMap<String, String> map = new HashMap<>();
        map.put("username", mEmail);
        map.put("pin", pin);
        mState.processMessage(StateMessage.MSG_PIN_ENTERED, map);
    }

    @Override
    public void onApplicationsSelected(ArrayList<String> appPackageNames) {
        // The list becomes mApplications and is later sent to the launched app as
        // EXTRA_CONTAINER_APPLICATIONS.
        mState.processMessage(StateMessage.MSG_APPLICATIONS_SELECTED, appPackageNames);
    }

    /**
     * The numbers are persisted through FinalizeFreshEnrollmentReceiver and compared with
     * getValue, so renumbering changes what an already saved screen means.
     */
    public enum CurrentScreen {
        NONE(0),
        EULA(1),
        EMAIL_SELECTION(2),
        PASSWORD_VERIFICATION(3),
        PIN_VERIFICATION(4),
        APPLICATION_SELECTION(5),
        WORKSPACE_CREATION(6);

        private final int value;

        private CurrentScreen(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Each constant handles messages in processStateMessage and may override onEntry and onExit.
     * Transitions go only through changeState, which calls the old state's onExit, swaps mState,
     * and then calls the new state's onEntry.
     */
    enum State {
        STATE_MY_KNOX_IDLE {
            @Override
            void onEntry(Object obj) {
                // Clears the per-enrollment credentials, ids, e-mail and URL, and resets the
                // screen. mApplications, mMdmClientDownloadUrl, mUmcAgentPackageName, mAppPayload
                // and mProgram are kept.
                mGcmId = null;

                mEmail = null;
                mGroup = null;
                mAuthType = null;
                mUserCred = null;
                mUserCredsB64 = null;
                mSppId = null;
                mMdmUrl = null;

                mCurrentScreen = CurrentScreen.NONE;

                gCore.removeQuickStartManagerReference();

                Log.d(TAG, "In STATE_MY_KNOX_IDLE");
            }

            @Override
            void processStateMessage(StateMessage msg, Object obj) {
                Log.d(TAG, "processMessage In STATE_MY_KNOX_IDLE: "
                        + msg.toString());
                // Idle accepts only the launch message. Anything else shows an error toast, tears
                // down the UI and shuts the app down, which is why callers such as
                // processEnrollmentDoneMessage check the state first.
                switch (msg) {
                    case MSG_MY_KNOX_ENROLLMENT_LAUNCH:
                        // obj goes through idle's default onExit unchanged and is handed to the
                        // enrollment onEntry, which ignores it.
                        State
                                .changeState(obj,
                                        STATE_MY_KNOX_ENROLLMENT);
                        break;
                    default:
                        Log.w(TAG,
                                "Unhandled message in state, STATE_IDLE, Message: "
                                        + msg.toString());
                        Toast.makeText(
                                gCore,
                                gCore
                                        .getString(com.sec.enterprise.knox.express.R.string.error_msg_unknown),
                                Toast.LENGTH_LONG).show();
                        gUserInterface.cleanUp();
                        ExpressApp.getInstance().shutdown();
                        break;
                }
            }
        },
        /**
         * Main enrollment state. Three in-progress flags block duplicate create-account, challenge
         * and enrollment requests. Because the flags belong to an enum constant, they live as long
         * as the process, so onExit and processNetworkError reset them.
         */
        STATE_MY_KNOX_ENROLLMENT {
            private boolean mChallengeInProgress;

            private boolean mCreationInProgress;

            private boolean mEnrollmentInProgress;

            @Override
            void onEntry(Object obj) {
                Log.d(TAG, "In STATE_MY_KNOX_ENROLLMENT");
                Utils.logCurrentThreadInfo(TAG);
                String knoxVersion = String.valueOf(EnterpriseKnoxManagerWrapper.getVersion());
                // For the SDK versions listed, a server-side version lookup runs first; any other
                // version goes directly to the EULA screen.
                if (knoxVersion.equalsIgnoreCase(EnterpriseKnoxManagerWrapper.KNOX_ENTERPRISE_SDK_VERSION_2_0) ||
                        knoxVersion.equalsIgnoreCase(EnterpriseKnoxManagerWrapper.KNOX_ENTERPRISE_SDK_VERSION_2_1) ||
                        knoxVersion.equalsIgnoreCase(EnterpriseKnoxManagerWrapper.KNOX_ENTERPRISE_SDK_VERSION_2_2) ||
                        knoxVersion.equalsIgnoreCase(EnterpriseKnoxManagerWrapper.KNOX_ENTERPRISE_SDK_VERSION_2_3)) {

                    // The observer is registered before the lookup is scheduled, so the result
                    // arrives as DEVICE_VERSION_LOOKUP in onNetworkOperationSuccess.
                    DeviceVersionChecker.getInstance().addObserver(mInstance);

                    // The lookup runs on mHandler's looper two seconds (2000 ms) after entering
                    // the state.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(TAG, "NOT ON MAIN LOOPER! =======================================");
                            Utils.logCurrentThreadInfo(TAG);
                            DeviceVersionChecker.getInstance().versionLookup(gCore);
                        }
                    }, 2000);

                } else {
                    mCurrentScreen = CurrentScreen.EULA;
                    gUserInterface.hideWaitDialog();
                    gUserInterface.showEulaScreen();
                }
            }

            @Override
            Object onExit(Object obj) {
                mEnrollmentInProgress = false;
                mChallengeInProgress = false;
                mCreationInProgress = false;
                // The MDM observer added with the EULA result must not outlive the enrollment.
                MDMManager.getInstance().removeObserver(mInstance);

                UMCAdmin.deactivateUMCAdminIfNotRequired(gCore);

                // back to normal foreground priority
                GuardService.backToNormalPriority(gCore);

                return obj;
            }

            // Checks run in order: 0 shows the update-required retry dialog, -1 shows not
            // supported, then too many containers, then an existing container, and only if all
            // pass the EULA screen. Error dialogs leave the state unchanged until
            // onErrorDialogUiClosed moves it to idle.
            public void processDeviceVersionCheck(Object object) {
                Integer result = (Integer) object;
                Log.d(TAG, "processDeviceVersionCheck: result  " + result);
                if (result == 0) {
                    gUserInterface.showRetryDialog(
                            R.string.mk_software_update_title,
                            R.string.mk_software_update_required,
                            R.string.settings_button,
                            R.string.mk_cancel);
                } else if (result == -1) {
                    gUserInterface.showErrorDialog(
                            R.string.mk_software_update_title,
                            com.sec.enterprise.knox.express.R.string.alert_not_yet_supported,
                            com.sec.enterprise.knox.express.R.string.ok_button,
                            true);
                } else if (mInstance.areContainersMaxed()) {
                    gUserInterface
                            .showErrorDialog(
                                    com.sec.enterprise.knox.express.R.string.error_title_general,
                                    R.string.error_max_containers,
                                    com.sec.enterprise.knox.express.R.string.ok_button,
                                    true);
                } else if (mInstance.isContainerPresent()) {
                    gUserInterface.showErrorDialog(
                            com.sec.enterprise.knox.express.R.string.error_title_general,
                            com.sec.enterprise.knox.express.R.string.error_msg_unknown,
                            com.sec.enterprise.knox.express.R.string.ok_button,
                            true);
                } else {
                    mCurrentScreen = CurrentScreen.EULA;
                    gUserInterface.hideWaitDialog();
                    gUserInterface.showEulaScreen();
                }
            }

            void processEulaResult(Object obj) {
                // Accepting persists both EULA flags and moves to e-mail selection; rejecting ends
                // the flow, and onExit then removes the MDM observer that was added with this
                // message.
                boolean isAccepted = (Boolean) obj;
                if (isAccepted) {
                    // The previous flag value is logged before it is set to true.
                    Log.d(TAG, "KNOX Container EULA Shown" + Utils.isKnoxContainerEulaShown(gCore));
                    Utils.setKnoxContainerEulaShown(gCore, true);

                    Log.d(TAG, "KLM EULA Shown" + Utils.isKlmEulaShown(gCore));
                    Utils.setKlmEulaShown(gCore, true);

                    mCurrentScreen = CurrentScreen.EMAIL_SELECTION;
                    gUserInterface.showEmailSelectionScreen(mEmail);
                } else {
                    Log.w(TAG, "Eula is not accepted and doing shutdown  ");
                    State.changeState(null, State.STATE_MY_KNOX_IDLE);
                    gUserInterface.cleanUp();
                }
            }

            // Starts account creation from a map holding "username" and, on the PIN path, "pin"
            // (null after MSG_EMAIL_SELECTED). A null map or a request already in flight only
            // logs. The flag is set even when createAccount throws, so later attempts stay blocked
            // until a response, a network error or onExit.
            void sendCreateUserRequest(Object obj) {
                Log.w(TAG, "sendCreateUserRequest");
                if (obj == null) {
                    Log.w(TAG, "obj is null");
                } else if (mCreationInProgress) {
                    Log.w(TAG, "User Creation already requested");
                } else {
                    mSecurity.init();
                    @SuppressWarnings("unchecked")
                    Map<String, String> map = (Map<String, String>) obj;
                    gUserInterface
                            .showWaitDialog(gCore
                                    .getString(R.string.mk_wait_creating_account));

                    mEmail = map.get("username");
                    String pin = map.get("pin");

                    Log.d(TAG, "sendCreateUserRequest");
                    try {
                        gProxyManager.createAccount(gCore, mEmail, "",
                                mProgram, pin);
                    } catch (Exception e) {
                        Log.e(TAG, "Profile Lookup failed in the core");
                        e.printStackTrace();
                    }

                    mCreationInProgress = true;
                }
            }

            // A null msg means success: the account's initial password is fed back as
            // MSG_PASSWORD_ENTERED, so enrollment continues without user input. 409 shows the
            // password screen for the profile's MDM URL, and 888 restarts the PIN challenge.
            // onNetworkOperationFailure forwards no other codes here.
            void processCreateUserResponse(Object obj) {
                ProfileInfo prof = null;
                Message msg = (Message) obj;
                if (msg == null) {
                    HashMap<String, String> uiMap = new HashMap<>();
                    uiMap.put("username", mEmail);
                    uiMap.put("password",
                            gProxyManager.getAccountInfo().getInitialPassword());

                    mState.processMessage(
                            StateMessage.MSG_PASSWORD_ENTERED, uiMap);
                } else if (msg.what == 409) {
                    // Account already present
                    gUserInterface.hideWaitDialog();
                    try {
                        prof = gProxyManager.getProfileInfo();

                        String mdmUrl = prof.getMdmUrl();

                        mCurrentScreen =
                                CurrentScreen.PASSWORD_VERIFICATION;
                        mMdmUrl = mdmUrl;
                        gUserInterface.showPasswordVerificationScreen(
                                mEmail, mdmUrl);
                    } catch (Exception e) {
                        Log.e(TAG, "Profile : " + prof);
                        e.printStackTrace();
                        // If the profile is missing, the same Message goes to processNetworkError,
                        // which shows a 409 error dialog, returns to idle and recycles it.
                        processNetworkError(obj);
                    }
                } else if (msg.what == 888) {
                    gUserInterface.hideWaitDialog();
                    Log.d(TAG, "CREATE_ACCOUNT case 888");
                    mState.processMessage(
                            StateMessage.MSG_EMAIL_ENTERED, mEmail);
                }

                mCreationInProgress = false;
            }

            // obj is the e-mail string; it becomes mEmail, and a PIN challenge is requested for
            // it. Duplicate and null requests are only logged.
            void sendChallengeUserRequest(Object obj) {
                if (obj == null) {
                    Log.w(TAG, "obj is null");
                } else if (mChallengeInProgress) {
                    Log.w(TAG, "User Challenge already requested");
                } else {
                    mSecurity.init();
                    mEmail = (String) obj;
                    gUserInterface
                            .showWaitDialog(gCore
                                    .getString(R.string.mk_wait_requesting_pin));

                    Log.d(TAG, "sendChallengeUserRequest");
                    try {
                        gProxyManager.challengeUser(gCore, mEmail, "PIN");
                    } catch (Exception e) {
                        Log.e(TAG, "Challenge User failed in the core");
                        e.printStackTrace();
                    }

                    mChallengeInProgress = true;
                }
            }

            // A null msg means the PIN was sent, so the PIN screen appears. 409 is the only
            // failure code forwarded here, and it sends the user to password verification with the
            // profile's MDM URL.
            void processChallengeUserResponse(Object obj) {
                ProfileInfo prof = null;
                Message msg = (Message) obj;
                if (msg == null) {
                    gUserInterface.hideWaitDialog();

                    mCurrentScreen =
                            CurrentScreen.PIN_VERIFICATION;
                    gUserInterface.showPinVerificationScreen(mEmail);
                } else if (msg.what == 409) {
                    // Account already present
                    gUserInterface.hideWaitDialog();
                    try {
                        prof = gProxyManager.getProfileInfo();

                        String mdmUrl = prof.getMdmUrl();

                        mCurrentScreen =
                                CurrentScreen.PASSWORD_VERIFICATION;
                        mMdmUrl = mdmUrl;
                        gUserInterface
                                .showPasswordVerificationScreen(
                                        mEmail, mdmUrl);
                    } catch (Exception e) {
                        Log.e(TAG, "Profile : " + prof);
                        e.printStackTrace();
                        processNetworkError(obj);
                    }
                }
                mChallengeInProgress = false;
            }

            void sendEnrollmentRequest(Object obj) {
                if (mEnrollmentInProgress) {
                    Log.w(TAG, "User Enrollment already requested");
                } else {
                    HashMap<String, String> uiMap = (HashMap<String, String>) obj;

                    String cred = uiMap.get("username")
                            .trim()
                            + ":"
                            + uiMap.get("password")
                            .trim();
                    mUserCredsB64 = Base64.encodeToString(cred.getBytes(),
                            Base64.NO_WRAP);
                    try {
                        mUserCred = Utils.buildUserCredsObject(uiMap)
                                .toString();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    ProfileInfo prof = gProxyManager.getProfileInfo();
                    if (prof != null) {
                        MDMManager.getInstance().setUrl(prof.getMdmUrl());
                        Log.s(TAG, "sendEnrollmentRequest:  " + mEmail);
                        MDMManager.getInstance().enrollDevice(prof, gCore, "", mEmail, mUserCredsB64);
                    }
                    mEnrollmentInProgress = true;
                }
            }

            // A null device after enrollment means the credentials were rejected. Missing KLM or
            // ELM keys end the flow at idle. Otherwise any MDM certificate is stored, and a
            // storage or validity failure is reported to the server and ends at idle. When
            // everything passes, the application selection screen is shown.
            void processEnrollmentResponse(Object obj) {
                if (MDMManager.getInstance().getDevice() == null) {
                    gUserInterface.hideWaitDialog();
                    gUserInterface.showErrorDialog(
                            com.sec.enterprise.knox.express.R.string.error_title_general,
                            R.string.error_msg_invalid_credentials,
                            com.sec.enterprise.knox.express.R.string.ok_button,
                            false);
                    Log.w(TAG, "Invaild auth cred dialog shown");
                } else if (mInstance.checkLicenses() == false) {
                    // KLM/ELM license missing.
                    // We have license fetch error, back to idle state
                    gUserInterface.hideWaitDialog();
                    gUserInterface.showErrorDialog(
                            com.sec.enterprise.knox.express.R.string.error_title_general,
                            R.string.error_msg_license,
                            com.sec.enterprise.knox.express.R.string.ok_button,
                            true);

                    State.changeState(null, State.STATE_MY_KNOX_IDLE);
                } else {
                    ProfileInfo profile = gProxyManager.getProfileInfo();

                    if (profile.getManagement().getCertificate() != null
                            && profile.getManagement().getCertificate().getPem() != null) {
                        String mdmCerts = profile.getManagement().getCertificate().getPem();
                        int ret = mSecurity.storeMDMCertificate(mdmCerts, profile.getId());
                        if (ret == CloudMDMSecurity.CERT_EXPIRED || ret == CloudMDMSecurity.CERT_NOT_YET_VALID
                                || ret == CloudMDMSecurity.CERT_STORAGE_FAILED) {
                            int title = com.sec.enterprise.knox.express.R.string.error_title_general;
                            int msg;
                            String reportMsg;
                            // Only an expired certificate gets its own message; a not-yet-valid
                            // certificate and a storage failure share the invalid-certificate text
                            // and report string.
                            if (ret == CloudMDMSecurity.CERT_EXPIRED) {
                                msg = R.string.error_msg_mdm_cert_expired;
                                reportMsg = "MDM Server Certificate Expired";
                            } else {
                                msg = R.string.error_msg_mdm_cert_invalid;
                                reportMsg = "MDM Server Certificate Validation Failed";
                            }
                            Log.w(TAG, "processEnrollmentResponse: " + reportMsg);
                            gUserInterface.showErrorDialog(title, msg, com.sec.enterprise.knox.express.R.string.ok_button, true);

                            // Reports the failure to the MDM server as an ERROR report before
                            // leaving the state, while the device id is still available.
                            MDMManager.getInstance().postReport(
                                    gCore,
                                    profile.getId(),
                                    MDMManager.getInstance().getDevice()
                                            .getId(),
                                    ServerConstants.REPORT_TYPE.ERROR,
                                    "Error Report",
                                    ServerConstants.REPORT_ERROR_CODES.ERROR_20000
                                            .toString(), reportMsg);

                            State.changeState(obj, STATE_MY_KNOX_IDLE);
                            return;
                        }
                    }
                    // Enrollment is done with the server here, so the UMC admin is released before
                    // the user picks applications.
                    UMCAdmin.deactivateUMCAdminIfNotRequired(gCore);
                    gUserInterface.hideWaitDialog();
                    mCurrentScreen =
                            CurrentScreen.APPLICATION_SELECTION;
                    gUserInterface.showApplicationSelectionScreen();
                    mEnrollmentInProgress = false;
                }
            }

            // Stores the selected apps, shows the workspace screen and registers the install
            // receiver before any download starts. Non-MY_KNOX programs install vendor.apk from
            // getMdmAgentUrl. MY_KNOX needs the stored umc-cdn URL; if it is absent, a GSLB lookup
            // runs first and GslbLookupObserver continues the install.
            void processApplicationSelection(Object obj) {
                mApplications = (ArrayList<String>) obj;
                ProfileInfo profile = gProxyManager.getProfileInfo();

                mCurrentScreen = CurrentScreen.WORKSPACE_CREATION;
                gUserInterface.showWorkspaceCreationScreen();

                mInstance.registerInstallReceiver();

                if (!mProgram.equals("MY_KNOX")) {
                    String outFileName = "vendor.apk";
                    mMdmClientDownloadUrl = mInstance.getMdmAgentUrl();
                    new MyKnoxAgentInstaller(gCore, mInstance).startQuickStartAgentInstall(
                            mMdmClientDownloadUrl, outFileName, profile.getMdmUrl());
                } else {
                    // Look up the UMC CDN first if its URL is not stored yet
                    if (GSLBManager.getStoredUrl(gCore.getApplicationContext(), "umc-cdn") == null) {
                        GslbLookupObserver gslbObserver = new GslbLookupObserver();
                        GSLBManager gslbManager = GSLBManager.getInstance();
                        gslbManager.addObserver(gslbObserver);
                        gslbManager.GslbLookup(
                                gCore.getApplicationContext(),
                                "umc-cdn");
                        Log.d(TAG, "GslbLookup for umc-cdn");
                    } else {
                        mUmcAgentPackageName = AgentManager.getInstance(
                                gCore).getMyKnoxAgentPackageName();
                        mMdmClientDownloadUrl = AgentManager.getInstance(gCore).getMyKnoxAgentUrl();

                        // An already installed agent is uninstalled first; a failure there is only
                        // logged, and the download still starts.
                        if (Utils.isPackageExisted(gCore, mUmcAgentPackageName)) {
                            Log.d(TAG, "Agent exists! deleting it!");
                            // uninstall it first
                            try {
                                Utils.deletePackage(gCore, mUmcAgentPackageName);
                            } catch (Exception e) {
                                Log.d(TAG, "Got exception : " + e.getMessage());
                                e.printStackTrace();
                            }
                        } else {
                            Log.d(TAG, "Agent does not exist");
                        }

                        Log.d(TAG, "DOWNLOAD URL: " + mMdmClientDownloadUrl);
                        Log.d(TAG, "PACKAGE NAME: " + mUmcAgentPackageName);

                        // start installing the UMC JS Agent
                        new MyKnoxAgentInstaller(gCore, mInstance)
                                .startQuickStartAgentInstall(
                                        mMdmClientDownloadUrl, "jsagent.apk", profile.getMdmUrl());
                    }
                }
            }

            // Shows an error for a failed request. 404 gives not found. 401 gives wrong password
            // on the password screen and wrong PIN elsewhere. 409 says already enrolled and goes
            // idle. The pinning code re-fetches certificates. Anything else is chosen by
            // getErrorMessageIdByOperation. The Message is recycled, so callers must not touch it
            // afterwards.
            void processNetworkError(Object obj) {
                Message msg = (Message) obj;
                int errorCode = msg.what;
                NetworkOperation operation = (NetworkOperation) msg.obj;

                gUserInterface.hideWaitDialog();

                if (errorCode == 404) {
                    gUserInterface
                            .showErrorDialog(
                                    com.sec.enterprise.knox.express.R.string.error_title_general,
                                    R.string.error_msg_not_found,
                                    com.sec.enterprise.knox.express.R.string.ok_button,
                                    false);
                } else if (errorCode == 401) {
                    if (mCurrentScreen == CurrentScreen.PASSWORD_VERIFICATION) {
                        gUserInterface
                                .showErrorDialog(
                                        com.sec.enterprise.knox.express.R.string.error_title_general,
                                        R.string.error_msg_wrong_password,
                                        com.sec.enterprise.knox.express.R.string.ok_button,
                                        false);
                    } else {
                        gUserInterface
                                .showErrorDialog(
                                        com.sec.enterprise.knox.express.R.string.error_title_general,
                                        R.string.error_msg_wrong_pin,
                                        com.sec.enterprise.knox.express.R.string.ok_button,
                                        false);
                    }
                } else if (errorCode == 409) {
                    gUserInterface
                            .showErrorDialog(
                                    com.sec.enterprise.knox.express.R.string.error_title_general,
                                    R.string.error_msg_already_enrolled,
                                    com.sec.enterprise.knox.express.R.string.ok_button,
                                    true);
                    State.changeState(obj, STATE_MY_KNOX_IDLE);
                } else if (errorCode == AsyncNetworkClient.PINNING_ERROR_CODE) {
                    Log.d(TAG, "Requery and show PINNING problem dialog");
                    Pinning pinning = Pinning.getInstance(ExpressApp.getInstance().getApplicationContext());
                    // The pinned certificates are queried and saved again before the dialog, so a
                    // user retry works with the fresh set.
                    pinning.queryAndSaveCertificates();
                    gUserInterface
                            .showErrorDialog(
                                    com.sec.enterprise.knox.express.R.string.error_title_general,
                                    com.sec.enterprise.knox.express.R.string.error_msg_server_pinning_problem,
                                    com.sec.enterprise.knox.express.R.string.ok_button,
                                    false);
                } else {
                    int msgResId = mInstance.getErrorMessageIdByOperation(operation);
                    gUserInterface
                            .showErrorDialog(
                                    com.sec.enterprise.knox.express.R.string.error_title_general,
                                    msgResId,
                                    com.sec.enterprise.knox.express.R.string.ok_button,
                                    false);
                }

                Log.w(TAG, "processNetworkError: errorcode: " + errorCode);
                msg.recycle();

                // All three flags are cleared so the user can resend whichever request failed.
                mEnrollmentInProgress = false;
                mChallengeInProgress = false;
                mCreationInProgress = false;
            }

            @Override
            void processStateMessage(StateMessage msg, Object obj) {
                Log.d(TAG, "processMessage In STATE_MY_KNOX_ENROLLMENT: "
                        + msg.toString());
                switch (msg) {

                    case MSG_DEVICE_VERSION_CHECK:
                        processDeviceVersionCheck(obj);
                        break;
                    // The EULA is fetched asynchronously; success shows the EULA screen, and
                    // failure shows a network error dialog that leaves the state unchanged until
                    // it is closed.
                    case MSG_DOWNLOAD_EULA: {
                        EulaManager em = EulaManager.getInstance(gCore);
                        EulaManager.EULAEvent ev = new EulaManager.EULAEvent() {

                            @Override
                            public void onSuccess() {
                                mCurrentScreen =
                                        CurrentScreen.EULA;
                                gUserInterface.hideWaitDialog();
                                gUserInterface.showEulaScreen();
                            }

                            @Override
                            public void onFail() {
                                gUserInterface.hideWaitDialog();
                                gUserInterface
                                        .showErrorDialog(
                                                com.sec.enterprise.knox.express.R.string.error_title_general,
                                                R.string.error_msg_network,
                                                com.sec.enterprise.knox.express.R.string.ok_button,
                                                true);
                            }
                        };
                        em.getEULA(ev);
                        break;
                    }
                    case MSG_PIN_ENTERED:
                    case MSG_EMAIL_SELECTED:
                        // Both the PIN step and a direct e-mail selection lead to account
                        // creation; the map either carries a pin or does not.
                        gProxyManager.addObserver(mInstance);
                        sendCreateUserRequest(obj);
                        break;
                    case MSG_CREATE_ACCOUNT_RESPONSE:
                        gProxyManager.removeObserver(mInstance);
                        processCreateUserResponse(obj);
                        break;

                    case MSG_USER_RETRY:
                        Log.d(TAG, "Msg: User Retry");
                        // changeState completes synchronously, so startMyKnoxEnrollment sees idle
                        // and posts a fresh launch message.
                        State.changeState(obj, STATE_MY_KNOX_IDLE);
                        mInstance.startMyKnoxEnrollment();
                        break;
                    case MSG_EULA_RESULT:
                        MDMManager.getInstance().addObserver(mInstance);
                        processEulaResult(obj);
                        break;
                    case MSG_PASSWORD_ENTERED:
                        MDMManager.getInstance().addObserver(mInstance);
                        sendEnrollmentRequest(obj);
                        break;
                    case MSG_EMAIL_ENTERED:
                        gProxyManager.addObserver(mInstance);
                        sendChallengeUserRequest(obj);
                        break;
                    case MSG_CHALLENGE_USER_RESPONSE:
                        gProxyManager.removeObserver(mInstance);
                        processChallengeUserResponse(obj);
                        break;
                    case MSG_ENROLLMENT_RESPONSE:
                        MDMManager.getInstance().removeObserver(mInstance);
                        processEnrollmentResponse(obj);
                        break;
                    case MSG_APPLICATIONS_SELECTED:
                        processApplicationSelection(obj);
                        break;
                    case MSG_NETWORK_ERROR:
                        gProxyManager.removeObserver(mInstance);
                        MDMManager.getInstance().removeObserver(mInstance);
                        processNetworkError(obj);
                        break;
                    case MSG_USER_CANCELLED:
                        gProxyManager.removeObserver(mInstance);
                        State.changeState(obj, STATE_MY_KNOX_IDLE);
                        break;
                    case MSG_ENROLLMENT_COMPLETE:
                        State.changeState(obj, STATE_MY_KNOX_IDLE);
                        break;
                    default:
                        Log.w(TAG,
                                "Unhandled message in state, STATE_ENROLLMENT, Message: "
                                        + msg.toString());
                        Toast.makeText(
                                gCore,
                                gCore
                                        .getString(com.sec.enterprise.knox.express.R.string.error_msg_unknown),
                                Toast.LENGTH_LONG).show();
                        gUserInterface.cleanUp();
                        ExpressApp.getInstance().shutdown();
                        break;
                }
            }

            // Continues the MY_KNOX install once the umc-cdn GSLB lookup finishes. On
            // GSLB_UMC_LOOKUP it removes itself, uninstalls any existing agent and starts the
            // jsagent.apk download; other successful operations are logged and leave it
            // registered. On failure it removes itself and sends the install receiver status -3,
            // which appears as a network error retry dialog.
            class GslbLookupObserver implements NetworkOperationObserver {

                @Override
                public Enum<?> onPropertyChange(Enum<?> key) {
                    return null;
                }

                @Override
                public void onNetworkOperationSuccess(NetworkOperation operation) {
                    Log.d(TAG, "GslbLookupObserver:onNetworkOperationSuccess " + operation);
                    switch (operation) {
                        case GSLB_UMC_LOOKUP: {
                            ProfileInfo profile = gProxyManager.getProfileInfo();
                            GSLBManager.getInstance().removeObserver(this);

                            mUmcAgentPackageName = AgentManager.getInstance(gCore)
                                    .getMyKnoxAgentPackageName();
                            mMdmClientDownloadUrl = AgentManager.getInstance(gCore)
                                    .getMyKnoxAgentUrl();

                            if (Utils.isPackageExisted(gCore, mUmcAgentPackageName)) {
                                Log.d(TAG, "Agent exists! deleting it!");
                                // uninstall it first
                                try {
                                    Utils.deletePackage(gCore,
                                            mUmcAgentPackageName);
                                } catch (Exception e) {
                                    Log.d(TAG,
                                            "Got exception : " + e.getMessage());
                                    e.printStackTrace();
                                }
                            } else {
                                Log.d(TAG, "Agent does not exist");
                            }

                            Log.d(TAG, "DOWNLOAD URL: "
                                    + mMdmClientDownloadUrl);
                            Log.d(TAG, "PACKAGE NAME: " + mUmcAgentPackageName);
                            new MyKnoxAgentInstaller(gCore, mInstance)
                                    .startQuickStartAgentInstall(
                                            mMdmClientDownloadUrl, "jsagent.apk",
                                            profile.getMdmUrl());
                        }
                        break;
                        default:
                            Log.d(TAG,
                                    "onNetworkOperationSuccess: GSLB UMC lookup not received ");
                            break;
                    }
                }

                @Override
                public void onNetworkOperationFailure(
                        NetworkOperation operation,
                        NetworkOperation.ReturnCode result,
                        int returnCode) {
                    Log.d(TAG,
                            " ~~~ @onNetworkOperationFailure - GSLB lookup at MyKnoxManager ~~~ ");
                    GSLBManager.getInstance().removeObserver(this);

                    Intent iResponse = new Intent(
                            "com.sec.enterprise.knox.cloudmdm.smdms.INSTALL_APP_RESPONSE");
                    iResponse.putExtra(
                            "status",
                            -3);

                    LocalBroadcastManager
                            .getInstance(
                                    gCore.getApplicationContext())
                            .sendBroadcast(iResponse);
                }
            }
        };


        /**
         * Synchronized on the State class, so two transitions cannot interleave. Example,
         * enrollment to idle: the enrollment onExit detaches observers and clears flags, mState
         * becomes idle, and the idle onEntry clears the stored fields. Changing from idle to idle
         * runs the idle onEntry again.
         */
        private static synchronized void changeState(Object exit, State newState) {
            Log.d(TAG, "Old State : " + String.valueOf(mState));
            Log.d(TAG, "New State : " + newState);
            Object obj = mState.onExit(exit);
            mState = newState;
            mState.onEntry(obj);
        }

        public static synchronized State getState() {
            return mState;
        }

        /**
         * Default hooks: entering does nothing, and exiting passes its argument through to the
         * next state's onEntry.
         */
        void onEntry(Object obj) {
        }

        Object onExit(Object obj) {
            return obj;
        }

        /**
         * Posts to mHandler, and the runnable reads mState when it runs, not when it was posted.
         * If a transition happens in between, the message is handled by the new state.
         */
        void processMessage(final StateMessage msg, final Object obj) {
            Log.d(TAG, "@processMessage of super state");
            mHandler.post(new Runnable() {

                @Override
                public void run() {

                    mState.processStateMessage(msg, obj);

                }
            });
        }

        abstract void processStateMessage(StateMessage msg, Object obj);
    }

    /**
     * Events the states react to; idle handles only MSG_MY_KNOX_ENROLLMENT_LAUNCH, while the
     * enrollment state handles every other message it names.
     */
    enum StateMessage {
        MSG_MY_KNOX_ENROLLMENT_LAUNCH,
        MSG_EMAIL_SELECTED,
        MSG_EMAIL_ENTERED,
        MSG_CREATE_ACCOUNT_RESPONSE,
        MSG_ENROLLMENT_RESPONSE,
        MSG_USER_CANCELLED,
        MSG_NETWORK_ERROR,
        MSG_USER_RETRY,
        MSG_EULA_RESULT,
        MSG_ENROLLMENT_COMPLETE,
        MSG_PASSWORD_ENTERED,
        MSG_PIN_ENTERED,
        MSG_DEVICE_VERSION_CHECK,
        MSG_CHALLENGE_USER_RESPONSE,
        MSG_APPLICATIONS_SELECTED,
        MSG_DOWNLOAD_EULA
    }

}
