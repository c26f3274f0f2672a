package com.sec.enterprise.knox.cloudmdm.smdms.server;

import android.content.Context;
import android.os.Looper;

import com.sec.enterprise.knox.cloudmdm.smdms.server.models.gateway.ProfileInfo;
import com.sec.enterprise.knox.cloudmdm.smdms.server.models.proxy.Account;
import com.sec.enterprise.knox.cloudmdm.smdms.server.models.proxy.AccountInfo;
import com.sec.enterprise.knox.cloudmdm.smdms.server.models.proxy.CaptchaData;
import com.sec.enterprise.knox.cloudmdm.smdms.server.models.proxy.Challenge;
import com.sec.enterprise.knox.cloudmdm.smdms.server.models.proxy.PinData;
import com.sec.enterprise.knox.cloudmdm.smdms.utilities.Log;
import com.sec.enterprise.knox.cloudmdm.smdms.utilities.Utils;
import com.sec.enterprise.knox.express.ExpressApp;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * ProxyManager manages the high level operations with the proxy server
 * (create account and challenge user). The responses from the server are parsed
 * and kept in this object. If no proxy url is configured, the url stored from a
 * previous GSLB lookup is used; if none is stored, a GSLB lookup is started and
 * the operation is retried once it completes.
 */
public class ProxyManager extends AbstractManager implements ProxyOperations, NetworkOperationObserver {

    /** Constant used for specifying challenge type as PIN */
    public static final String CHALLENGE_PIN="PIN";
    /** Constant used for specifying challenge type as CAPTCHA */
    public static final String CHALLENGE_CAPTCHA="CAPTCHA";

    private static String TAG = "MyKNOX:ProxyManager";

    /** Proxy operation client used to make HTTP requests to server. */
    private AsyncNetworkClient client = null;

    /** Account (workspace) information of the user returned by proxy server */
    private AccountInfo mAccountInfo;

    /** Pin data information of the user returned by proxy server */
    private PinData mPin;

    /** Captcha data information of the user returned by proxy server */
    private CaptchaData mCaptcha;

    /** Proxy server url for global services */
    private String mProxyUrl;
    /**
     * These two defaults are also compared as literals inside the failure callbacks, so any change
     * must be made in both places.
     */
    private static final String DEFAULT_URL = "https://api.vendor.example/proxy/myknox/umc";
    private static final String DEFAULT_CHINA_URL = "https://api.vendor-cn.example/proxy/myknox/umc";

    private String mChallengeType;

    private String mChallengeResponse;

    private Context mContext;

    private String mEmail;
    private String mEasUrl;
    private String mProgram;

    /** Initializes the object with no specific proxy server url */
    public ProxyManager() {
    }

    /**
     * Initializes the object with default proxy server url
     * @param proxyUrl Proxy server url
     */
    public ProxyManager(String proxyUrl) {
        // A non-null url here skips both the stored url and the GSLB lookup in every operation,
        // unless a transport failure later clears it.
        mProxyUrl = proxyUrl;
    }

    /**
     * Returns currently configured Proxy URL to talk to
     * @return Proxy server url
     */
    public String getProxyUrl() {
        return mProxyUrl;
    }

    /**
     * Returns the AccountInfo returned during CreateAccount operation
     * @see com.sec.enterprise.knox.cloudmdm.smdms.server.models.proxy.AccountInfo
     * @return Account info
     */
    public AccountInfo getAccountInfo() {
        return mAccountInfo;
    }

    /**
     * Returns profile of the user for which account has been created
     * @see com.sec.enterprise.knox.cloudmdm.smdms.server.models.gateway.ProfileInfo
     * @return User profile
     */
    public ProfileInfo getProfileInfo() {
        // mAccountInfo stays null until a create account response, or a 409 response, has been
        // parsed, so calling this earlier throws NullPointerException.
        return mAccountInfo.getProfile();
    }

