/*
 * Implements certificate pinning for the app's HTTPS connections. The pinning server is contacted
 * through a trust manager that accepts only chains anchored at a master certificate bundled in the
 * assets. Its JSON reply maps endpoint URLs to pinned PEM certificates, which are stored
 * Base64-encoded in private shared preferences. getTrustManagers later reads that store and builds
 * a CustomTrustManager for an endpoint. That manager requires a chain valid against the system
 * trust store whose leaf public key equals one of the pinned certificates' keys.
 * queryAndSaveCertificates has to have saved data first; until then every endpoint gets a manager
 * that rejects all servers.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.http.X509TrustManagerExtensions;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sec.enterprise.knox.cloudmdm.smdms.server.GSLBManager;
import com.sec.enterprise.knox.cloudmdm.smdms.server.ServerUtils;
import com.sec.enterprise.knox.cloudmdm.smdms.utilities.Log;
import com.sec.enterprise.knox.cloudmdm.smdms.utilities.Utils;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Lazily created process-wide instance; all pinned data lives in shared preferences, so instances
 * share no state beyond the application context.
 */
public class Pinning {
	
	private static final String TAG = "MyKNOX:Pinning";
	
	/**
	 * Four fixed pinning-server bases: production or stage, each in a China and a non-China
	 * variant; query picks one unless a stored URL overrides it.
	 */
	private static final String MASTER_PINNING_SERVER_URL = "https://pinning.mdm.example";
	private static final String MASTER_PINNING_SERVER_URL_CN = "https://pinning.mdm-cn.example";
	private static final String MASTER_PINNING_STAGE_SERVER_URL = "https://stage-pinning.mdm.example";
	private static final String MASTER_PINNING_STAGE_SERVER_URL_CN = "https://stage-pinning.mdm-cn.example";	
	
	/**
	 * Asset file name of the master PEM certificate that is the only trust anchor used when
	 * talking to the pinning server.
	 */
	private static final String MASTER_PINNING_SERVER_CERT = "MASTER_PINNING_SERVER_CERT.PEM";	
	/**
	 * PEM armor markers stripped by readPemBytes before Base64 decoding.
	 */
	private static final String BEGIN = "-----BEGIN CERTIFICATE-----";
	private static final String END = "-----END CERTIFICATE-----";
	
	/**
	 * Exact-match whitelist for isPinningUrlAllowed; a trailing slash or any path makes a URL fail
	 * the check.
	 */
	private static final String[] ALLOWED_URL_DOMAINS = new String [] {
		MASTER_PINNING_SERVER_URL,
		MASTER_PINNING_SERVER_URL_CN,
		MASTER_PINNING_STAGE_SERVER_URL,
		MASTER_PINNING_STAGE_SERVER_URL_CN
	};
	
	/**
	 * Preferences file and key under which savePinnedCerts writes, and readPinnedCerts reads, the
	 * Base64-encoded JSON of the pinning response.
	 */
	private static final String TRUST_PREFERENCE = "pintrust";
	private static final String TRUST_PREFERENCE_KEY = "shelf";
	
	private static Pinning instance = null;
	private Context appContext = null;
	/**
	 * Created fresh on each query call and opened by the worker thread when its request finishes.
	 */
	private ConditionVariable cv = null;
	/**
	 * Written by the worker thread in query and read by the caller after cv.block returns; the
	 * condition variable's synchronization makes the write visible to the caller.
	 */
	private static PinningResponseStructure mResponse = null;
	
	
	// this a string to put in the exception so the original exception from trustmanager can be traced back
	public static final String PINNING_EXCEPTION_STRING = "[pinning]"; 
	
	
	private Pinning( Context ctx ) {
		Log.d( TAG, "@Pinning constructor");
		
		// Keeps the application context, which lives for the whole process, rather than the
		// context the caller passed in.
		appContext = ctx.getApplicationContext();
	}
	
	/**
	 * The context is used only on the first call; later calls return the existing instance
	 * whatever context they pass.
	 */
	public static Pinning getInstance( Context ctx ) {
		Log.d( TAG, "@getInstance");
		
		if( instance == null ) {
			instance = new Pinning( ctx );
		}
		
		return instance;
	}
	
