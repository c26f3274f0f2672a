/*
 * Singleton that asks a server for the device's end-of-support date and caches it as an int for
 * later reads through getEOSDate. deviceLookup sends a GET to a fixed path on the given base URL,
 * and its callback, built with the caller's Looper, stores either the parsed date or a sentinel
 * before passing a status code to the superclass. Until a response is handled, getEOSDate returns
 * DATE_NOT_CHECKED.
 */
package com.sec.enterprise.knox.express;

import android.content.Context;
import android.os.Looper;

import com.sec.enterprise.knox.cloudmdm.smdms.server.AbstractManager;
import com.sec.enterprise.knox.cloudmdm.smdms.server.AsyncNetworkClient;
import com.sec.enterprise.knox.cloudmdm.smdms.server.AsyncResponseCallback;
import com.sec.enterprise.knox.cloudmdm.smdms.server.NetworkOperation;
import com.sec.enterprise.knox.cloudmdm.smdms.utilities.Log;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;

public class EOSDateChecker extends AbstractManager {

    private static final String TAG = "MyKNOX:"+EOSDateChecker.class.getSimpleName();

    private Context mContext;

    /**
     * Holds a date parsed from a 200 body, DATE_CHECK_FAILED, or DATE_NOT_CHECKED. It is written
     * by the network callback and read by getEOSDate.
     */
    private int mEOSDate=0;

    private AsyncNetworkClient client = null;
    public static final int DATE_NOT_CHECKED = 0;
    public static final int DATE_CHECK_FAILED = -1;

    private EOSDateChecker() {
    }

    /**
     * JVM class initialization creates the single instance the first time getInstance touches this
     * holder.
     */
    private static class SingletonContainer{
        private static final EOSDateChecker instance = new EOSDateChecker();
    }

    public static EOSDateChecker getInstance(){
       return SingletonContainer.instance;
    }

    public int getEOSDate() {
        Log.d(TAG, "EOS Date " + mEOSDate);

        return mEOSDate;
    }

    /**
     * Each call replaces mContext and the client, so the latest lookup decides mEOSDate.
     */
    public void deviceLookup(Context context, final String baseURL) {
        Log.d(TAG, "Starting deviceLookup: ");
        mContext = context;
        String url;

        /* Looks up the end-of-support date of the device at /supported-device/eosdate.
        Failures are reported to the callback as 204 with no date set.
        */

        AsyncResponseCallback asyncCallBack = new AsyncResponseCallback(NetworkOperation.EOS_DATE_CHECK, EOSDateChecker.this, Looper.myLooper())
        {
            @Override
            public void onResponse(Response response) {
                String body = null;
                int statusCode = response.code();
                ResponseBody responseBody = response.body();

                if(responseBody != null) {
                    try {
                        body = responseBody.string();
                        // Inside the 2xx range, 204 means the server has no date. Any 2xx other
                        // than 200 or 204 resets the value to not-checked.
                        if (response.isSuccessful()) {
                            if (statusCode == 204 || statusCode == 404) {
                                mEOSDate = DATE_CHECK_FAILED;
                            } else if (statusCode == 200) {
                                Log.i(TAG, "message " + body);
                                // A 200 with an empty body leaves mEOSDate as it was. For example,
                                // a body of "42" stores 42.
                                if ((body != null && !body.isEmpty())) {
                                    mEOSDate = Integer.valueOf(body);
                                }
                            } else {
                                mEOSDate = DATE_NOT_CHECKED;
                            }
                            // On the 2xx path, the superclass receives the real status code.
                            super.onSuccess(statusCode, body);
                        } else {
                            Log.e(TAG, "onFailure EOS Date Checker " + statusCode);
                            try {
                                if (statusCode == 204 || statusCode == 404) {
                                    mEOSDate = DATE_CHECK_FAILED;
                                } else {
                                    mEOSDate = DATE_NOT_CHECKED;
                                }
                            } catch (Exception e) {
                                mEOSDate = DATE_NOT_CHECKED;
                            }
                            // Non-2xx responses are always reported as 204, whatever the real code
                            // was.
                            super.onSuccess(204, body);;
                        }
                    } catch (IOException e) {
                        Log.d(TAG, "IOException caught");
                        mEOSDate = DATE_NOT_CHECKED;
                        super.onSuccess(204, body);;
                    }
                } else {
                    // A missing body is treated as an unchecked date.
                    mEOSDate = DATE_NOT_CHECKED;
                    super.onSuccess(204, body);;
                }
            }
            @Override
            public void onFailure(Request request, IOException e)
            {
                // IOExceptions whose message starts with "[pinning]" are reported through
                // onFailure with 8801, and mEOSDate keeps its old value. Any other IOException is
                // reported as a 204 success with no date.
                if (e.getMessage() != null && e.getMessage().startsWith("[pinning]")) {
                    super.onFailure(8801, "");
                } else {
                    mEOSDate = DATE_NOT_CHECKED;
                    super.onSuccess(204, null);
                }
            }
        };
        // The new client is kept in a field, replacing any earlier one.
        client = new AsyncNetworkClient(baseURL, mContext);
        url= "/supported-device/eosdate";
        client.get(url, null, asyncCallBack);
    }
}