    @Override
    public void createAccount(final Context context, String email,String easUrl, String program, String challengeResponse) {
        mContext = context;
        mEmail = email;
        mEasUrl = easUrl;
        mProgram = program;
        mChallengeResponse = challengeResponse;
        // mChallengeType is cleared so this call leaves no challenge state behind. After a lookup,
        // the retry path is chosen by whether mProgram is non-null, so the fields above must
        // always hold the arguments of the latest call.
        mChallengeType = null; //make sure that challengeuser ctx is null.
        AsyncResponseCallback asyncCallback;

        /* If proxy url specified then GSLB look-up is skipped.
         * If it is not specified then GSLB look-up is done only if
         * proxy url from persistent store is also null */
        if (mProxyUrl == null) {
            if (ExpressApp.getInstance().getCurrentProgram().equals("MY_KNOX")) {
                mProxyUrl = GSLBManager.getStoredUrl(context, "myknoxapi");
            } else {
                // use segp-api for other programs
                mProxyUrl = GSLBManager.getStoredUrl(context, "segp-api");
            }
            Log.d(TAG, "proxyUrl:" + mProxyUrl);
            if (mProxyUrl == null) {
                Log.d(TAG, "Need to do GSLB lookup again!");
                // The observer is registered before the lookup starts and removed in both
                // completion callbacks. The return below means the request is sent only by the
                // retry from those callbacks.
                GSLBManager.getInstance().addObserver(this);
                if (ExpressApp.getInstance().getCurrentProgram().equals("MY_KNOX")) {
                    // The lookup key differs from the stored key read above.
                    GSLBManager.getInstance().GslbLookup(context, "gslb-myknoxapi");
                } else {
                    // use segp-api for other programs
                    GSLBManager.getInstance().GslbLookup(context, "segp-api");
                }
                return;
            }
        }

        asyncCallback = new AsyncResponseCallback(NetworkOperation.CREATE_ACCOUNT, this, Looper.myLooper()) {
            @Override
            public void onResponse(Response response) {
                int returnCode = response.code();
                ResponseBody response_body = response.body();
                String response_string = null;
                try {
                    if (response_body != null) {
                        response_string = response_body.string();
                        if (response.isSuccessful()) {
                            Log.d(TAG, NetworkOperation.CREATE_ACCOUNT + ":process response on success");
                            // A successful status with an empty or unparseable body is reported as
                            // a failure, because the parser returns null.
                            mAccountInfo = processCreateAccountResponse(response_string);
                            if (null == mAccountInfo) {
                                super.onFailure(returnCode, "Create Account Error");
                            } else {
                                super.onSuccess(returnCode, response_string);
                            }
                        } else {
                            Log.e(TAG, "error from async client");
                            // A 409 conflict is still reported as a failure with its body, but its
                            // account info is parsed first so getAccountInfo() can return it.
                            if (HttpURLConnection.HTTP_CONFLICT == returnCode) {
                                mAccountInfo = processCreateAccountResponse(response_string);
                            }
                            super.onFailure(returnCode, response_string);
                        }
                    }
                } catch (IOException ioe) {
                    Log.d(TAG, "IOException caught"); //cannot get body from responsebody
                    // -1 marks a response whose body could not be read.
                    super.onFailure(-1, null);
                }
            }

            @Override
            public void onFailure(Request request, IOException e) {
                String error_msg = e.getMessage();
                if (null != error_msg
                        && error_msg.startsWith("[pinning]")) {
                    // A transport error whose message starts with "[pinning]" is reported as 8801
                    // with an empty body, and mProxyUrl is kept.
                    super.onFailure(AsyncNetworkClient.PINNING_ERROR_CODE, "");
                } else {
                    // If a default url was in use, it is cleared so that the next call reads the
                    // store or does a fresh lookup instead of reusing it.
                    if (mProxyUrl.equals("https://api.vendor-cn.example/proxy/myknox/umc") ||
                            mProxyUrl.equals("https://api.vendor.example/proxy/myknox/umc")) {
                        Log.d(TAG, "Default URL was used. Nullify the mProxyUrl. Do the next GSLB lookup!");
                        mProxyUrl = null;
                    }
                    Log.d(TAG, "JAVA IOEXCEPTION");
                    // For create account, other transport errors go straight to observers with
                    // code 888, not through super.onFailure.
                    ProxyManager.this.notifyObservers(NetworkOperation.CREATE_ACCOUNT,
                            NetworkOperation.ReturnCode.FAILURE,
                            888);
                }
            }
        };

        try {
            /* Prepare request body required to create account on proxy server */
            Account accountRequest = composeCreateAccountRequest(
                    email, easUrl, program);
            String dataString = ServerUtils.pojoToJson(accountRequest);
            Log.d(TAG, "operation " + NetworkOperation.CREATE_ACCOUNT);
            // A non-empty challenge response selects the two-argument client. A null or empty one
            // uses the four-argument constructor with null extras.
            if (mChallengeResponse != null && !mChallengeResponse.isEmpty()) {
                Log.d(TAG, "Challenge is not null --> no mutual auth ");
                client = new AsyncNetworkClient(mProxyUrl, context);
            } else {
                Log.d(TAG, "Challenge is null --> mutual auth ");
                client = new AsyncNetworkClient(mProxyUrl, context, null ,null);
            }
            Log.d(TAG, "Client" + client.toString());
            client.addHeader("X-Knox-Client", "UMC"); //add to header always;
            // Unlike the client choice above, this header is added for an empty string too, since
            // only null is excluded.
            if (challengeResponse != null) {
                client.addHeader("X-Knox-Challenge-Text", challengeResponse);
            }
            client.post("/users", dataString, asyncCallback);
        } catch (IOException ioe) {
            Log.e(TAG, "CREATE_ACCOUNT failed: " + Log.getStackTraceString(ioe));
        }
    }

