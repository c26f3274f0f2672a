/*
 * Gets a migration account from a proxy server. requestUserMigration takes the proxy URL from the
 * constructor or a stored GSLB URL. If neither exists, it registers as a GSLB observer, starts a
 * lookup and returns, and onNetworkOperationSuccess re-enters it once the lookup finishes. With a
 * URL, it posts the serial number and IMEI/MEID list as JSON to /users/migration. A 2xx reply is
 * parsed, its device rewritten with local profile data, a CSR and the enrollment href, then saved
 * through MigrationReenrollmentManager and cached for getMigrationAccountResponseObject. Results
 * reach observers through the AsyncResponseCallback super methods, and a failed lookup is
 * forwarded as a GET_MIGRATION_ACCOUNT failure.
 */
package com.sec.enterprise.knox.express.migration;

import android.content.Context;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sec.enterprise.knox.cloudmdm.smdms.security.CloudMDMSecurity;
import com.sec.enterprise.knox.cloudmdm.smdms.security.SecurityUtils;
import com.sec.enterprise.knox.cloudmdm.smdms.server.AbstractManager;
import com.sec.enterprise.knox.cloudmdm.smdms.server.AsyncNetworkClient;
import com.sec.enterprise.knox.cloudmdm.smdms.server.AsyncResponseCallback;
import com.sec.enterprise.knox.cloudmdm.smdms.server.GSLBManager;
import com.sec.enterprise.knox.cloudmdm.smdms.server.NetworkOperation;
import com.sec.enterprise.knox.cloudmdm.smdms.server.NetworkOperationObserver;
import com.sec.enterprise.knox.cloudmdm.smdms.server.models.gateway.ProfileInfo;
import com.sec.enterprise.knox.cloudmdm.smdms.server.models.mdm.Device;
import com.sec.enterprise.knox.cloudmdm.smdms.server.models.mdm.DeviceInfo;
import com.sec.enterprise.knox.cloudmdm.smdms.utilities.Log;
import com.sec.enterprise.knox.express.ExpressApp;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MigrationProxyManager extends AbstractManager implements NetworkOperationObserver{
	
	private static final String TAG = "MyKNOX:MigrationProxyManager";
	/**
	 * Base URL for the POST; null means it is resolved from GSLB on the next request, and once
	 * resolved it is kept so later calls skip that step.
	 */
	private String mProxyUrl=null;
	/**
	 * Overwritten on every 2xx reply, becoming null when that reply can't be processed; non-2xx
	 * replies and transport failures leave it unchanged.
	 */
	private MigrationAccountResponseObject migrationAccountResponse= null;
	
	/**
	 * Constructor.
	 */
	public MigrationProxyManager() {
		mProxyUrl=null;			
	}
	
	/**
	 * With a non-null URL, requestUserMigration posts at once without any GSLB step.
	 */
	public MigrationProxyManager(String inURL) {
		mProxyUrl=inURL;			
	}
	public MigrationAccountResponseObject getMigrationAccountResponseObject()
	{
		// Null until a 2xx reply has been processed, so read it after the GET_MIGRATION_ACCOUNT
		// success notification.
		return migrationAccountResponse;
	}
	
	public void requestUserMigration(final Context ctx) {
		Log.d(TAG, "@requestUserMigration");
		Log.d(TAG, "@requestUserMigration - proxyUrl : " + mProxyUrl);
		
		//this context will be used by other asynchronous callback, to avoid unexpected subtle bug.
		final Context context= ctx.getApplicationContext();
		
		// An empty program name or MY_KNOX selects myknoxapi, and any other program selects
		// segp-api; for example program "" gives myknoxapi.
		if(mProxyUrl==null)
		{
			String serviceString = null;
			
			if(ExpressApp.getInstance().getCurrentProgram()!=null && ExpressApp.getInstance().getCurrentProgram().equals(""))
			{
				Log.d(TAG, "@requestUserMigration - gslb lookup service is forced to my_knox_service");
				serviceString="myknoxapi";
			}
			else if(ExpressApp.getInstance().getCurrentProgram().equals("MY_KNOX"))
				serviceString="myknoxapi";
			else 
				serviceString="segp-api";				

			Log.d(TAG, "@requestUserMigration - service string = " + serviceString);
			// A URL stored by an earlier lookup is reused; only when none is stored does a lookup
			// start.
			mProxyUrl = GSLBManager.getStoredUrl(context, serviceString);
			Log.d(TAG, "proxyUrl:" + mProxyUrl);
			
			if(mProxyUrl == null)
			{
				Log.d(TAG, "@requestUserMigration - proxyUrl is null, do GSLB lookup");
				Log.d(TAG, "Need to do GSLB lookup again!");
		        // The observer is added before the lookup starts so its completion reaches
		        // onNetworkOperationSuccess, which re-enters this method; nothing is posted on
		        // this pass.
		        GSLBManager.getInstance().addObserver(this);
				GSLBManager.getInstance().GslbLookup(context, serviceString);		
				return;
			}
		}
		else
			Log.d(TAG, "@requestUserMigration - proxy url is not null! proceed as usual");
		
		//create handler				
		AsyncResponseCallback asyncCallback = new AsyncResponseCallback(NetworkOperation.GET_MIGRATION_ACCOUNT, this, Looper.myLooper()){
			
			// A message starting with [pinning] is reported as PINNING_ERROR_CODE; every other
			// transport failure, including one with a null message, as CONNECTION_TIMEOUT.
			@Override
			public void onFailure(Request request, IOException exception) {
				if (exception.getMessage() != null && exception.getMessage().startsWith("[pinning]")) {
					super.onFailure(AsyncNetworkClient.PINNING_ERROR_CODE, "");
				} else {
					super.onFailure(NetworkOperation.CONNECTION_TIMEOUT, null);
				}
			}
			@Override
			public void onResponse(Response response)
			{
				int statusCode = response.code();
				ResponseBody body = response.body();
				// When the body is null, neither onSuccess nor onFailure is called.
				if(body != null)
				{
					try {
					String message = body.string();
					if (response.isSuccessful() ) {
						Log.d(TAG, "@requestUserMigration - AsyncResponseHandler - onSuccess");
						Log.d(TAG, "@requestUserMigration - AsyncResponseHandler - onSuccess - statusCode : " + statusCode);						
						// A 2xx reply counts as success only if it parses and polishes; otherwise
						// it is reported as a failure with the same status code.
						migrationAccountResponse=processMigrationAccResponse(context, message);
						if(migrationAccountResponse==null)
							super.onFailure(statusCode, "Fail to get migration account");
						else
							super.onSuccess(statusCode,message);
					} else {
						Log.d(TAG, "@requestUserMigration - AsyncResponseHandler - onFailure");
						Log.d(TAG, "@requestUserMigration - AsyncResponseHandler - onFailure - message : " + message);
						super.onFailure(statusCode, message);
					}
					} catch (IOException e1) {
						Log.d(TAG, "IOException caught");
						// Reading the body failed, so the failure carries status -1.
						super.onFailure(-1, null);
					}
				}
			}
		};
		
				
		//construct the request body and path ===========================================================
		try {
			// IMEIs are added first, then MEIDs, each in returned order; a null or empty list is
			// skipped. For example IMEIs [a,b] and MEID [c] give [a,b,c].
			ArrayList<String> imeiList = new ArrayList<String>();
			String serNum = MigrationReenrollmentManager.getSerialNumber(ctx);
        	List<String> imeiFromAPI = MigrationReenrollmentManager.getIMEIList(ctx, false);
        	if(imeiFromAPI!=null && imeiFromAPI.size()>0)
        	{
        		for (String imei : imeiFromAPI){
        			imeiList.add(imei);
        		}
        	}
        	
        	List<String> meidFromAPI = MigrationReenrollmentManager.getMEIDList(ctx, false);
        	if(meidFromAPI!=null && meidFromAPI.size()>0)
        	{
        		for (String meid : meidFromAPI){
        			imeiList.add(meid);
        		}
        	}	
            			
			// The program sent is always MY_KNOX, whichever service string was chosen above.
			MigrationAccountRequestObject request = new MigrationAccountRequestObject(imeiList,serNum, "MY_KNOX", "");
			// serializeNulls writes null fields as explicit JSON nulls in the body.
			Gson gsonPucMessage=new GsonBuilder()
			.serializeNulls()
			.setPrettyPrinting()
			.disableHtmlEscaping()
			.create();
			String requestBodyString=gsonPucMessage.toJson(request);
			Log.d(TAG, "@requestUserMigration - request body: ");				
			
			//create client and perform post
			AsyncNetworkClient client = new AsyncNetworkClient(mProxyUrl, context, true);
			client.post("/users/migration", requestBodyString, asyncCallback);
													
			Log.d(TAG, "@requestUserMigration - POSTED TO SERVER! ");			
		}
		catch (Exception e) {
			// Any exception while building or posting is only logged, and no observer is notified.
			Log.d(TAG, "@requestUserMigration - caught exception !, short message : " + e.getMessage());
			e.printStackTrace();
		}
	}
	
	@Override
	public void onNetworkOperationSuccess(NetworkOperation operation) {

		Log.d(TAG, "@onNetworkOperationSuccess - operation : " + operation);
		
		switch (operation) {
		
			case GSLB_PROXY_LOOKUP:
				Log.d(TAG, "@onNetworkOperationSuccess - CASE GSLB_PROXY_LOOKUP");
				// The observer is removed before re-entering because requestUserMigration adds it
				// again and repeats the lookup if still no URL is stored.
				GSLBManager.getInstance().removeObserver(this);
				requestUserMigration(ExpressApp.getInstance().getApplicationContext());					
				break;
			default:
				Log.d(TAG, "@onNetworkOperationSuccess - unsupported operation");
				break;
		}
	}

	@Override
	public void onNetworkOperationFailure(NetworkOperation operation, NetworkOperation.ReturnCode result, int returnCode) {
		Log.d(TAG, "@onNetworkOperationFailure - operation : " + operation);
		Log.d(TAG, "@onNetworkOperationFailure - result : " + result);
		Log.d(TAG, "@onNetworkOperationFailure - return code : " + returnCode);
		
		switch (operation) {
		
			// A failed lookup fails the migration request; it is not retried from here.
			case GSLB_PROXY_LOOKUP:
				Log.d(TAG, "@onNetworkOperationFailure - CASE GSLB_PROXY_LOOKUP");
				GSLBManager.getInstance().removeObserver(this);
				// The lookup's result and code are forwarded unchanged under
				// GET_MIGRATION_ACCOUNT, so observers see a single operation.
				notifyObservers(NetworkOperation.GET_MIGRATION_ACCOUNT, result, returnCode);
				break;
			default:
				Log.d(TAG, "@onNetworkOperationFailure - unsupported operation");
				break;
		}
		
	}

	@Override
	public Enum<?> onPropertyChange(Enum<?> property) {
		Log.d(TAG, "@onPropertyChange");
		return null;
	}

	/**
	 * Returns the parsed and polished object, or null for a null or empty string or any Throwable
	 * from parsing, polishing or saving. The KeyPair adapter lets KeyPair fields be read and
	 * written.
	 */
	private MigrationAccountResponseObject processMigrationAccResponse(Context ctx, String response) {
		Log.d(TAG, "@processMigrationAccResponse");
		Log.d(TAG, "@processMigrationAccResponse - response : ");
		
		try
		{
			if(response!=null && response.length()!=0 )
			{
		        Gson gsonPucMessage=new GsonBuilder()
		        .serializeNulls()
		        .setPrettyPrinting()
		        .disableHtmlEscaping()
		        .registerTypeAdapter(KeyPair.class, new MigrationReenrollmentManager.KeyPairAdapter().nullSafe())
		        .create();

		        MigrationAccountResponseObject accResponse = gsonPucMessage.fromJson(response, MigrationAccountResponseObject.class);
		        
		        Log.d(TAG, "@processMigrationAccResponse - before polish");
		        polishTheDevice(ctx.getApplicationContext(), accResponse);
		        Log.d(TAG, "@processMigrationAccResponse - after polish");
				
		        // Saved after polishing, so the stored JSON holds the local profile, CSR and key
		        // pair instead of the raw reply.
		        MigrationReenrollmentManager.saveMigrationAccountResponseObject(ctx.getApplicationContext(), gsonPucMessage.toJson(accResponse));
		        return accResponse;
			}
			else
				Log.d(TAG, "@processMigrationAccResponse - accResponse null or empty");
		}
		catch (Throwable e)
		{
			Log.d(TAG, "@processMigrationAccResponse: " + e.getMessage());
		}
		
		Log.d(TAG, "@processMigrationAccResponse - done");
		return null;
	}
	
	/**
	 * Changes the device in place: the local default profile keeps only the server's MEID and
	 * device user id, and the certificate and enrollment profile are replaced. A missing device,
	 * profile, profInfo or enrollment throws, which the caller turns into null.
	 */
	private void polishTheDevice(Context ctx, MigrationAccountResponseObject accountResponse)
	{
		Log.d(TAG, "@polishTheDevice");
		Device targetDevice= accountResponse.getDevice();
		DeviceInfo prof = DeviceInfo.getDefaultDeviceInfo(ctx);
								
		String meidNumber = targetDevice.getProfile().getMeidNumber();
		String deviceUserId = targetDevice.getProfile().getDeviceUserId();
		
		//update the profile
		prof.setMeidNumber(meidNumber);
		prof.setDeviceUserId(deviceUserId);
		targetDevice.setProfile(prof);
		Log.d(TAG, "@polishTheDevice - handling deviceInfo done");
		
		//handle the certificate
		Device.Certificate cert = new Device.Certificate();
		ProfileInfo profInfo = accountResponse.getProfInfo();
		// A CSR is made when the enrollment option is CSR or TIMA is unavailable; otherwise, or if
		// createCSR returns null, the certificate carries no CSR.
		if((profInfo.getEnrollment() != null && profInfo.getEnrollment().getOption() != null && 
				profInfo.getEnrollment().getOption().equals("CSR")) || !SecurityUtils.isTIMAAvailable()){			
			String csr = createCSR(ctx, targetDevice.getEnrollment().getEmailAddress(), targetDevice);
			if (csr != null) {
				cert.setCsr(csr);
			}		
		}
		targetDevice.setCertificate(cert);
		Log.d(TAG, "@polishTheDevice - handling certificate done");
		
		//handle the enrollment profile
		Device.Enrollment.Profile dProfile = new Device.Enrollment.Profile();
		dProfile.setHref(profInfo.getHref());
		targetDevice.getEnrollment().setProfile(dProfile);
		Log.d(TAG, "@polishTheDevice - handling enrollment.profile done");		
		
		Log.d(TAG, "@polishTheDevice - done");		
		
		
	}
	
	/**
	 * The email is used for three of the subject values, and the country comes from the default
	 * locale. The key pair is kept on the device. Returns null when no key pair is produced or any
	 * exception occurs.
	 */
	private String createCSR(Context context, String email, Device device) {

		String csr = null;
		
		try {
			CloudMDMSecurity cms = CloudMDMSecurity.getInstance(context);
			KeyPair keypair = cms.generateKeyPair();
			if (keypair != null) {
				// The key pair is stored on the device before the CSR is made, so it stays set
				// even if generateCSR throws.
				device.setKeyPair(keypair);
				csr = cms.generateCSR(keypair, email,
						Locale.getDefault().getCountry(), email, email);				
			}
		}
		catch(Exception ie) {
			ie.printStackTrace();
		}
		return csr;
	}

}
