/*
 * Reacts to container and package broadcasts by switching which of two welcome activities is
 * enabled and by starting follow-up work. User-added and setup-complete run the icon
 * reconciliation with app kill allowed. User removal posts a delayed package-removal message to
 * the app handler. A package replace reconciles without killing and starts the agent install check
 * when the agent package is present. Boot deactivates the admin when the stored migration state is
 * 0. onStatus relies on the handler and the static context that an earlier onReceive stored.
 */
package com.sec.enterprise.knox.express;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.UserManager;

import com.samsung.android.knox.myknoxexpress.reflectionlibrary.ReflectionContainer;
import com.samsung.android.knox.myknoxexpress.wrapperlibrary.IntentWrapper;
import com.samsung.android.knox.myknoxexpress.wrapperlibrary.PersonaManagerWrapper;
import com.sec.enterprise.knox.cloudmdm.smdms.agent.AgentManager;
import com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.UMCAdmin;
import com.sec.enterprise.knox.cloudmdm.smdms.utilities.Log;
import com.sec.enterprise.knox.cloudmdm.smdms.utilities.Utils;
import com.sec.enterprise.knox.express.migration.MigrationEngine;

public class ContainerReceiver extends BroadcastReceiver implements ExpressApp.UmcUpdateListener {
    private static final String KNOX_BRIDGE = "com.sec.knox.bridge";
    private static final String NEW_KNOX_BRIDGE_1 = "com.sec.knox.switchknoxI";
    private static final String NEW_KNOX_BRIDGE_2 = "com.sec.knox.switchknoxII";
    private static final String TAG = "MyKNOX:ContainerReceiver";
    /**
     * The application context is kept statically so the runnable posted by onStatus can still use
     * it after onReceive has returned.
     */
    private static Context mContext;
    /**
     * Taken from the app singleton when a broadcast arrives: the receiver may be built before the
     * application has started.
     */
    Handler mExpressAppHandler;

    public void onReceive(Context context, Intent intent) {
        int userId;
        mExpressAppHandler = ExpressApp.getInstance().getExpressAppHandler();
        mContext = context.getApplicationContext();
        d(TAG, "Intent : " + intent.getAction());
        if (intent.getAction().equals(IntentWrapper.ACTION_USER_ADDED)
                || intent.getAction().equals("com.sec.knox.SETUP_COMPLETE")) {
                reconcileIconVisibilityState(context, true);
        } else if (intent.getAction().equals(IntentWrapper.ACTION_USER_REMOVED)) {
                // -1 is read when the broadcast carries no user handle.
                userId = intent.getIntExtra(IntentWrapper.EXTRA_USER_HANDLE, -1);
                d(TAG, "id : " + userId);
                if (new PersonaManagerWrapper(context).isMyKnoxEqualsRemovedUser(userId) && mExpressAppHandler != null) {
                    // The message is only sent when the removed user is this app's container, and it
                    // is delayed by 500 ms.
                    mExpressAppHandler.sendMessageDelayed(mExpressAppHandler.obtainMessage(ExpressApp.MSG_REMOVE_PACKAGE), 500);
                    return;
                }
                return;
        } else if (intent.getAction().equals("android.intent.action.MY_PACKAGE_REPLACED")) {
            // This passes false, so the component changes here do not kill the app.
            reconcileIconVisibilityState(context, false);
            // The update service is started only when the agent package named by AgentManager is
            // installed.
            String myKnoxAgentPackageName = AgentManager.getInstance(context.getApplicationContext()).getMyKnoxAgentPackageName();
            if (Utils.isPackageExisted(ExpressApp.getInstance().getApplicationContext(), myKnoxAgentPackageName)) {
                startUmcJsAgentUpdate(context);
                return;
            }
            return;
        } else if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
            // The admin is deactivated only when the migration state number read back is 0.
            int stateNumberFromPersistent = MigrationEngine.readStateNumberFromPersistent(context.getApplicationContext(), 0);
            if (stateNumberFromPersistent == 0) {
                UMCAdmin.deactivateAdminSliently(context.getApplicationContext());
            }
        }
    }

    public static void startUmcJsAgentUpdate(Context context) {
        context.startService(new Intent(context, UMCJsAgentInstallCheckService.class));
    }

    /**
     * Returns the scheme-specific part of the intent data, e.g. package:com.example.app gives
     * com.example.app, or null when there is no data.
     */
    private String getPackageName(Intent i) {
        Uri uri = i.getData();
        return uri != null ? uri.getSchemeSpecificPart() : null;
    }

    private static void d(String tag, String message) {
        Log.d(tag, message);
    }

    /**
     * A true killApp passes flag 0, which lets the package manager stop the app; false passes
     * DONT_KILL_APP.
     */
    private static void disable(Context context, boolean killApp) {
        d(TAG, "disable");
        context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, WelcomeActivity.class), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, killApp ? 0 : PackageManager.DONT_KILL_APP);
    }

    private static void enableWelcomeActivityII(Context context, boolean killApp) {
        d(TAG, "disable");
        context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, WelcomeActivityII.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, killApp ? 0 : PackageManager.DONT_KILL_APP);
    }

    private static void setDefaultState(Context context) {
        d(TAG, "setDefaultState");
        // Both entries go back to the manifest default.
        context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, WelcomeActivity.class), PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP);
        context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, WelcomeActivityII.class), PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP);
    }

    /**
     * Reports only WelcomeActivity's enabled setting, one of the PackageManager
     * COMPONENT_ENABLED_STATE values.
     */
    public static int getCurrentState(Context context) {
        int res = context.getPackageManager().getComponentEnabledSetting(new ComponentName(context, WelcomeActivity.class));
        d(TAG, "state : " + res);
        return res;
    }

    /**
     * With a container present, WelcomeActivity is disabled outright unless easy remove is
     * supported. When it is supported, the swap to WelcomeActivityII happens only for a container
     * user named KNOX II, ignoring case, and any lookup failure is printed and leaves both entries
     * unchanged. Without a container, both entries are reset.
     */
    private static void reconcileIconVisibilityState(Context context, boolean killApp) {
        if (ExpressApp.isMyKnoxContainerCreated()) {
            if (!Utils.isEasyRemoveSupportedPlatform()) {
                disable(context, killApp);
            } else {
                try {
                    int containerID = Utils.isMyKnoxContainerCreated(context);
                    // -1 stands for no container found, which leaves the entries as they are.
                    if (containerID != -1) {
                        UserManager userManager = (UserManager) context.getSystemService("user");
                        String containerName = ReflectionContainer.getUserManagerReflection().getNameUserInfo(userManager, containerID);
                        if (containerName != null && "KNOX II".equalsIgnoreCase(containerName)) {
                            // Enabling comes first and never kills the app, so WelcomeActivityII
                            // is already enabled if disabling WelcomeActivity ends the process.
                            enableWelcomeActivityII(context, false);
                            disable(context, killApp);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            setDefaultState(context);
        }
    }

    /**
     * result and errorId are only logged. Either way the listener is removed and, after 2000 ms,
     * the app shuts down unless it is visible.
     */
    public void onStatus(boolean result, int errorId) {
        d(TAG, "status=" + result + " errorMsg=" + errorId);
        ExpressApp app = ExpressApp.getExpressAppInstance();
        app.unregisterUmcUpdateListener(this);
        // Uses the handler stored by the last onReceive on this instance.
        this.mExpressAppHandler.postDelayed(new Runnable() {
            public void run() {
                if (!Utils.isAppVisible(ContainerReceiver.mContext)) {
                    ExpressApp.getInstance().shutdown();
                }
            }
        }, 2000);
    }
}
