/*
 * Finds the server address for each named backend service and stores the returned https address
 * for each service in SharedPreferences. It gets the addresses by posting a signed description of
 * the device to a lookup endpoint. One shared instance is created lazily. Each GslbLookup rebuilds
 * the network client with a base URL chosen by region and environment, maps the service to a
 * NetworkOperation, and posts. The callback parses the reply, saves the address and reports
 * through the AsyncResponseCallback base. Other code reads the results with getStoredUrl, and the
 * static helpers remove, clear or migrate the stored addresses.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.server;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.samsung.android.knox.myknoxexpress.wrapperlibrary.SystemPropertiesWrapper;
import com.sec.enterprise.knox.cloudmdm.smdms.server.gslb.DeviceInfoCollector;
import com.sec.enterprise.knox.cloudmdm.smdms.server.gslb.SecureDataGenerator;
import com.sec.enterprise.knox.cloudmdm.smdms.server.models.gslb.LookupServiceError;
import com.sec.enterprise.knox.cloudmdm.smdms.server.models.gslb.LookupServiceResponse;
import com.sec.enterprise.knox.cloudmdm.smdms.utilities.Log;
import com.sec.enterprise.knox.cloudmdm.smdms.utilities.Utils;
import com.sec.enterprise.knox.express.ExpressApp;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GSLBManager extends AbstractManager{
    private static String NAME_TAG = "MyKNOX:GSLBManager";

    /**
     * Name of the SharedPreferences file holding the addresses; entries from the older file named
     * after this class are moved here by migrateStoredUrlFromOldPref.
     */
    private static String GSLB_PREFERENCE_TAG = "GSLBPreference";

    /**
     * Empty until createHttpClient sets it, and reassigned on every lookup from the region and
     * environment at that moment.
     */
    private static String GSLB_BASE_URL = "";

    private static String REDIRECTION_KNOX_SERVICE = "/KnoxGSLB/lookup/";

    private static GSLBManager mInstance = null;
    private static Object mLock = new Object();

    /**
     * Except for GSLB_MY_KNOX_SERVICE, which GslbLookup renames, each name is appended to
     * REDIRECTION_KNOX_SERVICE as the lookup path. The four names that processGslbLookupResponse
     * handles also serve as preference keys.
     */
    public static final String MY_KNOX_SERVICE = "myknoxapi";
    public static final String GSLB_MY_KNOX_SERVICE="gslb-myknoxapi";
    public static final String QUICKSTART_SERVICE = "segp-api";
    public static final String SEG_SERVICE = "segd-api";
    public static final String UMC_SERVICE = "umc-cdn";
    public static final String PINNING_SERVICE = "pinning";

    /**
     * The order here only sets the order of lookups in GslbLookupAllServices; GSLB_MY_KNOX_SERVICE
     * is not listed and is reached only by calling GslbLookup directly.
     */
    private static String[] services = {SEG_SERVICE, UMC_SERVICE, QUICKSTART_SERVICE, MY_KNOX_SERVICE, PINNING_SERVICE};



    private AsyncNetworkClient client = null;

    private GSLBManager() {
    }

    /**
     * Creates the single instance under mLock, so concurrent first calls share one object.
     */
    public static GSLBManager getInstance() {
        synchronized (mLock) {
            if (mInstance == null) {
                mInstance = new GSLBManager();
            }
        }
        return mInstance;
    }


    /**
     * Clears every address saved under GSLB_PREFERENCE_TAG, so the next GslbLookupAllServices
     * looks up all three of its services again.
     */
    public static void clearSharedPrefs(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences(GSLB_PREFERENCE_TAG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp == null ? null : sp.edit();

        if ( editor != null ) {
            editor.clear().commit();
        }
    }


    /**
     * Picks one of four base URLs: China or elsewhere by Utils.isChina, production or staging by
     * ServerUtils.isProd; the country code is only logged. A new AsyncNetworkClient replaces the
     * previous one on each call.
     */
    private void createHttpClient(Context ctx) {

        String country = SystemPropertiesWrapper.getCountryCode();

        Log.d(NAME_TAG, "GSLB country:" + country + "  Current Program:" + ExpressApp.getInstance().getCurrentProgram());

        if ( Utils.isChina(ctx) ) {
            if ( ServerUtils.isProd ) {
                GSLB_BASE_URL = "https://" + "china-gslb.example";
            } else {
                GSLB_BASE_URL = "https://" + "china-stage-gslb.example";
            }
        } else {
            if ( ServerUtils.isProd ) {
                GSLB_BASE_URL = "https://" + "gslb.example";
            } else {
                GSLB_BASE_URL = "https://" + "stage-gslb.example";
            }
        }

        Log.d(NAME_TAG, "GSLB_URL " + GSLB_BASE_URL);
        client = new AsyncNetworkClient(GSLB_BASE_URL, ctx);
    }

    /**
     * Only SEG_SERVICE, QUICKSTART_SERVICE and MY_KNOX_SERVICE are looked up, and only when no
     * address is stored for them; UMC_SERVICE and PINNING_SERVICE are skipped.
     */
    public void GslbLookupAllServices( Context ctx )
    {
        Log.d(NAME_TAG, "GslbLookupAllServices");

        for(int i = 0; i < services.length; i++) {
            String storedUrl = getStoredUrl(ctx, services[i]);

            if ((services[i].equals(SEG_SERVICE) ||
                services[i].equals(QUICKSTART_SERVICE) ||
                services[i].equals(MY_KNOX_SERVICE)) &&
                (storedUrl == null || storedUrl.isEmpty())) {
                Log.d(NAME_TAG, "GslbLookupAllServices->" + services[i]);
                GslbLookup(ctx, services[i]);
            }
        }
    }

    public void GslbLookup(final Context ctx, String serviceName) {

        Log.d(NAME_TAG, "Lookup for " + serviceName);

        // The client is rebuilt first so the post goes to the current base URL and region.
        createHttpClient(ctx);
        NetworkOperation oper = NetworkOperation.GSLB_SEG_LOOKUP;

        // UMC_SERVICE maps to GSLB_UMC_LOOKUP, QUICKSTART_SERVICE and MY_KNOX_SERVICE map to
        // GSLB_PROXY_LOOKUP, GSLB_MY_KNOX_SERVICE maps to GSLB_TRY_WITHOUT_NOTIFY, and any other
        // name, including SEG_SERVICE, keeps GSLB_SEG_LOOKUP.
        if (serviceName.equals(UMC_SERVICE)) {
            oper = NetworkOperation.GSLB_UMC_LOOKUP;
        } else if (serviceName.equals(QUICKSTART_SERVICE) || serviceName.equals(MY_KNOX_SERVICE)) {
            oper = NetworkOperation.GSLB_PROXY_LOOKUP;
        } else if(serviceName.equals(GSLB_MY_KNOX_SERVICE))
        {
            // The rename makes the posted path end in "myknoxapi", so the reply is handled as a
            // MY_KNOX_SERVICE result; only the operation passed to the callback differs.
            serviceName= MY_KNOX_SERVICE;

            oper = NetworkOperation.GSLB_TRY_WITHOUT_NOTIFY;
        }

        Log.d(NAME_TAG, "Setting operation to be lookedup as: [" + oper + "]");
        // Looper.myLooper() is the looper of the calling thread, or null when that thread has
        // none.
        AsyncResponseCallback asyncCallback = new AsyncResponseCallback(oper, this, Looper.myLooper()) {

            @Override
            public void onResponse(Response response) {
                int statusCode = response.code();


                ResponseBody body = response.body();
                if (body != null) try {

                    String message = body.string();
                    if (response.isSuccessful()) {
                        Log.d(NAME_TAG, "onSuccess in GSLBlookup");
                        Utils.logCurrentThreadInfo(NAME_TAG);

                        // A 2xx reply still fails with "Service name does not match" when
                        // processGslbLookupResponse saved nothing, for instance when no https
                        // endpoint is listed.
                        int error = processGslbLookupResponse(message, ctx);

                        if (error == -1 ) {
                            super.onFailure(statusCode, "Service name does not match");
                        } else {
                            super.onSuccess(statusCode, message);
                        }
                    } else {
                        //Response with a non-successful http status code carrying error data
                        Log.d(NAME_TAG, "onFailure in GSLBlookup");


                        // The parsed error code is only logged; the failure passes on the HTTP
                        // status and the raw body.
                        int error = processGslbLookupError(message);
                        Log.d(NAME_TAG, "Error code " + error);

                        super.onFailure(statusCode, message);
                    }
                } catch (IOException e) {
                    // Reading the body failed, so failure is reported with code -1 and no message.
                    Log.d(NAME_TAG, "IOException caught");
                    super.onFailure(-1, null);
                }

            }

            @Override
            public void onFailure(Request request, IOException exception) {
                // Transport failures reach here without a response. A message starting with
                // "[pinning]" is reported with AsyncNetworkClient.PINNING_ERROR_CODE, and every
                // other failure is reported with HTTP 204 as the code.
                String message = exception.getMessage();
                //If there is exception due to pinning failure then send 8801 error code
                if (message != null && message.startsWith("[" + PINNING_SERVICE + "]")) {
                    super.onFailure(AsyncNetworkClient.PINNING_ERROR_CODE, "");
                } else {
                    super.onFailure(HttpURLConnection.HTTP_NO_CONTENT, null);
                }
            }
        };

        // In the mock environment the canned response is only loaded and logged: nothing is
        // posted, no address is saved and the callback is never invoked.
        if (ServerUtils.MOCK_ENV) {
            Log.e(NAME_TAG, "Using MOCK DATA");
            LookupServiceResponse lookupResponse = ServerUtils.createMockObject(ctx, "gslbresponse.json",
                    LookupServiceResponse.class);
            Log.d(NAME_TAG,"service name: "+lookupResponse.getService());
        } else {
            // If composing the request fails, an empty body is still posted rather than the
            // request being skipped.
            JSONObject json = composeRedirectionRequestJSON(ctx);
            String jsonData = "";

            if (json != null)
                jsonData = json.toString();

            this.client.post(REDIRECTION_KNOX_SERVICE + serviceName, jsonData, asyncCallback);
        }

    }



    /**
     * Builds {"data": {...}, "signature": "..."}, where data holds deviceid and, when their
     * getters return non-null, country_iso, csc and mcc. Each field has its own try block, so one
     * failing getter only drops that field. Any exception from signing or from adding data and
     * signature returns null.
     */
    public static JSONObject composeRedirectionRequestJSON(Context context) {
        DeviceInfoCollector deviceInfo = new DeviceInfoCollector(context);

        JSONObject redirectionRequestJSON = new JSONObject();

        JSONObject dataJSON = new JSONObject();
        try {
            try {
                redirectionRequestJSON.put("deviceid", deviceInfo.getDeviceSerial());
            } catch (Exception e) {
                e.printStackTrace();
            }

            try{
                if (deviceInfo.getCountryISOFromCSC() != null) {
                    redirectionRequestJSON.put("country_iso", deviceInfo.getCountryISOFromCSC());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try{
                if (deviceInfo.getSalesCodeFromCSC() != null) {
                    redirectionRequestJSON.put("csc", deviceInfo.getSalesCodeFromCSC());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try{
                if(deviceInfo.getMCC() != null) {
                    redirectionRequestJSON.put("mcc",deviceInfo.getMCC());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            SecureDataGenerator secureData = new SecureDataGenerator();

            // The signature is computed over the serialized data object at this point, so fields
            // added after this call would not be covered by it.
            String signatureData = secureData.getSignatureData(
                                                        redirectionRequestJSON.toString(), "GSLB", null, 0);

            dataJSON.put("data", redirectionRequestJSON);
            dataJSON.put("signature", signatureData);

        } catch (JSONException e) {
            Log.e(NAME_TAG, "compriseRedirectionRequestJSON JSONException occurred : " +
                    Log.getStackTraceString(e));
            return null;
        } catch (Exception e) {
            Log.e(NAME_TAG, "compriseRedirectionRequestJSON Exception occurred : " +
                    Log.getStackTraceString(e));
            return null;
        }
        return dataJSON;
    }


    /**
     *
     * @param response JSON response received from the http client.
     */
    private int processGslbLookupError(String response) {
        // Returns the error_code from the body's error object, or -1 when the body is null or
        // empty, cannot be parsed, or has no error object.
        try {
            if (response != null && response.length() != 0) {
                Log.d(NAME_TAG, "Converting lookupservice error to json");
                LookupServiceError lookupError = ServerUtils.jsonToPojo(response, LookupServiceError.class);
                if (lookupError.getError() != null) {
                    Log.d(NAME_TAG, "Converted error code:" + lookupError.getError().getError_code() +
                            ":" + lookupError.getError().getError_description());
                    return lookupError.getError().getError_code();
                }
            } else {
                Log.d(NAME_TAG,"lookupservice response null or empty");
            }
        } catch (IOException e) {
            Log.d(NAME_TAG, "processGslbLookupError: "+e.getMessage());
        }
        return -1;
    }

    /**
     *
     * @param response JSON response received from the http client.
     */
    private int processGslbLookupResponse(String response, Context ctx) {
        try {
            if (response != null && response.length() != 0) {
                Log.d(NAME_TAG, "Converting lookupservice response to object");
                LookupServiceResponse lookupResponse = ServerUtils.jsonToPojo(response, LookupServiceResponse.class);
                Log.d(NAME_TAG, "Converted // endpoint size : " + lookupResponse.getEndpoint().size()+":"+
                        lookupResponse.getService());
                for (int i = 0; i < lookupResponse.getEndpoint().size(); i++) {
                    if (lookupResponse.getEndpoint().get(i).getProtocol() != null) {
                        String url = lookupResponse.getEndpoint().get(i).getProtocol() + "://" + lookupResponse.getEndpoint().get(i).getUrl() + ":" + lookupResponse.getEndpoint().get(i).getPort();
                        Log.d(NAME_TAG, "Setting GSLB returned https url to : " + url);
                        // The key is the service named in the reply, not the one requested, so the
                        // address is stored under whatever service the server reports.
                        if (lookupResponse.getService().equals(SEG_SERVICE)) {
                            if (lookupResponse.getEndpoint().get(i).getProtocol().equals("https")) {
                                String segUrl = url + "/v2";
                                Log.d(NAME_TAG, "seg_url: " + segUrl);
                                saveUrl(SEG_SERVICE, segUrl, ctx);
                                return 0;
                            }
                        }
                        else if (lookupResponse.getService().equals(UMC_SERVICE)) {
                            if (lookupResponse.getEndpoint().get(i).getProtocol().equals("https")) {
                                Log.d(NAME_TAG, "umcUrl: " + url);
                                saveUrl(UMC_SERVICE, url, ctx);
                                return 0;
                            }
                        }
                        else if (lookupResponse.getService().equals(QUICKSTART_SERVICE)) {
                            if (lookupResponse.getEndpoint().get(i).getProtocol().equals("https")) {
                                String proxyUrl = url + "/v1";
                                Log.d(NAME_TAG, "proxy_url: " + proxyUrl);
                                saveUrl(QUICKSTART_SERVICE, proxyUrl, ctx);
                                return 0;
                            }
                        }
                        else if (lookupResponse.getService().equals(MY_KNOX_SERVICE)) {
                            if (lookupResponse.getEndpoint().get(i).getProtocol().equals("https")) {
                                String proxyUrl = url + "/proxy/myknox/umc";
                                Log.d(MY_KNOX_SERVICE, "proxy_url: " + proxyUrl);
                                saveUrl(MY_KNOX_SERVICE, proxyUrl, ctx);
                                return 0;
                            }
                        }
                    }
                }
            } else {
                Log.d(NAME_TAG,"lookupservice response null or empty");
            }
        } catch (IOException e) {
            Log.d(NAME_TAG, "processGslbLookupResponse: "+e.getMessage());
        }
        return -1;
    }

    public static String getStoredUrl(Context ctx, String urlName ) {
        String url = null;
        SharedPreferences pref = ctx.getSharedPreferences(GSLB_PREFERENCE_TAG, Context.MODE_PRIVATE);
        if ( pref != null ) {
            // A key that was never saved reads as "", and an empty string becomes null, so callers
            // only have to test for null.
            url = pref.getString(urlName, "");
            if ( url != null && url.isEmpty() ) {
                url = null;
            }
        }
        return url;
    }

    public static void removeStoredUrl(String urlName, Context ctx ) {
        SharedPreferences pref = ctx.getSharedPreferences(GSLB_PREFERENCE_TAG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref == null ? null : pref.edit();

        if ( editor != null ) {
            editor.remove(urlName);
            // commit writes the change to storage before returning.
            editor.commit();
        }
    }

    public static void saveUrl(String urlName, String urlValue, Context ctx ) {
        SharedPreferences pref = ctx.getSharedPreferences(GSLB_PREFERENCE_TAG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref == null ? null : pref.edit();

        if ( editor != null ) {
            editor.putString(urlName, urlValue);
            // commit writes the value to storage before returning, so the address is persisted
            // once saveUrl returns.
            editor.commit();
        }
    }

    /**
     * Moves every entry from the preference file named after this class into the
     * GSLB_PREFERENCE_TAG file: the old entries are read, the old file is cleared, then each entry
     * is saved with saveUrl. A second run finds the old file empty and only logs that no migration
     * is needed.
     */
    public static void migrateStoredUrlFromOldPref(Context ctx) {

        Log.d(NAME_TAG, "migrateStoredUrlFromOldPref");
        SharedPreferences pref = ctx.getSharedPreferences(GSLBManager.class.getSimpleName(), Context.MODE_PRIVATE);

        if(pref != null) {
            Map<String, String> prefMap = (Map<String, String>)pref.getAll();

            //First Obtain the prefMap then clear all values and then save them in
            //shared preference
            pref.edit().clear().commit();

            if(prefMap != null && !prefMap.isEmpty()) {
                for (Map.Entry<String, String> entry : prefMap.entrySet()) {
                    Log.d(NAME_TAG, " key : " + entry.getKey());
                    Log.d(NAME_TAG, " value : " + entry.getValue());

                    saveUrl(entry.getKey(), entry.getValue(), ctx);
                }
                Log.d(NAME_TAG, "migrateStoredUrlFromOldPref : Finished Migrating");
            } else {
                Log.d(NAME_TAG, "migrateStoredUrlFromOldPref : Migration Not Needed");
            }
        } else {
            Log.d(NAME_TAG, "migrateStoredUrlFromOldPref : PREF IS NULL");
        }
    }
}
