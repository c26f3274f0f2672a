/*
 * Sends asynchronous JSON HTTP requests to paths under one base URL through a single OkHttp
 * client, with pinned server trust and, optionally, a client certificate for mutual TLS. The
 * constructors set the client's TLS socket factory, hostname verifier and connect timeout; the
 * four-argument constructor first runs the two-argument setup and then lets doMutualAuth replace
 * the socket factory. get, post, put and delete all build from one shared Request.Builder and
 * enqueue the call, wrapping the caller's callback in AsyncResponseCallbackDecorator so
 * CloudMDMSecurity.onFinish runs before the callback on either outcome. NonTimaKeyManager serves
 * the client certificate chain and private key from CloudMDMSecurity's client store.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.server;

import android.content.Context;

import com.sec.enterprise.knox.cloudmdm.smdms.security.CloudMDMSecurity;
import com.sec.enterprise.knox.cloudmdm.smdms.security.Pinning;
import com.sec.enterprise.knox.cloudmdm.smdms.security.SecurityUtils;
import com.sec.enterprise.knox.cloudmdm.smdms.utilities.Log;
import com.sec.enterprise.knox.express.ExpressApp;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.ConnectionSpec;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509KeyManager;

public class AsyncNetworkClient
{
    private static final String NAME_TAG = "MyKNOX:AsyncNetworkClient";
    private String BASE_URL;
    private int MAX_RETRIES = 3;
    private int MAX_TIMEOUT = 60 * 1000; //60 seconds
    private OkHttpClient mClient                    = new OkHttpClient();
    private Request.Builder mRequestBuilder;
    public static final int PINNING_ERROR_CODE = 8801;
    

    /**
     * Sets only the hostname verifier, connect timeout, default headers and base URL; no socket
     * factory is installed, so https requests use OkHttp's default TLS setup.
     */
    public AsyncNetworkClient(String baseurl, Context ctx, boolean unpinned)
    {
      mClient.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
      mClient.setConnectTimeout(MAX_TIMEOUT, TimeUnit.MILLISECONDS);
      mRequestBuilder = new Request.Builder();
      mRequestBuilder.addHeader("Accept", "application/json");
      mRequestBuilder.addHeader("User-Agent", ServerUtils.userAgent);
      
      BASE_URL = baseurl;
    }


    public AsyncNetworkClient(String baseurl, Context ctx)
    {
        // Default constructor assumes no mutual auth
    	Log.d(NAME_TAG, "Base Constructor : No Mutual Auth");
        // A null or non-https base URL skips the TLS setup and keeps OkHttp's default socket
        // factory.
        if (baseurl != null && baseurl.startsWith("https://"))
        {
            try
            {
                SSLContext sslContext = SSLContext.getInstance("TLS");
				// Trust managers are chosen by Pinning for this base URL, and the null key
				// managers mean no client certificate is offered.
				sslContext.init(null, Pinning.getInstance(ExpressApp.getInstance().getApplicationContext()).getTrustManagers(baseurl), null);
                SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
                mClient.setSslSocketFactory(sslSocketFactory);
            }
            catch (Throwable e) {
            	// Any Throwable leaves the client without pinned trust, so construction goes on but
            	// no TLS connection is allowed: every https request fails.
            	Log.d(NAME_TAG, "GOT EXCEPTION AT asyncnetworkclient base constructor! : " + e.getMessage());
                e.printStackTrace();
                // Refuse TLS rather than fall back to the platform's default trust
                mClient.setConnectionSpecs(Collections.singletonList(ConnectionSpec.CLEARTEXT));
            }
        }
        mClient.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
        mClient.setConnectTimeout(MAX_TIMEOUT, TimeUnit.MILLISECONDS);
        mRequestBuilder = new Request.Builder();
        mRequestBuilder.addHeader("Accept", "application/json");
        mRequestBuilder.addHeader("User-Agent", ServerUtils.userAgent);
        
        BASE_URL = baseurl;
    }

    public AsyncNetworkClient(String baseurl, Context ctx, String id, String deviceId)
    {
        // Runs the pinned server-only setup first, so a failure in doMutualAuth leaves the client
        // exactly as that constructor configured it.
        this(baseurl, ctx);
        if (baseurl != null && baseurl.startsWith("https://"))
        {
        	Log.d(NAME_TAG, "Its https:" + baseurl);
            try
            {
            	// Any exception here is only logged, and the constructor still completes.
            	doMutualAuth(ctx, id, deviceId, baseurl);
            }
            catch (Exception e)
            {
            	Log.d(NAME_TAG, "SSL exception:" + e.getMessage());
            	Log.e(NAME_TAG, "SSL connection failed: " + Log.getStackTraceString(e));
            }
        }
    }

    public void get(String relativeUrl, Map<String, String> requestParams, AsyncResponseCallback responseCallback)
    {
    	Log.d(NAME_TAG, "URL: " + getAbsoluteUrl(relativeUrl));
        Request request;
        // BASE_URL and relativeUrl are joined as plain text; if the result does not parse,
        // HttpUrl.parse returns null, nothing is sent and the callback is never called.
        HttpUrl tempUrl = HttpUrl.parse(getAbsoluteUrl(relativeUrl));
       
        if (tempUrl != null) {
	        HttpUrl.Builder builder = tempUrl.newBuilder(); 
	        if (requestParams != null) {
		        for (Map.Entry<String, String> param : requestParams.entrySet()) {
		        	builder.addQueryParameter(param.getKey(), param.getValue());
		        }
	        }
	
	        // The builder is shared, so url() replaces the previous request's URL and get() the
	        // method and body of an earlier post, put or delete, while default headers, and any
	        // from addHeader, carry over to every later request.
	        request = mRequestBuilder.url(builder.build()).get().build();
	        mClient.newCall(request).enqueue(new AsyncResponseCallbackDecorator(responseCallback));
	        Log.d(NAME_TAG, "Get request sent: " + getAbsoluteUrl(relativeUrl));
        }
    }

    public void post(String relativeUrl, String params, AsyncResponseCallback responseCallback)
    {
        // params is sent verbatim as the body, typed application/json; post() replaces whatever
        // method and body an earlier call left on the shared builder.
        Request request = mRequestBuilder.url(getAbsoluteUrl(relativeUrl)).post( RequestBody.create(MediaType.parse("application/json"), params)).build();
        mClient.newCall(request).enqueue(new AsyncResponseCallbackDecorator(responseCallback));
        Log.d(NAME_TAG, "Post request sent: " + getAbsoluteUrl(relativeUrl));
    }

    public void put(String relativeUrl, String params, AsyncResponseCallback responseCallback)
    {
       Request request = mRequestBuilder.url(getAbsoluteUrl(relativeUrl)).put(RequestBody.create(MediaType.parse("application/json"), params)).build();
       mClient.newCall(request).enqueue(new AsyncResponseCallbackDecorator(responseCallback));
    }

    public void delete(String relativeUrl, AsyncResponseCallback responseCallback)
    {
       // delete() without a body; the URL still comes from getAbsoluteUrl, so the same joining
       // rule applies.
       Request request = mRequestBuilder.url(getAbsoluteUrl(relativeUrl)).delete().build();
       mClient.newCall(request).enqueue(new AsyncResponseCallbackDecorator(responseCallback));
    }

    /**
     * Appends to the shared builder, so the header goes on every later request; adding the same
     * key twice gives two values rather than replacing the first.
     */
    public void addHeader(String key, String value) {
        mRequestBuilder.addHeader(key, value);
    }
    
    /**
     * Interceptor that rewrites the User-Agent of each request passing through it.
     */
    public class UserAgentInterceptor implements Interceptor {
        private final String userAgent;
        
        public UserAgentInterceptor(String userAgent) {
            this.userAgent = userAgent;
        }
         
        @Override
        public Response intercept(Interceptor.Chain chain) throws IOException {
            Request originalRequest = chain.request();
            // Removing before adding leaves exactly one User-Agent value, even when the request
            // builder already set one.
            Request requestWithUserAgent = originalRequest.newBuilder()
                .removeHeader("User-Agent")
                .addHeader("User-Agent", userAgent)
                .build();
            
            return chain.proceed(requestWithUserAgent);
        }
    }
    
    private String getAbsoluteUrl(String relativeUrl)
    {
       return BASE_URL + relativeUrl;
    }
    
    /**
     * Chooses a socket factory in one of three ways: pinned context with the stored alias, pinned
     * context when SecurityUtils.isTIMAAvailable() is false or CloudMDMSecurity.onBindInitiate()
     * fails, otherwise CloudMDMSecurity's own factory for the URL.
     */
    private void doMutualAuth(Context ctx, String profileId, String domainId, String url) throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException, KeyManagementException, UnrecoverableKeyException {
    	Log.d(NAME_TAG, "Start mutual auth");
    	
    	// System properties are process-wide, so outside production this turns on TLS debug output
    	// for every connection in the app.
    	if(!ServerUtils.isProd) {
    	    System.setProperty("javax.net.debug", "ssl");
    	    System.setProperty("javax.net.ssl.debug", "all");
    	}

		SSLSocketFactory cloudMDMSSLSocketFactory = null;
		SSLContext sslContext = null;
		String myAlias = ServerUtils.getAliasIfExists(ctx, profileId, domainId);
		
		Log.d(NAME_TAG, "Alias : " + myAlias);
		
		Pinning pinning = Pinning.getInstance(ExpressApp.getInstance().getApplicationContext());
		
		if(myAlias != null) {
			Log.d(NAME_TAG, "CSR");
			sslContext = getSSLContext(ctx, myAlias, pinning.getTrustManagers(url));
			if (sslContext != null) {
				cloudMDMSSLSocketFactory = sslContext.getSocketFactory();
			}
			
		} else if (!SecurityUtils.isTIMAAvailable()) {
			Log.d(NAME_TAG, "Non-TIMA-CCM");

			sslContext = getSSLContext(ctx, myAlias, pinning.getTrustManagers(url));
			if (sslContext != null) {
				cloudMDMSSLSocketFactory = sslContext.getSocketFactory();
			}
		} else {
			Log.d(NAME_TAG, "TIMA-CCM");

			// onBindInitiate is tried first; only when it returns true is
			// CloudMDMSecurity.getSSLSocketFactory used.
			if(!CloudMDMSecurity.onBindInitiate()) {
				Log.d(NAME_TAG, "fallback to Non-TIMA");

				sslContext = getSSLContext(ctx, myAlias, pinning.getTrustManagers(url));
				if (sslContext != null) {
					cloudMDMSSLSocketFactory = sslContext.getSocketFactory();
				}
			} else {
				cloudMDMSSLSocketFactory = CloudMDMSecurity.getSSLSocketFactory(url);
			}
		}

		mClient.setConnectTimeout(MAX_TIMEOUT, TimeUnit.MILLISECONDS);
	  	// If every branch produced null, the socket factory set by the constructor stays in place.
	  	if (cloudMDMSSLSocketFactory != null) {
			mClient.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
			mClient.setSslSocketFactory(cloudMDMSSLSocketFactory);
		}
	}
    
    /**
     * Passing null trust managers to SSLContext.init makes it use the platform default trust
     * managers; returns null when TLS is unavailable or init fails, since those exceptions are
     * only printed.
     */
    static SSLContext getSSLContext(Context context, String alias) {
    	SSLContext sslContext = null;
		KeyManager[] keyManager = { new NonTimaKeyManager(context, alias) };
		
		try {
			sslContext = SSLContext.getInstance("TLS");
			sslContext.init(keyManager, null, null);
			
			Log.d(NAME_TAG, "SSL Context initialization done!");
			
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (KeyManagementException e) {
			e.printStackTrace();
		}
		
		return sslContext;
    }
    
    /**
     * Same as the overload above, but with the given trust managers, which is how doMutualAuth
     * combines the client key with Pinning's trust.
     */
    static SSLContext getSSLContext(Context context, String alias, TrustManager[] tm) {
    	SSLContext sslContext = null;
		KeyManager[] keyManager = { new NonTimaKeyManager(context, alias) };
		
		try {
			sslContext = SSLContext.getInstance("TLS");
			sslContext.init(keyManager, tm, null);
			
			Log.d(NAME_TAG, "SSL Context initialization done!");
			
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (KeyManagementException e) {
			e.printStackTrace();
		}
		
		return sslContext;
    }
    
    /**
     * Client-side key manager that always presents one alias; both server-side methods return
     * null.
     */
    private static class NonTimaKeyManager implements X509KeyManager {

    	private String mAlias = "hash";
    	private CloudMDMSecurity mSecurity;
    	
    	public NonTimaKeyManager(Context ctx, String alias) {
			mAlias = alias;
			mSecurity = CloudMDMSecurity.getInstance(ctx);
		}

		@Override
		public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
			
			Log.d(NAME_TAG, "chooseClientAlias : " + mAlias);
			return mAlias;
		}

		@Override
		public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
			
			Log.d(NAME_TAG, "chooseServerAlias");
			return null;
		}

		@Override
		public X509Certificate[] getCertificateChain(String alias) {
			
			Log.d(NAME_TAG, "getCertificateChain : " + alias);
			
			X509Certificate[] x509 = null;
			
			try {
				// On a keystore or certificate error the method returns null instead of throwing.
				Certificate[] certs = mSecurity.getClientStore().getCertificateChain(alias);
				x509 = convertCertificates(certs);
			} catch (KeyStoreException e) {
				e.printStackTrace();
			} catch (CertificateException e) {
				e.printStackTrace();
			}
			
			return x509;
		}

		@Override
		public String[] getClientAliases(String keyType, Principal[] issuers) {
			
			Log.d(NAME_TAG, "getClientAliases");
			
			return new String[] { mAlias };
		}

		@Override
		public PrivateKey getPrivateKey(String alias) {
			
			Log.d(NAME_TAG, "getPrivateKey : " + alias);
			
			PrivateKey key = null;
			
			try {
				// The key is unlocked with the password from getKeyStoreKey; any of the three
				// listed exceptions yields a null key.
				key = (PrivateKey) mSecurity.getClientStore().getKey(alias, mSecurity.getKeyStoreKey().toCharArray());
			} catch (UnrecoverableKeyException e) {
				e.printStackTrace();
			} catch (KeyStoreException e) {
				e.printStackTrace();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
			
			return key;
		}

		@Override
		public String[] getServerAliases(String keyType, Principal[] issuers) {
			
			Log.d(NAME_TAG, "getServerAliases");
			return null;
		}
		
		private X509Certificate[] convertCertificates(Certificate[] certsIn)
		   throws CertificateException {
		 // Each element is cast, so a certificate that is not X.509 raises ClassCastException.
		 X509Certificate[] certsOut = new X509Certificate[certsIn.length];
		 for (int iCnt = 0; iCnt < certsIn.length; iCnt++) {
		  certsOut[iCnt] = (X509Certificate) certsIn[iCnt];
		 }
		 return certsOut;
		}
	}

    /**
     * Wraps the caller's callback so CloudMDMSecurity.onFinish runs first on both outcomes; it
     * runs even if the wrapped callback then throws.
     */
    public static class AsyncResponseCallbackDecorator implements Callback {
    	
        private AsyncResponseCallback mAsyncResponseCallback;

        public AsyncResponseCallbackDecorator(AsyncResponseCallback asyncRespCallback)
        {
            mAsyncResponseCallback = asyncRespCallback;
        }

		@Override
		public void onFailure(com.squareup.okhttp.Request request,IOException e) {
			CloudMDMSecurity.onFinish();
			mAsyncResponseCallback.onFailure(request, e);
		}

		@Override
		public void onResponse(Response response) throws IOException {
			CloudMDMSecurity.onFinish();
			mAsyncResponseCallback.onResponse(response);
		}
    }
}
