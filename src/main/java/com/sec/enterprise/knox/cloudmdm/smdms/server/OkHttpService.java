/*
 * Transfers one file per job over OkHttp: download and head stream a response into a local file,
 * and upload posts a local file to a URL. Each request goes through setupConnection, which puts a
 * pinned-trust TLS socket factory, 60-second timeouts and fixed headers on a single shared client
 * and request builder. Calls run asynchronously: ResponseCallback writes the body to disk on
 * OkHttp's thread and reports progress, then posts success or failure back to the Looper of the
 * thread that created it. Callers should add response tags and credentials first, because the
 * response reads the tag list and every request inherits the builder's accumulated headers.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.server;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.sec.enterprise.knox.cloudmdm.smdms.security.CloudMDMSecurity;
import com.sec.enterprise.knox.cloudmdm.smdms.security.Pinning;
import com.sec.enterprise.knox.cloudmdm.smdms.security.SecurityUtils;
import com.sec.enterprise.knox.cloudmdm.smdms.utilities.Log;
import com.sec.enterprise.knox.express.ExpressApp;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.ConnectionSpec;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class OkHttpService {

	/**
	 * Used as the upload body's content type whatever the file holds.
	 */
	public static final MediaType MEDIA_TYPE_MARKDOWN =
			MediaType.parse("text/x-markdown; charset=utf-8");

    /**
     * Reported to the callback when no response callback could be built, because no destination
     * file was set.
     */
    public static final int INVALID_INPUT_ERROR = -400;
    private OkHttpClient mClient = null;
    /**
     * Shared by every request from this instance; addHeader appends, so calling setupConnection
     * twice sends each X-SSL header twice.
     */
    private Request.Builder mRequestBuilder;
    private Context mContext = null;
    private ContentTransferManagerCallback mCb = null;
    private ResponseCallback mResponseCallback = null;
    private ResponseHandlerUpload mResponseHandlerUpload = null;
    /**
     * Passed with every progress and result callback so the caller can match them to this job.
     */
    private final long mJobId;
    private String mDestFileName = null;
    private File mOutputFile =  null;
    private static String TAG = "MyKNOX:OkHttpService";
    /**
     * Stays -1 until a response or failure sets it; it is written on OkHttp's thread and read
     * later in onFinish on the Looper thread.
     */
    private int mStatus = -1;
    private boolean isOperationSuccess = false;
    private static final int MAX_TIMEOUT = 60000;
    /**
     * Receives the tagged response headers plus a "destFile" entry holding the output path on
     * success.
     */
    private Bundle mResBundle = new Bundle();

    /**
     * Null means no response header is copied into mResBundle.
     */
    private List<String> mResponseInfoTags = null;

    /**
     * A null context or callback, or a negative job id, throws RuntimeException; a job id of 0 is
     * accepted.
     */
    public OkHttpService(Context ctx, long jobId, ContentTransferManagerCallback cb) {

        if(ctx==null || jobId < 0 || cb==null) {
            Log.d(TAG, "ContentTransferManager: Invalid Input");
            throw new RuntimeException();
        }

        mJobId = jobId;
        mContext = ctx;
        mCb = cb;
        mClient = new OkHttpClient();
        mRequestBuilder = new Request.Builder();
    }

    private void get(String url) {
        if( mClient == null || url == null || url.isEmpty() ) {
            Log.d(TAG, "GET: Invalid Input");
            return;
        }

        // With a destination set, isUrlCached deletes any earlier file and returns false, so the
        // fileList branch is never taken.
        if( mDestFileName != null ) {
            if (isUrlCached(url) ) {
                mContext.fileList();
            }
        }

        // Yields null when get is reached without download having set mDestFileName, which leads
        // to an INVALID_INPUT_ERROR failure instead of a request.
        createResponseCallback();

        if (mResponseCallback == null) {
            Log.d(TAG,"mResponseHandler is null");
            if ((mCb != null)) {
                mCb.onFailure(new ContentTransferManagerResponseInfo(mJobId,
                         INVALID_INPUT_ERROR));
                }
        } else {
            //Single SSL setup
            setupConnection(url);
            // enqueue returns at once; the result arrives later through ResponseCallback.
            Request request = mRequestBuilder.url(url).get().build();
            mClient.newCall(request).enqueue(mResponseCallback);
        }
    }

    /**
     * The destination must be set before get, because createResponseCallback builds the output
     * file from it.
     */
    public void download(String localFile, String remoteFile) {
        mDestFileName = localFile;
        get(remoteFile);
    }

    public void upload(String localFile, String remoteFile) {
        upload(new File(localFile), remoteFile);
    }

    public void uploadWithAuth(String fromUrl, String toUrlDomain, String modelName, String agentCode) {
    }

    private void setupConnection(String url) {
        mClient.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
        SSLSocketFactory ssf = null;
        try {
			Log.d(TAG, "@OKHTTPSERVICE setupConnection setting single auth : " + url);

            SSLContext sslContext = SSLContext.getInstance("TLS");
            
            Pinning pinning = Pinning.getInstance(ExpressApp.getInstance().getApplicationContext());

            // No key managers are passed, so this context presents no client certificate; only the
            // trust managers chosen by Pinning for this URL apply.
            sslContext.init(null, pinning.getTrustManagers(url), null);
            ssf = sslContext.getSocketFactory();
            mClient.setSslSocketFactory(ssf);
		} catch (Throwable e) {
			Log.d(TAG, "setupConnection setting ssl socket factory : " + e.getMessage());
			e.printStackTrace();
			// Without pinned trust no TLS connection is allowed, rather than the platform's default trust
			mClient.setConnectionSpecs(Collections.singletonList(ConnectionSpec.CLEARTEXT));
		}

        // Both timeouts are 60000 ms, applied to the shared client.
        mClient.setConnectTimeout(MAX_TIMEOUT, TimeUnit.MILLISECONDS);
        mClient.setReadTimeout(MAX_TIMEOUT, TimeUnit.MILLISECONDS);

        // Each header's value equals its name.
        mRequestBuilder.addHeader("X-SSL", "X-SSL");
        mRequestBuilder.addHeader("X-SSL-Client-Verify", "X-SSL-Client-Verify");
        mRequestBuilder.addHeader("X-SSL-Client-DN", "X-SSL-Client-DN");
        mRequestBuilder.addHeader("X-SSL-Client-CN", "X-SSL-Client-CN");
        mRequestBuilder.addHeader("X-SSL-Issuer", "X-SSL-Issuer");
        mRequestBuilder.addHeader("X-SSL-Client-NotBefore", "X-SSL-Client-NotBefore");
        mRequestBuilder.addHeader("X-SSL-Client-NotAfter", "X-SSL-Client-NotAfter");
    }

    /**
     * The file is sent as the whole POST body, and its absolute path also goes in a filePath query
     * parameter; if HttpUrl.parse cannot parse the URL, nothing is sent and the caller gets no
     * callback.
     */
    private void upload(File localFile, String serverUploadUrl) {
        if( mClient == null || serverUploadUrl == null || serverUploadUrl.isEmpty() ) {
            Log.d(TAG, "Upload: Invalid Input");
            return;
        }

        // Built once and reused by later uploads on this instance.
        if (mResponseHandlerUpload == null) {
            mResponseHandlerUpload = new ResponseHandlerUpload();
        }

        if (mResponseHandlerUpload== null) {
            Log.d(TAG,"mResponseHandlerUpload is null");
            if (mCb != null) {
                mCb.onFailure(new ContentTransferManagerResponseInfo(mJobId,
                        INVALID_INPUT_ERROR));
            }
        } else {
            // creating request for connection
            setupConnection(serverUploadUrl);
            HttpUrl uploadUrl = HttpUrl.parse(serverUploadUrl);
            if (uploadUrl != null) {
                HttpUrl.Builder builder = uploadUrl.newBuilder();
                builder.addQueryParameter("filePath", localFile.getAbsolutePath());
                Request request = mRequestBuilder.url(builder.build())
                        .post(RequestBody.create(MEDIA_TYPE_MARKDOWN, localFile)).build();
                // enque request for call
                mClient.newCall(request).enqueue(mResponseHandlerUpload);
            }
        }
    }

    /**
     * Null tags and duplicates are ignored; tags must be added before the response arrives,
     * because onResponse reads the list then.
     */
    public void addTagsToResponseInfo(String tag) {
        if(tag != null) {
            if(mResponseInfoTags == null ) {
                mResponseInfoTags = new ArrayList<String>();
            }
            if(mResponseInfoTags.contains(tag) != true)
                mResponseInfoTags.add(tag);
        }
    }

    /**
     * Returns the live list, or null if no tag was ever added.
     */
    public List<String> getTagsFromResponseInfo() {
        return mResponseInfoTags;
    }

    /**
     * Skips the delete step used by download, and a successful HEAD has no body, so the callback
     * leaves an empty file at the destination and reports success.
     */
    public void head(String url, String destinationFile) {
        mDestFileName = destinationFile;
        setupConnection(url);
        Request request = mRequestBuilder.url(url).head().build();
        mClient.newCall(request).enqueue(createResponseCallback());
    }

    /**
     * The callback and output file are fixed on the first call; for example, after download("a",
     * url), a later head(url, "b") still writes to "a".
     */
    public ResponseCallback createResponseCallback() {
        if (mResponseCallback==null && mDestFileName != null) {
            mOutputFile = new File(mDestFileName);
            mResponseCallback = new ResponseCallback();
        }
        return mResponseCallback;
    }

    // Removes any earlier download; always reports not cached so a fresh download happens
    private boolean isUrlCached(String destinationUrl) {
        String filepath = mDestFileName;
        Log.d(TAG, "File : "+filepath);

        File f = new File(filepath);

        if(f.exists()) {
            Log.d(TAG, "Deleting early downloaded file: "+f.getAbsolutePath());
            f.delete();
        }
        return false;
    }

    private File getTargetFile() {
        return mOutputFile;
    }

    /**
     * Picks a socket factory in three ways: a client-key SSL context when an alias exists, the
     * same call with a null alias when TIMA is unavailable, and otherwise the CloudMDMSecurity
     * factory, falling back to the null-alias context if binding fails.
     */
    private void doMutualAuth(Context context, String baseUrl) throws KeyStoreException, IOException,
            NoSuchAlgorithmException,
            CertificateException, KeyManagementException, UnrecoverableKeyException {
        Log.d(TAG, "Start mutual auth");

        // set system properties to see more debugging
        if(!ServerUtils.isProd) {
            System.setProperty("javax.net.debug", "ssl");
            System.setProperty("javax.net.ssl.debug", "all");
        }

        // check to see if an alias exists
        SSLSocketFactory factory = null;
        String alias = ServerUtils.getAliasIfExists(context, null, null);
        Log.d(TAG, "Alias : " + alias);

        Pinning pinning = Pinning.getInstance(ExpressApp.getInstance().getApplicationContext());
        if (alias != null) {
            Log.d(TAG, "CSR");
            SSLContext sslContext = AsyncNetworkClient
                    .getSSLContext(context, alias,
                    		pinning.getTrustManagers(baseUrl));
            if(sslContext != null)
                factory = sslContext.getSocketFactory();

		} else if (SecurityUtils.isTIMAAvailable() == false) {
			Log.d(TAG, "Non-TIMA-CCM");
            SSLContext sslContext = AsyncNetworkClient
                    .getSSLContext(context, alias,
                    		pinning.getTrustManagers(baseUrl));
            if(sslContext != null)
                factory = sslContext.getSocketFactory();
        } else {
			Log.d(TAG, "TIMA-CCM");
			// onBindInitiate and use the ssl socket
            if(!CloudMDMSecurity.onBindInitiate()) {//fallback
				// CCM service not bound fallback
                Log.d(TAG, "fallback to Non-TIMA");
                SSLContext sslContext = AsyncNetworkClient
                        .getSSLContext(context, alias,
                                pinning.getTrustManagers(baseUrl));
                if(sslContext != null)
                    factory = sslContext.getSocketFactory();
            } else {
                factory = CloudMDMSecurity.getSSLSocketFactory(baseUrl);
            }
	    }

        mClient.setConnectTimeout(MAX_TIMEOUT, TimeUnit.MILLISECONDS);
        // factory stays null if getSSLContext returns null.
        mClient.setSslSocketFactory(factory);
    }

    /**
     * Must be created on a thread with a Looper, because onFinish builds a Handler from the one
     * captured here.
     */
    private class ResponseCallback implements Callback {
        private Looper mLooper = null;

        public ResponseCallback() {
            mLooper = Looper.myLooper();
        }

        @Override
        public void onFailure(Request request, IOException e) {
            // A message starting "[pinning]" maps to PINNING_ERROR_CODE, and a null or empty
            // message maps to CONNECTION_TIMEOUT; any other message leaves mStatus as it was, for
            // example -1.
            final String message = e.getMessage();
            if (TextUtils.isEmpty(message) == false) {
                if (null != message && message.startsWith("[pinning]")) {
					//Pinning failure
                    mStatus = AsyncNetworkClient.PINNING_ERROR_CODE;
                }
            }else {
                mStatus = NetworkOperation.CONNECTION_TIMEOUT;
            }

            isOperationSuccess = false;
            // Removes a partly written file so a failed download leaves no file behind.
            if(mOutputFile != null && mOutputFile.exists() == true) {
                mOutputFile.delete();
            }
            onFinish();
        }

        @Override
        public void onResponse(Response response) throws IOException {
            Headers headers = response.headers();
            // Recorded before the success check so the caller sees the real HTTP code either way.
            mStatus = response.code();

            // isSuccessful covers codes 200 to 299; for other codes nothing is written to disk.
            if (!response.isSuccessful()) {
                printHeaders(headers);
                isOperationSuccess = false;
                onFinish();
            } else {
                InputStream is = null;
                // For example, reads of 4096, 4096 and 1808 bytes report progress totals of 4096,
                // 8192 and 10000; contentLength is -1 when the server gives no length and is
                // passed on as is.
                byte[] buf = new byte[4096];
                int length =0;
                int total = 0;
                FileOutputStream fos = null;
                long contentLength;
                try{

                     is = response.body().byteStream();
                     fos = new FileOutputStream(getTargetFile());

                    contentLength = response.body().contentLength();

                    while((length = is.read(buf))!=-1) {
                        total += length;
                        if ((mCb != null)) {
                            mCb.onProgress(mJobId, total, contentLength);
                        }
                        fos.write(buf,0,length);
                        fos.flush();
                    }

                    // The stream is closed before success is reported so the file is complete;
                    // setting fos to null keeps finally from closing it again.
                    fos.close();
                    fos = null;
                    isOperationSuccess = true;
                    printHeaders(headers);
                    if (mResponseInfoTags == null) {
                        Log.d(TAG, "onSuccess:caller not intersted any tags!");
                    } else {
                        // Only headers whose names exactly match a tag, case included, are copied;
                        // a repeated header keeps its last value.
                        for (int i = 0; i < headers.size(); i++) {
                            if (mResponseInfoTags.contains(headers.name(i))) {
                                mResBundle.putString(headers.name(i), headers.value(i));
                            }
                        }
                    }
                    onFinish();
                    // The finally block still runs and closes the input stream.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    //Delete the mOutputFile (if the file exist)
                    if(mOutputFile != null && mOutputFile.exists() == true) {
                        // Drops the partial file before reporting failure.
                        mOutputFile.delete();//delete the wrongly downloaded file.
                    }
                    isOperationSuccess = false;
                    onFinish();
                } finally {
                    // An IOException thrown by close here propagates out of onResponse.
                    if(is != null) {
                        is.close();
                    }
                    if(fos != null) {
                        fos.close();
                    }
                }
            }
        }

        /**
         * Runs the caller's callback on the captured Looper; mStatus and isOperationSuccess are
         * read when the Runnable runs, not when it is posted.
         */
        private void onFinish() {
            Handler handler = new Handler(mLooper);
            handler.post(new Runnable(){
                public void run(){
                    Log.d(TAG,"OnFinish" +isOperationSuccess);
                    if ((mCb != null)) {
                        final ContentTransferManagerResponseInfo responseInfo = new ContentTransferManagerResponseInfo(mJobId, mStatus);
                        responseInfo.setResponseBundle(mResBundle);
                        if (isOperationSuccess) {
                            Log.d(TAG,"OnFinish"+mOutputFile.getAbsolutePath()+mOutputFile.length());
                            mResBundle.putString("destFile",mOutputFile.getAbsolutePath());
                            mCb.onSuccess(responseInfo);
                        } else {
                            mCb.onFailure(responseInfo);
                        }
                    }
                }
            });
        }

        private void printHeaders(Headers headers) {
            if ( (headers != null) && (headers.size() > 0) ) {
                for (int i = 0; i < headers.size(); i++) {
                    Log.d(TAG, "name: " + headers.name(i) + " value: " + headers.value(i));
                }
            }
        }
    }

    private class ResponseHandlerUpload implements Callback {

        @Override
        public void onFailure(Request request, IOException e) {
        }

        @Override
        public void onResponse(Response response) throws IOException {
        }
    }


    public void updateCredentials(Map<String, Object> creds, Map<String, String> customHeaders) {
        // creds and customHeaders must be non-null, and USER_AGENT must be a String or the cast
        // throws; these headers are added to the shared builder, so they reach only requests built
        // afterwards.
        String usrAgent = (String)creds.get("USER_AGENT");

        if (usrAgent != null) {
            mRequestBuilder.addHeader("User-Agent", usrAgent);
        } else {
            Log.e(TAG, "No user agent to set!");
        }

        for (String header: customHeaders.keySet()) {
            mRequestBuilder.addHeader(header, customHeaders.get(header));
        }
    }
}
