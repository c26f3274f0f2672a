/*
 * Fetches a per-device minimum software version from a server and classifies the running firmware
 * against it. versionLookup builds the request URL from the stored umc-cdn base URL plus the model
 * and sales code. When no base URL exists, it starts a GSLB lookup, and GslbLookupObserver calls
 * versionLookup again once that lookup succeeds. The response body is kept in mMinDeviceVersion,
 * which getDeviceSoftwareVersionSupport parses later, so the check has a restriction to apply only
 * after a lookup has completed. Unsuccessful lookups clear that field and are reported to
 * observers as 204 successes, which makes the check return DEVICE_SUPPORTED_UPDATED.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.core;

import android.content.Context;
import android.os.Looper;

import com.samsung.android.knox.myknoxexpress.wrapperlibrary.SystemPropertiesWrapper;
import com.sec.enterprise.knox.cloudmdm.smdms.myknox.MyKnoxManager;
import com.sec.enterprise.knox.cloudmdm.smdms.server.AbstractManager;
import com.sec.enterprise.knox.cloudmdm.smdms.server.AsyncNetworkClient;
import com.sec.enterprise.knox.cloudmdm.smdms.server.AsyncResponseCallback;
import com.sec.enterprise.knox.cloudmdm.smdms.server.GSLBManager;
import com.sec.enterprise.knox.cloudmdm.smdms.server.NetworkOperation;
import com.sec.enterprise.knox.cloudmdm.smdms.server.NetworkOperationObserver;
import com.sec.enterprise.knox.cloudmdm.smdms.utilities.Log;
import com.sec.enterprise.knox.express.R;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;

public final class DeviceVersionChecker extends AbstractManager {

    private static final String TAG = "MyKNOX:DeviceVersionChecker";
    /**
     * Saved by versionLookup so the GSLB observer can repeat the lookup with the same context.
     */
    private Context mContext = null;
    private GslbLookupObserver mGslbObserver = null;
    private AsyncNetworkClient client = null;
    /**
     * Raw server body, parsed as a comma-separated pair: first a version whose last three
     * characters are compared, then a flag where "X" marks the device as unsupported. Null or
     * empty means no restriction.
     */
    private String mMinDeviceVersion;

    /**
     * Possible results of getDeviceSoftwareVersionSupport, from unsupported (-1) through needs
     * update (0) to up to date (1).
     */
    public static final int DEVICE_NOT_SUPPORTED = -1;
    public static final int DEVICE_SUPPORTED_REQUIRES_UPDATE = 0;
    public static final int DEVICE_SUPPORTED_UPDATED = 1;

    private DeviceVersionChecker() {
    }

    public int getDeviceSoftwareVersionSupport(){
        int ret_val = DEVICE_SUPPORTED_UPDATED;
        String pda_version = null;
        String minVersion = null;
        if(mMinDeviceVersion == null || mMinDeviceVersion.isEmpty()){
            return ret_val;
        }

        try {
            pda_version = SystemPropertiesWrapper.getPDAversion();
            pda_version = pda_version.split("\\.")[0];
            Log.d(TAG, "PDA : " + pda_version);
            // Only the last three characters of the first dot-separated part are compared. A part
            // shorter than three characters throws, the exception is caught, and the default
            // result is returned.
            pda_version = pda_version.substring(pda_version.length() - 3);
            minVersion = mMinDeviceVersion.split(",")[0];
            Log.d(TAG, "compareVersion : " + minVersion);
            minVersion = minVersion.substring(minVersion.length() - 3);

            // Example: a PDA part "ABC123" gives "123" and a minimum of "XYZ130,X" gives "130".
            // "123" sorts before "130", so res < 0, and flag "X" yields DEVICE_NOT_SUPPORTED. Any
            // other flag yields DEVICE_SUPPORTED_REQUIRES_UPDATE.
            int res = pda_version.compareTo(minVersion);
            if (res < 0) {
                // The flag is read before ret_val changes, so a missing second field throws and
                // the method still returns DEVICE_SUPPORTED_UPDATED.
                String flag = mMinDeviceVersion.split(",")[1];
                ret_val = DEVICE_SUPPORTED_REQUIRES_UPDATE;

                if (flag.equals("X")) {
                    ret_val = DEVICE_NOT_SUPPORTED;
                }
            } else {
                ret_val = DEVICE_SUPPORTED_UPDATED;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret_val;
    }

    /**
     * The holder class is initialised on the first call, so the single instance is created lazily,
     * and JVM class initialisation guarantees it is built only once.
     */
    public static DeviceVersionChecker getInstance() {
        return SingletonContainer.instance;
    }

    public void versionLookup(Context context) {
        Log.d(TAG, "Starting versionLookup: ");
        mContext = context;

        // The callback is given the calling thread's Looper.
        AsyncResponseCallback asyncCallback = new AsyncResponseCallback(
                NetworkOperation.DEVICE_VERSION_LOOKUP, this, Looper.myLooper()) {

            @Override
            public void onResponse(Response response) {
                int code = response.code();
                ResponseBody body = response.body();
                String responseText = null;
                // A response with no body stores nothing and reports nothing.
                if (body != null) {
                    try {
                        responseText = body.string();

                        if (response.isSuccessful()) {
                            mMinDeviceVersion = responseText;
                            super.onSuccess(code, responseText);
                        } else {
                            mMinDeviceVersion = null;
                            // Non-2xx replies are reported as a 204 success with the minimum
                            // cleared, so the device counts as supported.
                            super.onSuccess(204, responseText);
                        }
                    } catch (IOException e) {
                        Log.d(TAG, "IOException caught");
                        // A body that cannot be read is reported as a failure, with
                        // DEVICE_NOT_SUPPORTED passed as the code, and mMinDeviceVersion keeps its
                        // previous value.
                        super.onFailure(DEVICE_NOT_SUPPORTED, null);
                    }
                }
            }

            @Override
            public void onFailure(Request request, IOException exception) {
                mMinDeviceVersion = null;
                super.onSuccess(204, null);
            }

        };

        // The URL comes from an earlier GSLB lookup for "umc-cdn". If none is stored, an observer
        // is registered and versionLookup runs again once the lookup succeeds.
        String baseUrl = GSLBManager.getStoredUrl(mContext, "umc-cdn");
        Log.d(TAG, "bASEURL = " + baseUrl);
        // Perform GSLB lookup if the base url is not available
        if (baseUrl == null) {
            mGslbObserver = new GslbLookupObserver();
            GSLBManager gslbMger = GSLBManager.getInstance();
            gslbMger.addObserver(mGslbObserver);
            gslbMger.GslbLookup(mContext, "umc-cdn");
        } else {
            client = new AsyncNetworkClient(baseUrl, mContext);
            String model;
            String csc;
            String url;

            model = SystemPropertiesWrapper.getModel();
            csc = SystemPropertiesWrapper.getSalesCode();

            // The path is relative to the GSLB base URL; for example, model M and sales code C
            // request /my-knox-whitelist/M_C.
            url = "/my-knox-whitelist/" + model + "_" + csc;
            client.get(url, null, asyncCallback);
        }
    }

    private static class SingletonContainer {
        private static final DeviceVersionChecker instance = new DeviceVersionChecker();
    }

    private class GslbLookupObserver implements NetworkOperationObserver {
        @Override
        public void onNetworkOperationSuccess(NetworkOperation operation) {
            switch (operation) {
            case GSLB_UMC_LOOKUP:
                // Unregistering before the retry stops this observer from receiving later GSLB
                // results.
                GSLBManager.getInstance().removeObserver(this);
                versionLookup(mContext);
                break;
            default:
                break;
            }
        }

        @Override
        public void onNetworkOperationFailure(NetworkOperation operation,
                NetworkOperation.ReturnCode result, int statusCode) {
            mMinDeviceVersion = null;
            switch (operation) {
            case GSLB_UMC_LOOKUP:
                GSLBManager.getInstance().removeObserver(this);
                // 8801: server pinning failure
                if (statusCode == AsyncNetworkClient.PINNING_ERROR_CODE) {
                    // Pinning failures only show an error dialog, and only when MyKnoxManager has
                    // an instance. No DEVICE_VERSION_LOOKUP result is sent in this branch.
                    if (MyKnoxManager.getInstance() != null) {
                        Log.d(TAG, "Error due to pinning!");
                        MyKnoxManager
                                .getInstance()
                                .getUserInterface()
                                .showErrorDialog(
                                        R.string.error_title_general,
                                        R.string.error_msg_server_pinning_problem,
                                        R.string.ok_button, true);
                    }
                } else {
                    // Any other failure, such as no network, is treated like a failed version
                    // lookup: the minimum stays cleared and a 204 success is reported.
                    notifyObservers(NetworkOperation.DEVICE_VERSION_LOOKUP, NetworkOperation.ReturnCode.SUCCESS, 204);
                }
                break;

            default:
                break;
            }
        }

        @Override
        public Enum<?> onPropertyChange(Enum<?> property) {
            // No property changes are handled.
            return null;
        }
    }

}
