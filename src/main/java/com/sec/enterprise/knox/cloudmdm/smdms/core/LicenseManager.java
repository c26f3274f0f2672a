package com.sec.enterprise.knox.cloudmdm.smdms.core;

import android.app.enterprise.license.EnterpriseLicenseManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.samsung.android.knox.myknoxexpress.reflectionlibrary.ReflectionContainer;
import com.sec.enterprise.knox.cloudmdm.smdms.utilities.Log;
import com.sec.enterprise.knox.license.KnoxEnterpriseLicenseManager;

import java.util.ArrayList;

/**
 * All state is static, so only one activation or deactivation is tracked at a time. A new call
 * overwrites the callback, keys and cookie of the previous one. The receive flags decide which
 * broadcast onReceive handles.
 */
public class LicenseManager extends BroadcastReceiver {

    private static final String TAG = "MyKNOX:LicenseManager";
    public static final int NOT_ACTIVATED = -1;

    private static String mElmKey = null;
    private static String mKlmKey = null;
    private static String mPackageName = null;
    private static Object mCookie = null;
    private static String mPackageVersion = null;
    private static LicenseActivationCallback mActiveCallback;
    private static LicenseDeActivateCallback mDeactiveCallback;
    private static boolean mELMReceive = false;
    private static boolean mKLMReceive = false;
    private static boolean mKLMDeActivateReceive = false;
    /**
     * -1 means no result has arrived yet for that license, the same value as NOT_ACTIVATED.
     */
    private static int mELMErrorCode = -1;
    private static int mKLMErrorCode = -1;

    /**
     * Interface for license activation broadcast receiver.
     */
    public interface LicenseActivationCallback {

        /**
         * Called when license activation status is available.
         *
         * @param errorCode KLM error code.
         * @param errorCode1 ELM error code.
         * @param key license status reported by the broadcast.
         * @param permission list of permissions, or null.
         * @param featureName package name passed to the activation.
         * @param cookie cookie passed to the activation.
         */
        void onLicenseActivationStatus(int errorCode, int errorCode1, String key,
                ArrayList<String> permission, String featureName, Object cookie);

    }

    /**
     * Interface for license de activation broadcast receiver.
     */
    public interface LicenseDeActivateCallback {

        /**
         * Called when license de activation status is available.
         *
         * @param status error code.
         * @param key license status reported by the broadcast.
         * @param featureName package name passed to the deactivation.
         * @param cookie cookie passed to the deactivation.
         */
        void onLicenseDeActivateStatus(int status, String key, String featureName, Object cookie);

    }

    /**
     * Activate the KLM license if given, otherwise the ELM license.
     *
     * @param context context of the application
     * @param elmKey the ELM key.
     * @param klmKey the KLM key if applicable.
     * @param packageName package name of the licensed app.
     * @param packageVersion version of the licensed app.
     * @param cookie cookie handed back to the callback.
     * @param callback the callback to be invoked.
     */
    public static final void activateLicense(Context context, String elmKey, String klmKey,
            String packageName, String packageVersion, Object cookie, LicenseActivationCallback callback) {

        // Requires a context, a callback and at least one non-empty key. Otherwise it throws a
        // RuntimeException with no message.
        if (context == null || callback == null || (elmKey == null || elmKey.isEmpty()) && (klmKey == null || klmKey.isEmpty())) {
            throw new RuntimeException();
        }
        mActiveCallback = callback;
        mElmKey = elmKey;
        mKlmKey = klmKey;
        mCookie = cookie;
        mPackageName = packageName;
        mPackageVersion = packageVersion;
        // KLM is tried first. When its status broadcast arrives, onReceive chains the ELM
        // activation if an ELM key, package name and version were given.
        if(klmKey != null && !klmKey.isEmpty()){
            // The flag is set before the request so the resulting status broadcast is recognised.
            setReceiverState(false, true, false);
            ReflectionContainer.getKnoxEnterpriseLicenseManagerReflection().activateLicenseForUMC(KnoxEnterpriseLicenseManager.getInstance(context), mKlmKey, mPackageName);
        }else if(elmKey != null && !elmKey.isEmpty()){
            setReceiverState(true, false, false);
            ReflectionContainer.getEnterpriseLicenseManagerReflection().activateLicenseForUMC(EnterpriseLicenseManager.getInstance(context), mElmKey, mPackageName, mPackageVersion);
        }
    }

   /**
     * De Activate the KLM license.
     *
     * @param context context of the application
     * @param klmKey the KLM key.
     * @param packageName package name of the licensed app.
     * @param packageVersion version of the licensed app.
     * @param cookie cookie handed back to the callback.
     * @param callback callback container to be invoked.
     */
    public static final void deActivateKLMLicense(Context context, String klmKey,
            String packageName, String packageVersion, Object cookie, LicenseDeActivateCallback callback) {

        if (context == null || callback == null || klmKey == null || klmKey.isEmpty()) {
            throw new RuntimeException();
        }
        mDeactiveCallback = callback;
        mKlmKey = klmKey;
        mCookie = cookie;
        mPackageName = packageName;
        mPackageVersion = packageVersion;
        if(klmKey != null && !klmKey.isEmpty()){
            setReceiverState(false,false, true);
            ReflectionContainer.getKnoxEnterpriseLicenseManagerReflection().deActivateLicenseForUMC(KnoxEnterpriseLicenseManager.getInstance(context), mKlmKey, mPackageName);
        }
    }

