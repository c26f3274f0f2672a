/*
 * Base for OkHttp response handlers that report results to an AbstractManager's observers on a
 * chosen Looper thread. onSuccess and onFailure post to a new Handler on that looper and pass the
 * operation and a return code to notifyObservers; for success the code comes from the HTTP status,
 * for failure it is always FAILURE. Both rely on the operation, manager and looper set only by the
 * three-argument constructor. Subclasses must implement OkHttp's onFailure and onResponse.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.server;

import android.os.Handler;
import android.os.Looper;

import com.sec.enterprise.knox.cloudmdm.smdms.security.CloudMDMSecurity;
import com.sec.enterprise.knox.cloudmdm.smdms.utilities.Log;
import com.sec.enterprise.knox.cloudmdm.smdms.utilities.Utils;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.HttpURLConnection;

public abstract class AsyncResponseCallback implements Callback
{
    private NetworkOperation mOperation;
    private static final String NAME_TAG = "MyKNOX:AsyncResponseCallback";
    private AbstractManager mAbstractManager;
    private Looper mLooper;

    public AsyncResponseCallback(NetworkOperation operation,
            AbstractManager abstractManager, Looper responseLooper) {
        mOperation = operation;
        mAbstractManager = abstractManager;
        mLooper = responseLooper;
    }

    public AsyncResponseCallback() {
    }

    private void processResponseAndNotifyObservers(int statusCode, String message) {
        // Notifies only when a body is present or the status is 204; a null message with any other
        // status, for example 200, notifies no one.
        if (message == null && statusCode == HttpURLConnection.HTTP_NO_CONTENT) {
            // A 204 response is reported even though it carries no body
            mAbstractManager.notifyObservers(mOperation, ServerUtils.getNetworkReturnCode(statusCode), statusCode);
        } else if (message != null) {
            mAbstractManager.notifyObservers(mOperation, ServerUtils.getNetworkReturnCode(statusCode), statusCode);
        }
    }

    // Notifies the observers on the response looper
    public void onSuccess(final int statusCode, final String message) {
        
        // A new Handler on mLooper per call, so the observers run on that looper's thread, not on
        // OkHttp's callback thread.
        Handler mainHandler = new Handler(mLooper);
        
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.d("AsyncResponseCallback", "AsyncResponseCallback onSUccess" + Thread.currentThread().getId());
                Utils.logCurrentThreadInfo(NAME_TAG);
                Log.d(mOperation.toString(), "onSuccess in AsyncResponseHandler:code:msg::" + statusCode + ":" + message);
                processResponseAndNotifyObservers(statusCode, message);
            }         
        });
    }

    public void onFailure(final int statusCode, final String message)
    {
        // Called at once on the caller's thread, before the post; onSuccess does not call it.
        CloudMDMSecurity.onFinish();
        Log.d(mOperation.toString(), "onFailure in ResponseHandler:" + message);
        
        Handler mainHandler = new Handler(mLooper);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (message != null && !message.equals(""))
                   Log.e(NAME_TAG, "Server message " + message);
                else
                   Log.e(NAME_TAG, "Server did not return any response");

                if (mAbstractManager != null) {
                    mAbstractManager.notifyObservers(mOperation, NetworkOperation.ReturnCode.FAILURE, statusCode);
                }
            }            
        });       
    }

    @Override
    public abstract void onFailure(Request request, IOException e);
    @Override
    public abstract void onResponse(Response response);

}