    @Override
    public void challengeUser(final Context context, String email,String challengeType) {
        mContext = context;
        mEmail = email;
        mEasUrl = null;
        mProgram = null;
        mChallengeType = challengeType;
        // Earlier results are cleared so that the null check on both fields reflects only this
        // response. Otherwise a stale PIN could turn a failed parse into success.
        mPin = null;//clear results of a previous challenge
        mCaptcha = null;
        AsyncResponseCallback asyncCallback;

        /* If proxy url specified then GSLB look-up is skipped.
         * If it is not specified then GSLB look-up is done only if
         * proxy url from persistent store is also null */
        if (mProxyUrl == null) {
            if (ExpressApp.getInstance().getCurrentProgram().equals("MY_KNOX")) {
                mProxyUrl = GSLBManager.getStoredUrl(context, "myknoxapi");
            } else {
                // use segp-api for other programs
                mProxyUrl = GSLBManager.getStoredUrl(context, "segp-api");
            }
            Log.d(TAG, "proxyUrl:" + mProxyUrl);
            if (mProxyUrl == null) {
                Log.d(TAG, "Need to do GSLB lookup again!");
                GSLBManager.getInstance().addObserver(this);
                if (ExpressApp.getInstance().getCurrentProgram().equals("MY_KNOX")) {
                    GSLBManager.getInstance().GslbLookup(context,
                            "gslb-myknoxapi");
                } else {
                    // use segp-api for other programs
                    GSLBManager.getInstance().GslbLookup(context,
                            "segp-api");
                }
                return;
            }
        }

        asyncCallback = new AsyncResponseCallback(NetworkOperation.CHALLENGE_USER, this, Looper.myLooper()) {
            @Override
            public void onResponse(Response response) {
                int returnCode = response.code();
                ResponseBody response_body = response.body();
                String response_string = null;
                try {
                    if (response_body != null) {
                        response_string = response_body.string();
                        if (response.isSuccessful()) {
                            Log.d(TAG, NetworkOperation.CHALLENGE_USER + ":process response on success");
                            // A challenge type other than PIN or CAPTCHA parses nothing, so both
                            // fields stay null and the result is reported as a failure.
                            if (CHALLENGE_PIN.equals(mChallengeType)) {
                                mPin = processChallengeUserPinResponse(response_string);
                            } else if (CHALLENGE_CAPTCHA.equals(mChallengeType)) {
                                mCaptcha = processChallengeUserCaptchaResponse(response_string);
                            }
                            if (null == mPin && null == mCaptcha) {
                                super.onFailure(returnCode, "Challenge User Error");
                            } else {
                                super.onSuccess(returnCode, response_string);
                            }
                        } else {
                            // A 409 here is parsed as account info, as in create account, and
                            // still reported as a failure.
                            if (HttpURLConnection.HTTP_CONFLICT == returnCode) {
                                // a conflict response still carries the account info
                                mAccountInfo = processCreateAccountResponse(response_string);
                            }
                            super.onFailure(returnCode, response_string);
                        }
                    }
                } catch (IOException ioe) {
                    Log.d(TAG, "IOException caught"); //cannot get body from responsebody
                    super.onFailure(-1, null);
                }
            }

            @Override
            public void onFailure(Request request, IOException e) {
                String error_msg = e.getMessage();
                if (null != error_msg
                        && error_msg.startsWith("[pinning]")) {
                    super.onFailure(AsyncNetworkClient.PINNING_ERROR_CODE, "");
                } else {
                    if (mProxyUrl.equals("https://api.vendor-cn.example/proxy/myknox/umc") ||
                            mProxyUrl.equals("https://api.vendor.example/proxy/myknox/umc")) {
                        Log.d(TAG, "Default URL was used. Nullify the mProxyUrl. Do the next GSLB lookup!");
                        mProxyUrl = null;
                    }
                    // Every non-pinning transport error in challenge user is reported as a
                    // connection timeout.
                    super.onFailure(NetworkOperation.CONNECTION_TIMEOUT, null);
                }
            }
        };

        try {
            Challenge challenge = composeChallengeUserRequest(email, challengeType);
            String dataString = ServerUtils.pojoToJson(challenge);
            Log.d(TAG, "operation " + NetworkOperation.CHALLENGE_USER);
            // Challenge user always uses the two-argument client and never sends a challenge
            // header.
            client = new AsyncNetworkClient(mProxyUrl, context);
            Log.d(TAG, "Client" + client.toString());
            client.addHeader("X-Knox-Client", "UMC"); //add to header always;
            client.post("/challenges", dataString, asyncCallback);
        } catch (IOException ioe) {
            Log.e(TAG, "CHALLENGE_USER failed: " + Log.getStackTraceString(ioe));
        }
    }