    /**
     * Callers set at most one flag. onReceive tests them in the order KLM activation, ELM
     * activation, KLM deactivation.
     */
    private static void setReceiverState(boolean bELM, boolean bKLM, boolean bKLMDeActivate) {
        mELMReceive = bELM;
        mKLMReceive = bKLM;
        mKLMDeActivateReceive = bKLMDeActivate;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onReceive(Context context, Intent intent) {
        String status;
        int errorCode;
        Bundle bundle;
        ArrayList<String> permissions;
        Log.d(TAG, "Intent : " + intent.getAction());
        // KLM activation and deactivation report through the same action, so only the flags tell
        // them apart. The activation flag is tested first.
        if (true == mKLMReceive && "edm.intent.action.knox_license.status".equals(intent.getAction())) {
            status = intent.getStringExtra("edm.intent.extra.knox_license.status");
            // An absent extra reads as 0.
            errorCode = intent.getIntExtra("edm.intent.extra.knox_license.errorcode", 0);
            Log.d(TAG, "Status : " + status);
            Log.d(TAG, "errorCode : " + errorCode);
            mKLMErrorCode = errorCode;
            setReceiverState(false, false, false);
            if(mElmKey != null && mPackageName != null && mPackageVersion != null){
                // Only the ELM flag stays set, so a further KNOX status broadcast is ignored while
                // the ELM result is awaited.
                setReceiverState(true, false, false);
                ReflectionContainer.getEnterpriseLicenseManagerReflection().activateLicenseForUMC(EnterpriseLicenseManager.getInstance(context), mElmKey, mPackageName, mPackageVersion);
            }else{
                // Without the ELM data, only the KLM result is reported, and the ELM code is still
                // -1.
                mActiveCallback.onLicenseActivationStatus(mKLMErrorCode, mELMErrorCode, status, null, mPackageName, mCookie);
            }
        } else if (true == mELMReceive && "edm.intent.action.license.status".equals(intent.getAction())) {
            status = intent.getStringExtra("edm.intent.extra.license.status");
            errorCode = intent.getIntExtra("edm.intent.extra.license.errorcode", 0);
            Log.d(TAG, "Status : " + status);
            Log.d(TAG, "errorCode : " + errorCode);
            mELMErrorCode = errorCode;
            // Permissions are passed to the callback only when both the bundle and the list are
            // non-empty. Otherwise null is passed.
            bundle = intent.getBundleExtra(ReflectionContainer.getEnterpriseLicenseManagerReflection().EXTRA_LICENSE_DATA_LICENSE_PERMISSIONS);
            if (bundle == null || bundle.isEmpty()) {
                mActiveCallback.onLicenseActivationStatus(mKLMErrorCode, mELMErrorCode, status, null, mPackageName, mCookie);
            } else {
                permissions = bundle.getStringArrayList(ReflectionContainer.getEnterpriseLicenseManagerReflection().LICENSE_PERMISSIONS);
                if (permissions == null || permissions.isEmpty()) {
                    mActiveCallback.onLicenseActivationStatus(mKLMErrorCode, mELMErrorCode, status, null, mPackageName, mCookie);
                } else {
                    for (String s : permissions) {
                        Log.s(TAG, "permissions : " + s);
                    }
                    Log.d(TAG, "permissions size : " + permissions.size());
                    mActiveCallback.onLicenseActivationStatus(mKLMErrorCode, mELMErrorCode, status, permissions, mPackageName, mCookie);
                }
            }
            // Everything is reset after the ELM outcome, so the next activation starts with both
            // error codes at -1.
            mActiveCallback = null;
            mElmKey = null;
            mKlmKey = null;
            mPackageName = null;
            mPackageVersion = null;
            mCookie = null;
            mELMErrorCode = -1;
            mKLMErrorCode = -1;
            setReceiverState(false,false, false);
        } else if (true == mKLMDeActivateReceive && "edm.intent.action.knox_license.status".equals(intent.getAction())) {
            status = intent.getStringExtra("edm.intent.extra.knox_license.status");
            errorCode = intent.getIntExtra("edm.intent.extra.knox_license.errorcode", 0);
            Log.d(TAG, "Status : " + status);
            Log.d(TAG, "errorCode : " + errorCode);
            mKLMErrorCode = errorCode;
            setReceiverState(false,false, false);
            mDeactiveCallback.onLicenseDeActivateStatus(mKLMErrorCode, status, mPackageName, mCookie);
            mDeactiveCallback = null;
            mKLMErrorCode = -1;
            mCookie = null;
            mPackageName = null;

        }
    }

}
