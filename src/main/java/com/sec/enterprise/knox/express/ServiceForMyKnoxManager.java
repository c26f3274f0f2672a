/*
 * Exposes a bound-service gateway through which the MyKnox agent app can unenroll itself, read the
 * device location, and install or uninstall packages. onCreate obtains the AgentManager and builds
 * the binder stub; onBind hands that stub out only for the matching intent action. Every stub
 * method first runs checkCaller, which asks AgentManager whether the Binder caller is the agent
 * and throws SecurityException otherwise. Location and install requests go to a fresh
 * MyKnoxService. Unenroll additionally compares the caller's package name with the agent package
 * name before revoking that caller's policies.
 */
package com.sec.enterprise.knox.express;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import com.sec.enterprise.knox.cloudmdm.smdms.agent.AgentManager;
import com.sec.enterprise.knox.cloudmdm.smdms.myknox.MyKnoxService;
import com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.UMCAdmin;
import com.sec.enterprise.knox.cloudmdm.smdms.utilities.Log;
import com.sec.enterprise.knox.cloudmdm.smdms.utilities.Utils;
import com.sec.enterprise.knox.express.contract.MyKnoxManagerGateway;

import java.io.IOException;
import java.security.cert.CertificateException;

public class ServiceForMyKnoxManager extends Service {

    private static final String TAG = "MyKNOX:ServiceForMyKnoxManager";
    public static final String MY_KNOX_MANAGER_SERVICE_INTENT_ACTION =
            "com.sec.enterprise.knox.express.intent.action.MY_KNOX_MANAGER_SERVICE";
    /**
     * MKMG - MyKnoxManagerGateway stub
     */
    private MyKnoxManagerGateway.Stub MKMG = null;
    /**
     * Set in onCreate and read by checkCaller and unenroll, which both rely on onCreate having run
     * first.
     */
    private AgentManager mAgentManager;

    @Override
    public IBinder onBind(final Intent intent) {
        Log.d(TAG, "@onBind");
        // Binding with any other action, or with no action, yields a null binder, so the client
        // gets no gateway.
        if (intent != null && intent.getAction() != null
                && intent.getAction().equals(MY_KNOX_MANAGER_SERVICE_INTENT_ACTION)
                && MKMG != null) {
            Log.d(TAG, "@onBind - success, returning MKMG");
            return MKMG;
        }
        Log.d(TAG, "@onBind - failed. Returning null");
        return null;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "@onDestroy");
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "@onCreate");
        mAgentManager = AgentManager.getInstance(getApplicationContext());
        Log.d(TAG, "@onCreate - Implementing and initializing Stub");
        MKMG = new MyKnoxManagerGateway.Stub() {

            @Override
            public boolean unenroll(String appSecret, String deviceId) throws RemoteException {
                Log.d(TAG, "UNENROLL AGENT");
                Utils.logCurrentThreadInfo(TAG);
                Context appCtx = ExpressApp.getInstance().getApplicationContext();
                // Runs before any caller data is read, so a caller that fails the agent check gets
                // a SecurityException and nothing below executes.
                checkCaller();
                // Read inside the binder call, so this is the UID of the remote process that made
                // this call.
                int umcAgentUid = Binder.getCallingUid();
                Log.d(TAG, "UNENROLL AGENT - umcAgentUid:" + umcAgentUid);

                String callingApp = appCtx.getPackageManager().getNameForUid(umcAgentUid);
                Log.d(TAG, "UNENROLL AGENT - callingApp : " + callingApp);

                // A second check on top of checkCaller: the caller's UID must map to the package
                // name AgentManager reports for the agent, or the call returns false with nothing
                // changed.
                if (!callingApp.equals(AgentManager.getInstance(appCtx).getMyKnoxAgentPackageName())) {
                    Log.d(TAG, "UNENROLL AGENT - calling package is not myknoxmanager! caller shall not proceed!");
                    return false;
                } else {
                    // A null appSecret only skips removing the stored enroll info; policy
                    // revocation and admin deactivation below still run, and the call still
                    // returns true.
                    if (appSecret != null) {
                        Log.d(TAG, "UNENROLL AGENT - removing content prov");
                        MyKnoxExpressContentProvider.removeUmcAgentEnrollInfo(appCtx,
                                AgentManager.getInstance(appCtx).getMyKnoxAgentPackageName());
                    } else {
                        Log.d(TAG, "APP SECRET is null");
                    }

                    // Revoke the policies corresponding to this UMC Agent
                    mAgentManager.revokeUmcAgentPolicies(umcAgentUid);
                    UMCAdmin.deactivateUMCAdminIfNotRequired(appCtx);

                    return true;
                }

            }

            @Override
            public Location getLoc(String mode) throws RemoteException {
                Log.d(TAG, "GETLOC AGENT");
                checkCaller();
                // A new MyKnoxService is built on each call from the application context, so no
                // instance is shared between requests.
                MyKnoxService mknxService = new MyKnoxService(ExpressApp
                        .getInstance().getApplicationContext());
                return mknxService.getLocation(mode);
            }

            @Override
            public boolean remoteInstall(String path) throws RemoteException {
                Log.d(TAG, "@remoteInstall");
                checkCaller();
                MyKnoxService mknxService = new MyKnoxService(ExpressApp
                        .getInstance().getApplicationContext());
                return mknxService.remoteInstallForJSAgent(path);
            }

            @Override
            public boolean remoteUninstall(String packageName) throws RemoteException {
                Log.d(TAG, "@uninstallMigrationTool");
                checkCaller();
                MyKnoxService mknxService = new MyKnoxService(ExpressApp
                        .getInstance().getApplicationContext());
                return mknxService.remoteUninstallForJSAgent(packageName);
            }

        };
        Log.d(TAG, "@onCreate - Implementing and initializing Stub. Done.");
    }

    /**
     * Any of the three lookup exceptions leaves isRealCaller false, so a failed check is treated
     * the same as a non-agent caller and ends in SecurityException.
     */
    private void checkCaller() {
        boolean isRealCaller = false;
        try {
            isRealCaller = mAgentManager.checkIfCallerIsAgent();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (!isRealCaller) {
            throw new SecurityException("Caller is not real UMC Agent. Signature Verification failed.");
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "@onStartCommand");
        // Asks the system to restart the service after it is killed, without the guarantee that
        // onStartCommand is called again.
        return START_STICKY_COMPATIBILITY;
    }

}