	public static boolean isPinningUrlAllowed(String pinningUrl) {
		boolean allowed = false;
		
		if(pinningUrl != null){
			for (String eachUrl : ALLOWED_URL_DOMAINS) {
				if (pinningUrl.equals(eachUrl)) {
					allowed = true;
					break;
				}
			}
		}else{
			allowed = false;
		}
                
		return allowed;
	}
	
	/**
	 * Builds a one-element array holding a CustomTrustManager for the endpoint's host and port,
	 * filled with the pinned certificates from the stored response. The stored data is re-read
	 * from preferences on every call, so it reflects the latest queryAndSaveCertificates.
	 */
	public TrustManager[] getTrustManagers( String endpointUrl ) {
		Log.d( TAG, "@getTrustManagers");
		
		PinningResponseStructure pinnedCertsStore = readPinnedCerts();

		List<String> listOfCertsTrusted = null;
		
		// sanitize the endpoint url 
		// trim off the https://
		if( endpointUrl.startsWith( "https://"  )) {
			endpointUrl = endpointUrl.replace( "https://" , "" );
		}
		if( endpointUrl.startsWith( "http://"  )) {
			endpointUrl = endpointUrl.replace( "http://" , "" );
		}
		
		// => remove anything after / if applicable
		String [] split = endpointUrl.split("/");
		endpointUrl = split[0]; 
		
		// add the port :443
		if( !endpointUrl.contains(":443")) {
			// Any URL containing ":443" is left as is; other ports such as "host:8080" become
			// "host:8080:443", so entries are expected to name port 443.
			endpointUrl = endpointUrl + ":443";
		} else {
			Log.d( TAG, "already with 443");
		}
		
		Log.d( TAG, "@getTrustManagers - " + endpointUrl);
		
		TrustManager[] result = new TrustManager[1];
		
		if( pinnedCertsStore != null ) {
			
			// find the list of trusted ones for this specific url
			// the match is based on "contains", so the url is trimmed to host+port only
			
			List<ResponseData> listOfPinnedResponseData = pinnedCertsStore.getData();
			for( ResponseData eachEntry : listOfPinnedResponseData ) {
				// Entries are matched by substring, so the first entry whose URL contains
				// "api.host.example:443" wins, even if that URL has a scheme or path around it.
				if( eachEntry != null && eachEntry.URL != null && eachEntry.URL.contains(endpointUrl )) {
					// The list is copied, so the trust manager does not share a list object with
					// the deserialized store.
					listOfCertsTrusted = new ArrayList<>(eachEntry.CA);	
					
					// stop at the first matching entry
					break;
				}
			}						
			
		} else {
			Log.d( TAG, "@getTrustManagers - pinned cert store has not been formed yet!" );
		}
		
		// without pinned certificates the custom trust manager rejects every server
		if( listOfCertsTrusted == null ) {
			Log.d( TAG, "@getTrustManagers - no pinned certificate found for : " + endpointUrl );
			Log.d( TAG, "@getTrustManagers - strict mode applied for : " + endpointUrl );
			// A null list makes CustomTrustManager.checkServerTrusted throw on every handshake, so
			// unknown endpoints are refused rather than falling back to normal validation.
			result[0] = new CustomTrustManager( endpointUrl, null );
		} else {
			Log.d( TAG, "@getTrustManagers - found pinned certificates for : " + endpointUrl );
			result[0] = new CustomTrustManager( endpointUrl, listOfCertsTrusted );
		}		
		
		Log.d( TAG, "@getTrustManagers - done" );
		return result;
	}
	
	/**
	 * Blocks the calling thread until the network query finishes, then persists the reply. It
	 * returns false only when query yields null. A non-null reply with an empty data list still
	 * returns true even though savePinnedCerts then stores nothing.
	 */
	public boolean queryAndSaveCertificates() {
		Utils.logCurrentThreadInfo(TAG);
		Log.d( TAG, "@queryAndSaveCertificates");
		PinningResponseStructure theResponse = query();
		
		boolean result = true;
		
		if( theResponse != null ) {
			savePinnedCerts( theResponse );
		} else {
			Log.d( TAG, "@queryAndSaveCertificates - response is null!");
			result = false;	
		}		
		
		Log.d( TAG, "@queryAndSaveCertificates - done");
		return result; 
	}
	
