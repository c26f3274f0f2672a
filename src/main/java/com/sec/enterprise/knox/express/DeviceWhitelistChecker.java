/*
 * Singleton that asks a server whether this device model is supported and keeps the answer for
 * later reads. deviceLookup sends a GET for /supported-device/ plus the model through a new
 * AsyncNetworkClient. The callback maps the reply into mSupported, which isDeviceSupported
 * returns, and then reports completion to its AsyncResponseCallback base. Every outcome except a
 * pinning failure is passed on as a success, with code 204 used whenever the reply was not a 2xx
 * with a readable body.
 */
package com.sec.enterprise.knox.express;

import android.content.Context;
import android.os.Looper;

import com.samsung.android.knox.myknoxexpress.wrapperlibrary.SystemPropertiesWrapper;
import com.sec.enterprise.knox.cloudmdm.smdms.server.AbstractManager;
import com.sec.enterprise.knox.cloudmdm.smdms.server.AsyncNetworkClient;
import com.sec.enterprise.knox.cloudmdm.smdms.server.AsyncResponseCallback;
import com.sec.enterprise.knox.cloudmdm.smdms.server.NetworkOperation;
import com.sec.enterprise.knox.cloudmdm.smdms.utilities.Log;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;

public class DeviceWhitelistChecker extends AbstractManager {
    private static final String TAG = "MyKNOX:DeviceWhitelistChecker";
    private static final String DEVICE_CHECK_API = "/supported-device/";
    /**
     * Three-state result: -2 until a lookup settles it or when the answer is unknown, -1 when the
     * server says no, and 0 when it says yes.
     */
    public static final int DEVICE_SUPPORTED_NOT_CHECKED = -2;
    public static final int DEVICE_NOT_SUPPORTED = -1;
    public static final int DEVICE_SUPPORTED = 0;
    private AsyncNetworkClient client = null;
    private Context mContext;
    private int mSupported = DEVICE_SUPPORTED_NOT_CHECKED;

    private DeviceWhitelistChecker() {
    }

    /**
     * Holder class: the instance is built when getInstance first touches it, and class
     * initialization ensures it is built once.
     */
    private static class SingletonContainer {
        private static final DeviceWhitelistChecker instance = new DeviceWhitelistChecker();

    }

    public static DeviceWhitelistChecker getInstance() {
        return SingletonContainer.instance;
    }

    public int isDeviceSupported() {
        Log.d(TAG, "isDeviceSupported " + mSupported);
        return mSupported;
    }

    public void deviceLookup(Context context, String baseUrl) {
        Log.d(TAG, "Starting deviceLookup: ");
        mContext = context;

        // The callback is created with the calling thread's Looper from Looper.myLooper().
        AsyncResponseCallback asyncCallBack = new AsyncResponseCallback(
                NetworkOperation.DEVICE_CHECK, this, Looper.myLooper()) {
            @Override
            public void onResponse(Response response) {
                int responseCode = response.code();
                String responseMessage = null;
                ResponseBody body = response.body();
                if (body != null) {
                    try {
                        responseMessage = body.string();
                        if (response.isSuccessful()) {
                            // E.g. 200 gives DEVICE_SUPPORTED, 204 gives DEVICE_NOT_SUPPORTED, and
                            // another 2xx such as 201 stays unchecked; the real code is passed on.
                            if ((responseCode == 204) || (responseCode == 404)) {
                                mSupported = DEVICE_NOT_SUPPORTED;
                            } else if (responseCode == 200) {
                                mSupported = DEVICE_SUPPORTED;
                            } else {
                                mSupported = DEVICE_SUPPORTED_NOT_CHECKED;
                            }
                            super.onSuccess(responseCode, responseMessage);
                        } else {
                            // Non-2xx reply: 404 gives DEVICE_NOT_SUPPORTED and e.g. 500 gives
                            // unchecked, but both are reported as 204.
                            Log.e(TAG, "onFailure Device whitelist Checker " + responseCode);
                            try {
                                if ((responseCode == 204) || (responseCode == 404)) {
                                    mSupported = DEVICE_NOT_SUPPORTED;
                                } else {
                                    mSupported = DEVICE_SUPPORTED_NOT_CHECKED;
                                }
                            } catch (Exception e) {
                                mSupported = DEVICE_SUPPORTED_NOT_CHECKED;
                            }
                            super.onSuccess(204, responseMessage);
                        }
                    } catch (IOException e) {
                        // Reading the body failed, so the result is unknown.
                        Log.d(TAG, "IOException caught");
                        mSupported = DEVICE_SUPPORTED_NOT_CHECKED;
                        super.onSuccess(204, responseMessage);
                    }
                } else {
                    mSupported = DEVICE_SUPPORTED_NOT_CHECKED;
                    super.onSuccess(204, responseMessage);
                }

            }

            @Override
            public void onFailure(Request request, IOException e) {
                // A message starting with [pinning] is the only path reported as a failure, and it
                // leaves mSupported unchanged; any other network error counts as an unchecked
                // result.
                if (e.getMessage() != null && e.getMessage().startsWith("[pinning]")) {
                    super.onFailure(AsyncNetworkClient.PINNING_ERROR_CODE, "");
                } else {
                    mSupported = DEVICE_SUPPORTED_NOT_CHECKED;
                    super.onSuccess(204, null);
                }
            }

        };

        client = new AsyncNetworkClient(baseUrl, mContext);

        String deviceModel = SystemPropertiesWrapper.getModel();
        // E.g. model ABC gives the path /supported-device/ABC.
        String lookupApi = DEVICE_CHECK_API + deviceModel;

        client.get(lookupApi, null, asyncCallBack);

    }
}