    /**
     * Composes the request body for CREATE ACCOUNT operation
     */
    private Account composeCreateAccountRequest(String email, String easUrl, String program) {
        Account accountRequest = new Account();
        accountRequest.setEmailAddress(email);
        accountRequest.setExchangeServerUrl(easUrl);
        accountRequest.setProgram(program);
        return accountRequest;
    }

    /**
     * Composes the request body for CHALLENGE USER operation
     */
    private Challenge composeChallengeUserRequest(String email, String challengeType) {
        Challenge challenge = new Challenge();
        challenge.setEmailAddress(email);
        challenge.setScheme(challengeType);
        return challenge;
    }

    /**
     * Processes the response returned from proxy server for CREATE ACCOUNT operation.
     * The response is parsed and stored in AccountInfo object.
     * @see #getAccountInfo()
     */
    private AccountInfo processCreateAccountResponse(String dataString) {
        Log.d(TAG, "processCreateAccountResponse");
        try {
            // Null or empty input and JSON parse errors both give null, which callers treat as
            // failure.
            if (dataString == null || dataString.length() == 0) {
                Log.d(TAG, "CreateAccount response null or empty");
                return null;
            }
            return ServerUtils.<AccountInfo>jsonToPojo(dataString, AccountInfo.class);
        } catch (IOException ioe) {
            Log.d(TAG, "processCreateAccountResponse: "+ioe.getMessage());
            return null;
        }

    }

