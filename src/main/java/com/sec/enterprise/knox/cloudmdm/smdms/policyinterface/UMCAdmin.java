/*
 * Registers this app as a device administrator through the enterprise device manager and uses its
 * application policy to block clearing this package's data and uninstalling it, and lifts both
 * blocks on deactivation. Admin registration and removal happen only when the current user id is
 * below 100 (not a container); the two application-policy steps run in every case. setCCMProfile
 * activates first, then applies a client certificate profile and exempts this package, and reports
 * success only when both of those calls succeed. The receiver callbacks only log and pass messages
 * to an empty showToast.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.policyinterface;

import android.app.admin.DeviceAdminReceiver;
import android.app.enterprise.ApplicationPolicy;
import android.app.enterprise.EnterpriseDeviceManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.samsung.android.knox.libknoxwrapper.ClientCertificateManagerWrapper;
import com.samsung.android.knox.myknoxexpress.reflectionlibrary.ReflectionContainer;
import com.samsung.android.knox.myknoxexpress.wrapperlibrary.UserHandleWrapper;
import com.sec.enterprise.knox.EnterpriseKnoxManager;
import com.sec.enterprise.knox.ccm.CCMProfile;
import com.sec.enterprise.knox.ccm.ClientCertificateManager;
import com.sec.enterprise.knox.cloudmdm.smdms.utilities.Log;

import java.util.ArrayList;
import java.util.List;

public class UMCAdmin extends DeviceAdminReceiver {

    private static final String TAG = "MyKNOX:UMCAdmin";
    private static final String SETTINGS_PACKAGE_NAME="com.android.settings";
    /**
     * User ids at or above this value are treated as a container; below it, as the main user.
     */
    private static final int MIN_PERSONA_ID=100;

    /**
     * Example: user id 0 gives false, so admin registration runs; user id 150 gives true, so it is
     * skipped.
     */
    public static boolean isContainer() {
        int id = UserHandleWrapper.myUserId();
        Log.d(TAG, "isContainer : " + id);
        if (id < MIN_PERSONA_ID)
            return false;
        return true;
    }

    public static boolean setCCMProfile(Context context ) {
        Log.d(TAG,"setCCMProfile");
        boolean result = false;
        // Inside a container the admin is not registered here, and only the CCM steps below run.
        if ( !isContainer() ) {
            activateUMCAdmin(context);
        }

        EnterpriseKnoxManager ekm = EnterpriseKnoxManager.getInstance(); 
        ClientCertificateManager ccm = ekm.getClientCertificateManagerPolicy(context);
        // A freshly constructed profile is passed with no fields set here, so whatever defaults
        // CCMProfile holds are what get applied.
        CCMProfile ccmp = new CCMProfile();
        boolean ccmResult = ClientCertificateManagerWrapper.setCCMProfile(ccm, ccmp);
        Log.d(TAG, "SETCCM PROFILE CALL RESULT = "+ccmResult);      
        // The exemption is tried only after the profile call succeeds; if either call returns
        // false, result stays false.
        if (ccmResult) {
	    boolean addExempt = ClientCertificateManagerWrapper.addPackageToExemptList(ccm, context.getPackageName());
            Log.d(TAG, "ADDED TO EXEMPT LIST CCM! - ret val = "+addExempt);
            if (addExempt)
                result = true;
        }
        return result;        
    }

    /**
     * The two blocks share one try, so if blocking data clearing throws, uninstall blocking is
     * skipped; the exception is printed and not passed to the caller.
     */
    public static void activateUMCAdmin(Context context) {
        if ( !isContainer() ) {
            activateAdminSliently(context);
            Log.d(TAG, "activateAdminSliently - UMC App Admin activated");
        }
        try{
           disableClearAppData(context); 
           disableAppUninstall(context);
        }
        catch ( Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lifts the application-policy blocks before removing the admin, the reverse of activation. A
     * failure in enableClearAppData skips enableAppUninstall but not admin removal; exceptions
     * from admin removal are not caught here.
     */
    public static void deactivateUMCAdmin(Context context) {
        try {
            enableClearAppData(context);
            enableAppUninstall(context);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        if (  !isContainer() ) {
            deactivateAdminSliently(context);
            Log.d(TAG, "deactivateUMCAdmin - UMC App Admin deactivated");
        }
    }

    /**
     * Makes no requirement check of its own and always calls deactivateUMCAdmin, turning any
     * exception from admin removal into a log entry.
     */
    public static void deactivateUMCAdminIfNotRequired(Context context ) {
        try {
            deactivateUMCAdmin(context);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage() );
        }
    }
    
    /**
     * Does nothing if the admin is already active. If reflective activation throws, the error is
     * only logged and setAdminRemovable(false) is still called. The component name is returned
     * whether or not activation succeeded.
     */
    private static ComponentName activateAdminSliently(Context context) {
        ComponentName cn = new ComponentName(context,UMCAdmin.class);
        EnterpriseDeviceManager edm = (EnterpriseDeviceManager)context.getSystemService("enterprise_policy");
        if ( !edm.isAdminActive(cn ) ) {
            try{
                ReflectionContainer.getEnterpriseDeviceManagerReflection().setActiveAdmin(edm, cn, false);
            } catch (Exception e){
                Log.d(TAG, "@activateAdminSliently - exception caught : "+e.getMessage());
            }
            edm.setAdminRemovable(false);
        } 
        return cn;  
    }

    /**
     * Adds a one-element list holding only this app's package to the clear-data blacklist.
     */
    private static void disableClearAppData(Context context) {
        Log.d(TAG,"disableClearAppData enter ");
        EnterpriseDeviceManager edm = 
                    (EnterpriseDeviceManager)context.
                            getSystemService("enterprise_policy");
        ApplicationPolicy appPolicy = edm.getApplicationPolicy();
        List<String> list = new ArrayList<String>();
        list.add(context.getPackageName());
        appPolicy.addPackagesToClearDataBlackList(list);     
        Log.d(TAG,"disableClearAppData exit ");
    }
    /**
     * Removes the same single-package entry that disableClearAppData added.
     */
    private static void enableClearAppData(Context context) {
        EnterpriseDeviceManager edm = 
                (EnterpriseDeviceManager)context.
                        getSystemService("enterprise_policy");
        ApplicationPolicy appPolicy = edm.getApplicationPolicy();
        List<String> list = new ArrayList<String>();
        list.add(context.getPackageName());
        appPolicy.removePackagesFromClearDataBlackList(list);
    }
    public static void disableAppUninstall(Context context) {
        Log.d(TAG,"disableAppUninstall enter ");
        EnterpriseDeviceManager edm = 
                (EnterpriseDeviceManager)context.
                        getSystemService("enterprise_policy");
        ApplicationPolicy appPolicy = edm.getApplicationPolicy();
        appPolicy.setApplicationUninstallationDisabled(context.getPackageName());
        Log.d(TAG,"disableAppUninstall exit ");
    }

    public static void enableAppUninstall(Context context) {
        EnterpriseDeviceManager edm = 
                (EnterpriseDeviceManager)context.
                        getSystemService("enterprise_policy");
        ApplicationPolicy appPolicy = edm.getApplicationPolicy();
        appPolicy.setApplicationUninstallationEnabled(context.getPackageName());
    }

    /**
     * Stops the settings package through the application policy; nothing in this class calls it.
     */
    public static void stopSettingsApp(Context context) {
      Log.d(TAG,"stoptSettingsApp enter ");
      EnterpriseDeviceManager edm =
              (EnterpriseDeviceManager)context.
                              getSystemService("enterprise_policy");
      ApplicationPolicy appPolicy = edm.getApplicationPolicy(); 
      appPolicy.stopApp(SETTINGS_PACKAGE_NAME);
      Log.d(TAG,"stoptSettingsApp exit ");
    }

    /**
     * Runs only while the admin is active. It marks the admin removable before the reflective
     * removal call. Exceptions propagate to the caller.
     */
    public static void deactivateAdminSliently(Context context) {
        ComponentName cn = new ComponentName(context,UMCAdmin.class);
        EnterpriseDeviceManager edm = 
                (EnterpriseDeviceManager)context.
                        getSystemService("enterprise_policy");
        if ( edm.isAdminActive(cn) ) {
            edm.setAdminRemovable(true);
            ReflectionContainer.getEnterpriseDeviceManagerReflection().removeActiveAdmin(edm, cn);
        }
     }

    public static boolean isAdminActive(Context context) {
        ComponentName cn = new ComponentName(context,UMCAdmin.class);
        EnterpriseDeviceManager edm = 
                (EnterpriseDeviceManager)context.
                        getSystemService("enterprise_policy");
        return edm.isAdminActive(cn);
    }

    /**
     * The body is empty, so every message passed in by the callbacks below is discarded.
     */
    void showToast(Context context, CharSequence msg) {
    }  

    @Override
    public void onEnabled(Context context, Intent intent) {
        Log.d(TAG,"~~~~~~~~~~~ onEnabled ~~~~~~~~~~~");
        showToast(context, "UMC Device Admin: enabled");
    }

    @Override
    public CharSequence onDisableRequested(Context context, Intent intent) {
        // Returning null gives no warning text to show when disabling the admin is requested.
        return null;
    }

    @Override
    public void onDisabled(Context context, Intent intent) {
        Log.d(TAG,"~~~~~~~~~~~ onDisabled ~~~~~~~~~~~");
        showToast(context, "UMC Device Admin: disabled");
    }

    @Override
    public void onPasswordChanged(Context context, Intent intent) {
        showToast(context, "UMC Device Admin: pw changed");
    }

    @Override
    public void onPasswordFailed(Context context, Intent intent) {
        showToast(context, "UMC Device Admin: pw failed");
    }

    @Override
    public void onPasswordSucceeded(Context context, Intent intent) {
        showToast(context, "UMC Device Admin: pw succeeded");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass call dispatches the broadcast to the specific callbacks above before the
        // extra showToast call.
        super.onReceive(context, intent);

        String received = "onReceive():" + intent.getAction();
        showToast(context, received);
    }
}
