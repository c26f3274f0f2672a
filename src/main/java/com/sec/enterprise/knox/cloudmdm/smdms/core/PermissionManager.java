/*
 * Static helpers for Android runtime permissions, grouped by PermissionGroup into fixed arrays.
 * hasSelfPermission checks a whole group through getPermissions. forceAllowRuntimePermission and
 * revokeForceAllowRuntimePermission push a package's permissions through the enterprise
 * ApplicationPolicy with mode 1 or 0. setPermissionRequested records in a private
 * SharedPreferences file that a permission was asked for. hasUserDeniedWithNeverAskAgain depends
 * on that record, so callers must store it when they request the permission.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.core;

import android.Manifest;
import android.app.Activity;
import android.app.enterprise.ApplicationPolicy;
import android.app.enterprise.EnterpriseDeviceManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import com.samsung.android.knox.libknoxwrapper.EnterpriseDeviceManagerWrapper;
import com.sec.enterprise.AppIdentity;
import com.sec.enterprise.knox.cloudmdm.smdms.utilities.Log;

import java.util.List;

public class PermissionManager {

    private static final String TAG = "MyKNOX:PermissionManager";
    /**
     * Name of the SharedPreferences file whose boolean keys are permission names.
     */
    private static final String ANDROID_M_PERMISSION_PREF = "android_m_permission_pref";

    /**
     * These arrays are public and mutable, and getPermissions hands out these same instances, so
     * changing an element changes what every caller sees.
     */
    public static final String[] PERMISSION_CALENDAR = new String[] {
        Manifest.permission.READ_CALENDAR,
        Manifest.permission.WRITE_CALENDAR};

    public static final String[] PERMISSION_CAMERA = new String[] {Manifest.permission.CAMERA};

    /**
     * The CONTACTS group holds only GET_ACCOUNTS.
     */
    public static final String[] PERMISSION_CONTACTS = new String[] {Manifest.permission.GET_ACCOUNTS};

    public static final String[] PERMISSION_LOCATION = new String[] {
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION};

    public static final String[] PERMISSION_MICROPHONE = new String[] {Manifest.permission.RECORD_AUDIO};

    public static final String[] PERMISSION_PHONE = new String[] {Manifest.permission.READ_PHONE_STATE};

    public static final String[] PERMISSION_SENSORS = new String[] {Manifest.permission.BODY_SENSORS};

    public static final String[] PERMISSION_SMS = new String[] {
            Manifest.permission.SEND_SMS,
            Manifest.permission.RECEIVE_SMS,
            Manifest.permission.READ_SMS,
            Manifest.permission.RECEIVE_WAP_PUSH,
            Manifest.permission.RECEIVE_MMS};

    public static final String[] PERMISSION_STORAGE = new String[] {
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE};

    public enum PermissionGroup {
        CALENDAR, CAMERA, CONTACTS, LOCATION, MICROPHONE, PHONE, SENSORS, SMS, STORAGE
    }

    public static boolean forceAllowRuntimePermission(Context context, String packageName, List<String> permissions) {
        Log.d(TAG,"@forceAllowRuntimePermission");
        Log.d(TAG,"@forceAllowRuntimePermission - packageName : " + packageName);
        // Mode 1 grants the listed permissions through the policy.
        boolean result = applyRuntimePermissionPolicy(context, packageName, permissions, 1);
        Log.d(TAG,"@forceAllowRuntimePermission - result = " + result);
        return result;
    }

    public static boolean revokeForceAllowRuntimePermission(Context context, String packageName, List<String> permissions) {
        Log.d(TAG,"@revokeForceAllowRuntimePermission");
        Log.d(TAG,"@revokeForceAllowRuntimePermission - packageName : " + packageName);
        // Mode 0 is used to undo a forced grant.
        boolean result = applyRuntimePermissionPolicy(context, packageName, permissions, 0);
        Log.d(TAG,"@revokeForceAllowRuntimePermission - result = " + result);
        return result;
    }

    /**
     * Returns true only when the policy call returns 0. Any other code, including ones outside
     * -1..-4, leaves the result false.
     */
    private static boolean applyRuntimePermissionPolicy(Context context, String packageName, List<String> permissions, int mode) {
        Log.d(TAG,"@applyRuntimePermissionPolicy");
        boolean result = false;
        try {
            // If the service or the policy object is missing, an exception is thrown and caught
            // below as Throwable, so the method reports false instead of throwing.
            EnterpriseDeviceManager edm = (EnterpriseDeviceManager) context
                    .getSystemService(EnterpriseDeviceManagerWrapper.ENTERPRISE_POLICY_SERVICE);

            ApplicationPolicy appPol = edm.getApplicationPolicy();
            AppIdentity appId = new AppIdentity();
            appId.setPackageName(packageName);

            int apiResult = appPol.applyRuntimePermissions(appId, permissions, mode);

            Log.d(TAG,"@applyRuntimePermissionPolicy - apiResult = " + apiResult);
            switch (apiResult) {
            case 0:
                result = true;
                break;
            case -1:
            case -2:
            case -3:
            case -4:
                result = false;
                break;
            }
        } catch (Throwable e) {
            Log.d(TAG,"@applyRuntimePermissionPolicy - got exception : " + e.getMessage());
            e.printStackTrace();
            result = false;
        }
        Log.d(TAG,"@applyRuntimePermissionPolicy - result = " + result);
        return result;
    }

    public static boolean hasSelfPermission(PermissionGroup requestType, Context context) {
        // Before Android M, permissions are granted at install time, so every group counts as
        // held.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final String[] requestedPermissions = PermissionManager.getPermissions(requestType);

            // Stops at the first permission not granted. For example, LOCATION with fine location
            // granted and coarse location denied returns false.
            for (String p : requestedPermissions) {
                if (context.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns the shared array for a group. The default branch yields null, and only a group with
     * no case here reaches it.
     */
    public static String[] getPermissions(PermissionGroup requestType) {
     final String[] requestedPermissions;
      switch (requestType) {
      case CALENDAR:
          requestedPermissions = PERMISSION_CALENDAR;
          break;
      case CAMERA:
          requestedPermissions = PERMISSION_CAMERA;
          break;
      case CONTACTS:
          requestedPermissions = PERMISSION_CONTACTS;
          break;
      case LOCATION:
          requestedPermissions = PERMISSION_LOCATION;
          break;
      case MICROPHONE:
          requestedPermissions = PERMISSION_MICROPHONE;
          break;
      case PHONE:
          requestedPermissions = PERMISSION_PHONE;
          break;
      case SENSORS:
          requestedPermissions = PERMISSION_SENSORS;
          break;
      case SMS:
          requestedPermissions = PERMISSION_SMS;
          break;
      case STORAGE:
          requestedPermissions = PERMISSION_STORAGE;
          break;
      default:
          Log.d(TAG,"requestPermission - switch default");
          requestedPermissions = null;
          break;
      }

      return requestedPermissions;
    }

    /**
     * Uses the application context and commit, which writes synchronously, so the record outlives
     * the activity.
     */
    public static void setPermissionRequested(Context context, String permission) {
        SharedPreferences sharedPref = context.getApplicationContext()
                .getSharedPreferences(ANDROID_M_PERMISSION_PREF,
                        Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(permission, true);
        editor.commit();
    }

    public static Boolean isPermissionAlreadyRequested(Context context, String permission) {
        SharedPreferences sharedPref = context.getApplicationContext()
                .getSharedPreferences(ANDROID_M_PERMISSION_PREF,
                        Context.MODE_PRIVATE);
        // Defaults to false for a permission never recorded.
        return sharedPref.getBoolean(permission, false);
    }

    /**
     * shouldShowRequestPermissionRationale is false both before the first request and after the
     * user chose never ask again. The stored flag tells these cases apart, so this returns true
     * only for a permission that was requested before and has no rationale to show.
     */
    public static boolean hasUserDeniedWithNeverAskAgain(Activity activity, Context context, String permission) {
        if (isPermissionAlreadyRequested(context, permission) &&
                !activity.shouldShowRequestPermissionRationale(permission)) {
            return true;
        }
        return false;
    }

}