	/**
	 * Resolves the pinning server URL, builds an OkHttp client pinned to the bundled master
	 * certificate, and runs the GET on a dedicated HandlerThread while this thread waits. It
	 * returns whatever the worker left in mResponse after parsing the JSON reply.
	 */
	private PinningResponseStructure query(){
		Log.d( TAG, "@query");
		OkHttpClient client = new OkHttpClient();
		// Connect timeout of 30 000 ms; read and write timeouts keep OkHttp's defaults.
		client.setConnectTimeout(30000, TimeUnit.MILLISECONDS);
		
		String master_url = null;
		// A non-empty URL stored by GSLBManager under "pinning" overrides the built-in choice.
		// Otherwise region and build type choose, for example a China device on a non-production
		// build gets MASTER_PINNING_STAGE_SERVER_URL_CN.
		String storedUrl = GSLBManager.getStoredUrl(appContext, "pinning");
		if (storedUrl == null || storedUrl.length() == 0){
			if (Utils.isChina(appContext)){
				if (ServerUtils.isProd){
					master_url = MASTER_PINNING_SERVER_URL_CN;
				}else{
					master_url = MASTER_PINNING_STAGE_SERVER_URL_CN;
				}				
			}else{
				if (ServerUtils.isProd){
					master_url = MASTER_PINNING_SERVER_URL;
				}else{
					master_url = MASTER_PINNING_STAGE_SERVER_URL;
				}
			}
		} else {
			master_url = storedUrl;
		}
		
		final String finalUrl = master_url + "/service/umc/leafcert";
		Log.d( TAG, "@query - url : " + finalUrl);
		
		// trust manager that checks the pinning server against the bundled master certificate
		TrustManager [] masterTrustManagers = new TrustManager[] { new X509TrustManager() {
			
			@Override
			public X509Certificate[] getAcceptedIssuers() {
				Log.d( TAG, "--getAcceptedIssuers--");
				return new X509Certificate[0];
			}
			
			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType)
					throws CertificateException {
				Log.d( TAG, "--check CLIENT Trusted--");
			}
			
			// Runs on every handshake with the pinning server: it reloads the master certificate
			// from the assets, then requires the presented chain to validate with that certificate
			// as the sole trust anchor.
			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType)
					throws CertificateException {
							
				// read the bundled master certificate from the assets
				// and convert it to X509Cert
				
				StringBuilder pinnedPEM = new StringBuilder();
				BufferedReader reader = null;
				InputStream fis = null;
					
				String pinnedMasterPEMString;
				
				try{
					fis = appContext.getAssets().open(MASTER_PINNING_SERVER_CERT);
					reader = new BufferedReader(new InputStreamReader(fis));
					
					while(true){
						String line = reader.readLine();
						if( line == null ) {
							break;
						}
						
						// Lines are concatenated without separators, giving the single-line PEM
						// that readPemBytes needs because it reads only the first line.
						pinnedPEM.append( line );
					}
					
					pinnedMasterPEMString = pinnedPEM.toString();
			
				}catch(Throwable e){
					Log.d( TAG, "Caught exception while reading the MASTER PINNING SERVER CERT : " + e.getMessage() );
					e.printStackTrace();
					
					// A missing or unreadable asset becomes a CertificateException, which fails
					// the handshake.
					throw new CertificateException("Failed to read master pinning cert");
				}finally{
					if(reader != null){ 
						try{ reader.close(); } catch(IOException e) { };	
					}
					
					if(fis != null){
						try{ fis.close();} catch(IOException e) { };	
					}
				}
				
				X509Certificate pinnedMasterCertificate = pemToX509(pinnedMasterPEMString);
				
				if( pinnedMasterCertificate == null ) {
					Log.d( TAG, "Fail converting the master pem cert to X509!");
					throw new CertificateException("Failed to convert master pem to X509!");
				}

				// An empty chain surfaces as IllegalArgumentException rather than
				// CertificateException.
				if (chain.length == 0) {
					Log.d( TAG, "--check SERVER Trusted-- ...... SERVER DOES NOT PROVIDE A CERTIFICATE CHAIN!");
					throw new IllegalArgumentException("This server does not provide a certificate chain");					
				}

				// customary SSL/TLS checks
				try {
					TrustManagerFactory tmf = TrustManagerFactory.getInstance( "X509" );
	
					// An empty in-memory BKS keystore, loaded with null stream and password,
					// holding only the master certificate, so no system CA can vouch for the
					// pinning server.
					KeyStore masterTrustStore = KeyStore.getInstance( "BKS" );
					
					// start with an empty key store holding only the master certificate
					masterTrustStore.load( null, null );
					masterTrustStore.setCertificateEntry("THE_MASTER_ALIAS",  pinnedMasterCertificate );
					tmf.init(masterTrustStore);
					
					TrustManager[] tms = tmf.getTrustManagers();
					for( TrustManager trustManager : tms) {					
						// Each trust manager from the factory must accept the chain; any exception
						// in this block is turned into a CertificateException that rejects the
						// server.
						X509TrustManagerExtensions tme = new X509TrustManagerExtensions((X509TrustManager) trustManager );
						
						// try to re-verify the entire cert chain with our master trust anchor
						tme.checkServerTrusted(chain, authType, finalUrl );					
					}
				}catch( Exception e) {
					e.printStackTrace();
					Log.d( TAG, "--check SERVER Trusted-- exception when performing customary SSL/TLS check SERVER IS NOT TRUSTED!! : " + e.getMessage());					
					throw new CertificateException("Server certificate does not pass SSL/TLS check");
				}
				
				Log.d( TAG, "--check SERVER Trusted-- ...... SERVER IS TRUSTED");
			}
		}};
		
		try{
			// The pinned trust managers go into a TLS context whose socket factory replaces
			// OkHttp's default; setup failure ends the query with null before any request is made.
			SSLContext sslContext = SSLContext.getInstance( "TLS" );
			sslContext.init( null, masterTrustManagers, null );
			SSLSocketFactory socketFactory = sslContext.getSocketFactory();
			
			// Hostname checking is still applied on top of the pinned trust, using the platform
			// default verifier.
			client.setHostnameVerifier( HttpsURLConnection.getDefaultHostnameVerifier() );			
			client.setSslSocketFactory( socketFactory );
			
		}catch(Throwable e){
			e.printStackTrace();
			Log.d( TAG, "@query - exception : " + e.getMessage());
			return null;
		}		
		
		// run the request on a worker thread and wait for it to finish
		HandlerThread ht = new HandlerThread("Pin getter");
        ht.start();
        // Starts closed, so the block call below waits until the worker posts its result and calls
        // open.
        cv = new ConditionVariable(false);
        Handler handler = new Handler(ht.getLooper());
        // The request runs on the worker looper, and the finishing open call sits outside every
        // try block. The caller is therefore released after success, an HTTP error or any thrown
        // exception.
        handler.post(new Runnable() {
            @Override
            public void run() {
            	
            	try{
	            	Log.d( TAG, "@query - querying with OKHTTP....");
	            	Request.Builder requestBuilder = null;
	            	requestBuilder = new Request.Builder().url( finalUrl ).get();
	            	Request request = requestBuilder.build();
	            	// Synchronous execute on the worker thread, bound by the 30 s connect timeout
	            	// set above.
	            	Response response = client.newCall( request ).execute();
	            	
	            	if( response != null ) {
		            	int code = response.code();
		            	boolean successful = response.isSuccessful();
		            	
		            	Log.d( TAG, "@query - code : " + code );
		            	Log.d( TAG, "@query - successful? : " + successful );
		            	
		            	if( successful ) {
		            		// Only 2xx replies are parsed; other codes are logged and leave
		            		// mResponse unchanged.
		            		String responseBody = response.body().string();
		            		
		    				Log.d( TAG, "@onSuccess - queryAndSaveCertificates");
		    				
		    				Log.d( TAG, "@onSuccess - deserializing....");
		    				
		    				// Only fromJson is used here, so the serialization options (nulls,
		    				// pretty printing, no HTML escaping) have no effect on the parse.
		    				Gson gsonParser = new GsonBuilder().serializeNulls().setPrettyPrinting().disableHtmlEscaping().create();
		    				
		    				try{
		    					PinningResponseStructure pinningResponse = gsonParser.fromJson( responseBody, PinningResponseStructure.class);
		    					mResponse = pinningResponse;
		    				}catch(Throwable e) {
		    					Log.d( TAG, "@onSuccess, got exception during deserializing object");
		    					e.printStackTrace();
		    					mResponse = null;
		    				}
		    				
		    				Log.d( TAG, "@onSuccess - deserializing....done");					
		    			}else{
		    				Log.d( TAG, "@onFailure - queryAndSaveCertificates");
		    			}	
	            	} else {
	            		Log.d( TAG, "@query - Null Response !");
	            	}
            	}catch(Throwable e){
            		Log.d( TAG, "@query - got exception : " + e.getMessage());
            		// Any network or parsing exception clears the shared result so the caller sees
            		// null.
            		mResponse = null;
            		e.printStackTrace();
            	}
            	
            	// wake up the waiting caller
            	cv.open();
            }			
        });
        
        // Waits without a timeout; the worker's open call is the only thing that releases it.
        cv.block();
        // the reply is handled, so the thread's looper is done
        ht.quit();
        
		Log.d( TAG, "@query - done" );
		return mResponse;
	}
	
	/**
	 * Normalizes each entry's certificate strings and writes the whole response as Base64 JSON
	 * under TRUST_PREFERENCE/TRUST_PREFERENCE_KEY. An empty data list writes nothing and keeps the
	 * previous store.
	 */
	private boolean savePinnedCerts( PinningResponseStructure theData ) {
		Log.d( TAG, "@savePinnedCerts");
		
		Gson gsonParser = new GsonBuilder().serializeNulls().setPrettyPrinting().disableHtmlEscaping().create();
		List<ResponseData> dataList = theData.getData();		
		boolean saveResult;
		
		if( !dataList.isEmpty() ) {
			for( ResponseData each : dataList ) {
				ArrayList<String> cleanedCerts = new ArrayList<>();
				// Each PEM is trimmed and stripped of "\n" so that it becomes one line;
				// readPemBytes reads only the first line of a PEM string.
				for( String eachCert : each.CA ) {
					
					// remove line breaks from the PEM value, the X509 parsing fails on them later
					eachCert = eachCert.trim().replaceAll("\n", "");
					
					cleanedCerts.add( eachCert);
				}
				
				// The cleaned lists replace the originals in place, so the caller's response
				// object is modified too.
				each.CA = cleanedCerts;
			}
			
			String theDataInJsonString = gsonParser.toJson( theData );
			// NO_WRAP keeps the encoded value on one line; readPinnedCerts decodes with the same
			// flag.
			String encodedString = Base64.encodeToString( theDataInJsonString.getBytes(), Base64.NO_WRAP );
			
			SharedPreferences myPreference = appContext.getSharedPreferences( TRUST_PREFERENCE, Context.MODE_PRIVATE);
			SharedPreferences.Editor myEditor = myPreference.edit();
			myEditor.putString( TRUST_PREFERENCE_KEY, encodedString);
			// commit writes synchronously, so a following getTrustManagers call reads the new
			// data.
			myEditor.commit();
			saveResult = true;	
		} else {
			saveResult = false;
			Log.d( TAG, "@savePinnedCerts - not saving since data is empty");
		}		
		
		Log.d( TAG, "@savePinnedCerts - saveResult : " + saveResult);
		return saveResult;
	}

	/**
	 * Reverses savePinnedCerts: Base64-decodes the stored string and parses it back into a
	 * PinningResponseStructure. It returns null when nothing has been saved yet.
	 */
	private PinningResponseStructure readPinnedCerts() {
		Log.d( TAG, "@readPinnedCerts");
		
		SharedPreferences myPreference = appContext.getSharedPreferences( TRUST_PREFERENCE, Context.MODE_PRIVATE);
		
		// The empty-string default marks "never saved", which the following check maps to null.
		String encodedString = myPreference.getString( TRUST_PREFERENCE_KEY, "" );
		
		PinningResponseStructure structure;
		
		if( encodedString != null && !encodedString.equals("")) {
			String decodedString = new String( Base64.decode( encodedString, Base64.NO_WRAP ));
			Gson gsonParser = null;
						
			gsonParser = new GsonBuilder().serializeNulls().setPrettyPrinting().disableHtmlEscaping().create();
			structure = gsonParser.fromJson( decodedString, PinningResponseStructure.class);		
			Log.d( TAG, "@readPinnedCerts - done" );
		} else {
			Log.d( TAG, "@readPinnedCerts - done. Null." );
			structure = null;
		}		
		
		return structure;		
	}

	/**
	 * Parses a single-line PEM string into an X509Certificate. It returns null for null input, for
	 * a string with no lines, or when parsing throws; exceptions are logged, not rethrown.
	 */
	public static X509Certificate pemToX509( String pemCert ) {
		
		X509Certificate cert = null;
		
		if( pemCert == null ) {
			Log.e( TAG, "@pemToX509 - Cert String is Null!");
		} else {
			try 
			{		
				CertificateFactory cf = CertificateFactory.getInstance("X.509");
				
				byte[] byteArray = readPemBytes( pemCert );
				if(byteArray != null) {
					ByteArrayInputStream certStream = new ByteArrayInputStream(byteArray);
					cert = (X509Certificate) cf.generateCertificate(certStream);
				}
			}catch(Throwable e){
				Log.d( TAG, "@pemToX509 - Exception: " + e.getMessage());
				e.printStackTrace();
			}
		}
		
		return cert;
	}
	
	// convert a single-line PEM certificate to DER bytes for JAVA's certificate factory
	// 		- remove the begin/end tags
	private static byte[] readPemBytes( String pem ) throws IOException {
		// Reads only the first line of the PEM string, so it depends on the single-line form
		// produced in query and savePinnedCerts.
		StringReader certStrReader = new StringReader( pem );
		BufferedReader pemReader = new BufferedReader( certStrReader );		
		byte[] decoded = null;
		
		String line = pemReader.readLine();
		
		if( line != null ) {
			if (line.startsWith( BEGIN )){
				// Example: "-----BEGIN CERTIFICATE-----<base64>-----END CERTIFICATE-----" loses
				// its prefix here, is cut at END below, and leaves "<base64>" to decode into DER
				// bytes.
				line = line.substring(BEGIN.length());
			}
			if (line.endsWith(END) || line.contains(END)){
				// Everything from the first END marker on is dropped, including any trailing text.
				line = line.substring(0, line.indexOf(END));
			}
			decoded = Base64.decode(line.trim(), Base64.DEFAULT);
		}
		
		return decoded;		
	}
	

	// Checks that the server's leaf certificate for this endpoint url matches one of the pinned certificates
	class CustomTrustManager implements X509TrustManager {
		
		private String endpointUrl = null;
		private List<String> trustedCertificates = null;
				
		/**
		 * A null or empty list puts the manager in strict mode, where every server is rejected.
		 */
		public CustomTrustManager( String url, List<String> listOfTrustedCertificate ) {
			endpointUrl = url;
			trustedCertificates = listOfTrustedCertificate;
		}
		
		@Override
		public X509Certificate[] getAcceptedIssuers() {
			Log.d( TAG, "CustomTrustManager[endpointUrl:" + endpointUrl + "] --getAcceptedIssuers--");
			// An empty issuer list means no CA hints are offered to the peer.
			return new X509Certificate[0];
		}

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType)
				throws CertificateException {
			Log.d( TAG, "CustomTrustManager[endpointUrl:" + endpointUrl + "] --check CLIENT Trusted--");
		}

		
		/**
		 * Rejects unless all of these hold: pinned certificates exist, the chain is non-empty, the
		 * chain passes system validation for endpointUrl, and the validated leaf's public key
		 * equals the key of one pinned certificate. Errors carry the PINNING_EXCEPTION_STRING
		 * prefix.
		 */
		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType)
				throws CertificateException {
			
			// no pinned certificate for this endpoint
			if( trustedCertificates == null || trustedCertificates.isEmpty()) {
				Log.d( TAG, "CustomTrustManager[endpointUrl:" + endpointUrl + "] --check SERVER Trusted-- SERVER IS NOT TRUSTED. NO CERT FOR " + endpointUrl );
				throw new CertificateException(PINNING_EXCEPTION_STRING + "No trusted certificate for : " + endpointUrl);
			}
			
			// An empty chain is reported as IllegalArgumentException, not CertificateException.
			if (chain.length == 0) {
				Log.d( TAG, "CustomTrustManager[endpointUrl:" + endpointUrl + "] --check SERVER Trusted-- ...... SERVER DOES NOT PROVIDE A CERTIFICATE CHAIN!");
				throw new IllegalArgumentException( PINNING_EXCEPTION_STRING + "This server does not provide a certificate chain");
			}
			
			List<X509Certificate> cleanCerts = null;
			
			// customary SSL/TLS checks
			try {
	
				Log.d( TAG, "CustomTrustManager[endpointUrl:" + endpointUrl + "] --check SERVER Trusted-- ...... performing customary SSL/TLS checks...");
				TrustManagerFactory tmf = TrustManagerFactory.getInstance( "X509" );
				
				// A null keystore initializes the factory with the platform's default system trust
				// store.
				tmf.init(( KeyStore ) null );
				
				for( TrustManager trustManager : tmf.getTrustManagers())
				{
					// X509TrustManagerExtensions also returns the validated chain, which is what
					// supplies the leaf certificate used below.
					X509TrustManagerExtensions tme = new X509TrustManagerExtensions((X509TrustManager)trustManager );				
					// verify the entire cert chain against the system trust store
					cleanCerts = tme.checkServerTrusted(chain, authType, endpointUrl );
				}
			}catch( Exception e) {
				Log.d( TAG, "CustomTrustManager[endpointUrl:" + endpointUrl + "] --check SERVER Trusted-- exception when performing customary SSL/TLS check! : " + e.getMessage());
				Log.d( TAG, "CustomTrustManager[endpointUrl:" + endpointUrl + "] --check SERVER Trusted-- ...... SERVER IS NOT TRUSTED! failed customary SSL/TLS check!");
				throw new CertificateException(PINNING_EXCEPTION_STRING + "Server certificate does not pass SSL/TLS check");
			}
			
			// The validated chain is expected to be non-empty; an empty result is rejected with
			// the same message as a missing chain.
			if (cleanCerts == null || cleanCerts.size() == 0) {
				Log.d( TAG, "CustomTrustManager[endpointUrl:" + endpointUrl + "] --check SERVER Trusted-- ...... SERVER DOES NOT PROVIDE A CERTIFICATE CHAIN!");
				throw new IllegalArgumentException( PINNING_EXCEPTION_STRING + "This server does not provide a certificate chain");
			}
			
			// compare the leaf's public key with the pinned certificates
			
			boolean matchFound = false;
			
			// Index 0 of the validated chain is the server's leaf certificate.
			X509Certificate leafX509 = cleanCerts.get(0);
			PublicKey pubkeyOfLeaf = leafX509.getPublicKey();
			
			for( String each : trustedCertificates ) {
				
				// Only public keys are compared, so a re-issued leaf certificate that keeps the
				// same key still matches its pin.
				PublicKey tempTrustedPubKey = Pinning.pemToX509( each ).getPublicKey();
				if( pubkeyOfLeaf.equals( tempTrustedPubKey ) ) {
					matchFound = true;
					break;
				}
			}			
			
			// A chain that is system-valid but whose leaf key matches none of the pinned keys
			// fails here.
			if( !matchFound ) {
				Log.d( TAG, "CustomTrustManager[endpointUrl:" + endpointUrl + "] --check SERVER Trusted-- ...... SERVER IS NOT TRUSTED!");
				throw new CertificateException( PINNING_EXCEPTION_STRING + "This server does not have the correct certificate");
			}
		}		
	}	
}