    /**
     * Processes the response returned from proxy server for CHALLENGE USER operation.
     *
     * @see #processChallengeUserCaptchaResponse(String)
     */
    private PinData processChallengeUserPinResponse(String dataString) {
        Log.d(TAG, "processChallengeUserPinResponse");

        try {
            if (dataString == null || dataString.length() == 0) {
                Log.d(TAG, "processChallengeUserPinResponse response null or empty");
                return null;
            }
            return ServerUtils.<PinData>jsonToPojo(dataString, PinData.class);
        } catch (IOException ioe) {
            Log.d(TAG, "processChallengeUserPinResponse: "+ioe.getMessage());
            return null;
        }
    }

    /**
     * Processes the response returned from proxy server for CHALLENGE USER operation.
     *
     * @see #processChallengeUserPinResponse(String)
     */

    private CaptchaData processChallengeUserCaptchaResponse(String dataString) {
        Log.d(TAG, "processChallengeUserCaptchaResponse");

        try {
            if (dataString == null || dataString.length() == 0) {
                Log.d(TAG, "processChallengeUserCaptchaResponse response null or empty");
                return null;
            }
            return ServerUtils.<CaptchaData>jsonToPojo(dataString, CaptchaData.class);
        } catch (IOException ioe) {
            Log.d(TAG, "processChallengeUserCaptchaResponse: "+ioe.getMessage());
            return null;
        }
    }

    @Override
    public void onNetworkOperationSuccess(NetworkOperation operation) {
        Log.d(TAG, "Network oper succeeded and called back to observer ProxyManager: " + operation);
        // Only the two GSLB operations trigger a retry. Other operations are ignored and leave the
        // observer registered.
        switch (operation) {
            case GSLB_PROXY_LOOKUP:
            case GSLB_TRY_WITHOUT_NOTIFY:
                GSLBManager.getInstance().removeObserver(this);
                if (mProgram != null) {
                    Log.d(TAG, "Retrying create account after gslb...");
                    createAccount(mContext, mEmail, mEasUrl, mProgram, mChallengeResponse);
                } else {
                    Log.d(TAG, "Retrying challenge user after gslb...");
                    challengeUser(mContext, mEmail, mChallengeType);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onNetworkOperationFailure(NetworkOperation operation, NetworkOperation.ReturnCode returnCode, int httpStatusCode) {
        Log.d(TAG, "Network operation failed and called back to observer ProxyManager:" + httpStatusCode);
        GSLBManager.getInstance().removeObserver(this);
        // When the lookup fails, a default url is saved under the key the retry reads for the
        // current program ("myknoxapi" for MY_KNOX, else "segp-api"), so the retry uses it. If
        // that url then fails in transport, mProxyUrl is cleared again.
        String key = ExpressApp.getInstance().getCurrentProgram().equals("MY_KNOX") ? "myknoxapi" : "segp-api";
        if (Utils.isChina(mContext)) {
            GSLBManager.saveUrl(key, DEFAULT_CHINA_URL, mContext);
        } else {
            GSLBManager.saveUrl(key, DEFAULT_URL, mContext);
        }
        if (mProgram != null) {
            Log.d(TAG, "Retrying create account after gslb...");
            createAccount(mContext, mEmail, mEasUrl, mProgram, mChallengeResponse);
        } else {
            Log.d(TAG, "Retrying challenge user after gslb...");
            challengeUser(mContext, mEmail, mChallengeType);
        }
    }

    @Override
    public Enum<?> onPropertyChange(Enum<?> property) {
        // No property change is handled.
        return null;
    }
}
