/*
 * Re-enrolls the device during migration as a chain of asynchronous steps. launchReenrollment runs
 * on a new background thread: it refreshes pinned certificates, then either looks up the "umc-cdn"
 * URL through GSLBManager or, if that URL is already stored, asks MigrationProxyManager for the
 * migration account. Results come back through the NetworkOperationObserver callbacks. A lookup
 * success reruns launchReenrollment, an account success downloads and installs the agent, and any
 * failure relaxes policy and clears MigrationEngine's in-progress flag. A local install-response
 * broadcast then activates the agent's admin and runs the EnrollmentCallback. Static helpers
 * persist the account JSON, rebuild enrollment data from it for the agent, and read device
 * identifiers.
 */
package com.sec.enterprise.knox.express.migration;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.samsung.android.knox.myknoxexpress.wrapperlibrary.SystemPropertiesWrapper;
import com.sec.enterprise.knox.cloudmdm.smdms.agent.AgentManager;
import com.sec.enterprise.knox.cloudmdm.smdms.agent.EnrollmentInfo;
import com.sec.enterprise.knox.cloudmdm.smdms.core.Profile;
import com.sec.enterprise.knox.cloudmdm.smdms.myknox.MyKnoxAgentInstaller;
import com.sec.enterprise.knox.cloudmdm.smdms.security.Pinning;
import com.sec.enterprise.knox.cloudmdm.smdms.server.GSLBManager;
import com.sec.enterprise.knox.cloudmdm.smdms.server.NetworkOperation;
import com.sec.enterprise.knox.cloudmdm.smdms.server.NetworkOperationObserver;
import com.sec.enterprise.knox.cloudmdm.smdms.server.ServerUtils;
import com.sec.enterprise.knox.cloudmdm.smdms.server.models.mdm.Device;
import com.sec.enterprise.knox.cloudmdm.smdms.server.models.mdm.DeviceInfo;
import com.sec.enterprise.knox.cloudmdm.smdms.utilities.Log;
import com.sec.enterprise.knox.cloudmdm.smdms.utilities.Utils;
import com.sec.enterprise.knox.express.ExpressApp;
import com.sec.enterprise.knox.express.MyKnoxExpressContentProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.List;

/**
 * Class to re-enroll the device account during migration
 *
 */
public class MigrationReenrollmentManager implements NetworkOperationObserver {

	private static final String TAG = "MyKNOX:MigrationReenrollmentManager";

	// Reference to the application context
	private Context appContext = null;
	/**
	 * Set by every constructor call to the newest manager. The runnable in launchReenrollment
	 * registers this object, not the enclosing one, as the network observer, so a manager built
	 * later takes over the callbacks.
	 */
	private static MigrationReenrollmentManager instance = null;

	private MigrationProxyManager mMigrationProxyManager = null;
	private MigrationAccountResponseObject mMigrationAccount = null;
	private String mUmcAgentPackageName = null;
	private String mMdmClientDownloadUrl = null;
	/**
	 * Created once in the constructor, registered just before the agent install starts, and
	 * unregistered by the first install response it receives.
	 */
	private BroadcastReceiver gLocalBroadcastReceiver = null;

	// query endpoint callback object
	private EnrollmentCallback enrollmentCallback = null;
	
	/**
	 * Only the application context is kept, so the passed context is not retained beyond this
	 * call.
	 */
	public MigrationReenrollmentManager(Context inCtx, EnrollmentCallback in_cb) {
		appContext = inCtx.getApplicationContext();
		
		this.mMigrationProxyManager = new MigrationProxyManager();		
		this.gLocalBroadcastReceiver = new MigrationManagerLocalReceiver();
		
		this.enrollmentCallback = in_cb;
		
		MigrationReenrollmentManager.instance = this;
	}
	
	public void launchReenrollment() {
		Log.d(TAG,"@launchReenrollment");
		Utils.logCurrentThreadInfo(TAG);		
		// Each call starts its own HandlerThread. Both the certificate query and the server
		// requests posted below run on it, off the caller's thread.
		HandlerThread ht = new HandlerThread("Migration Reenrollment Thread");
		ht.start();
		Handler handler = new Handler(ht.getLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "@launchReenrollment - inside run");
				// Certificates are queried and saved before any server request of this flow is
				// issued.
				Pinning pinning = Pinning.getInstance(ExpressApp.getInstance().getApplicationContext());
				pinning.queryAndSaveCertificates();
				String umcServiceURL = GSLBManager.getStoredUrl(appContext, "umc-cdn");
				// A null or empty stored URL starts a GSLB lookup. Its success arrives as
				// GSLB_UMC_LOOKUP, which calls launchReenrollment again; on that pass the URL is
				// stored and the else branch requests the account.
				if(null == umcServiceURL || umcServiceURL.isEmpty()){
					Log.d(TAG,"@launchReenrollment - GSLB LOOKUP FOR UMC SERVICE");
					GSLBManager gslbMger = GSLBManager.getInstance();
					gslbMger.addObserver(instance);
					gslbMger.GslbLookup(appContext, "umc-cdn");					
				} else {
					Log.d(TAG,"@launchReenrollment - UMC service url is ready~!");
					//Add observer and issue requestUserMigration
					mMigrationProxyManager.addObserver(instance);
					//send user details to Migration Service via server.
					Log.d(TAG,"@launchReenrollment - requestUserMigrationAccount!");
					// The reply arrives as GET_MIGRATION_ACCOUNT in onNetworkOperationSuccess or
					// onNetworkOperationFailure.
					mMigrationProxyManager.requestUserMigration(appContext);
				}

			}
		});
	}
	
	/**
	 * Runs from onNetworkOperationSuccess after the account reply. It takes the download URL from
	 * AgentManager but always uses the fixed global package name, whatever AgentManager returned.
	 * It needs the proxy manager's account to have non-null profile info, whose MDM URL is passed
	 * to the installer.
	 */
	private void processRequestUserMigrationResponse() {
		Log.d(TAG,"@processRequestUserMigrationResponse");
		Utils.logCurrentThreadInfo(TAG);
		//Install Agent with URL provided

		Log.d(TAG,"@processRequestUserMigrationResponse - now  installing the myknox js agent");

		mUmcAgentPackageName = AgentManager.getInstance(appContext).getMyKnoxAgentPackageName(); 
		Log.d(TAG, "@processRequestUserMigrationResponse - myknox js agent pack name is always the global  myknox pack name for migration case");
		mUmcAgentPackageName = "com.sec.enterprise.knox.cloudmdm.smdms.agent.global.myknox";

		mMdmClientDownloadUrl = AgentManager.getInstance(appContext).getMyKnoxAgentUrl();

		Log.d(TAG,"@processRequestUserMigrationResponse - umc agent pack name : "+ mUmcAgentPackageName);
		Log.d(TAG,"@processRequestUserMigrationResponse - download URL : "+ mMdmClientDownloadUrl);

		mMigrationAccount = this.mMigrationProxyManager.getMigrationAccountResponseObject();

		// Registration must come before the install starts, otherwise a fast install response
		// could be broadcast with no receiver listening.
		registerInstallReceiver();	//Register for Install response intent
		
		String outFileName = "jsagent.apk";
		MyKnoxAgentInstaller myKnoxAgentInstaller = new MyKnoxAgentInstaller(appContext, null);
		myKnoxAgentInstaller.startQuickStartAgentInstall(mMdmClientDownloadUrl, outFileName,mMigrationAccount.getProfInfo().getMdmUrl());
	}

	/***
	 * After agent installation, activate the admin in the installed agent package.
	 * @param installedAgentPackageName The pkg name of the MyKNOX agent that has been installed
	 */
	private void afterAgentInstallation(String installedAgentPackageName){
		// Called by the local receiver on a successful install. A null package name only skips
		// admin activation; the account check below still runs.
		Log.d(TAG,"@afterAgentInstallation - installed agent package name = "+ installedAgentPackageName);
		Utils.logCurrentThreadInfo(TAG);
		if (null != installedAgentPackageName){
			Log.d(TAG, "@afterAgentInstallation - now activating UMCJSAgent/MYKNOXMANAGER admin!");
			//activate the UMCJSAgent/MYKNOXMANAGER admin
			Utils.activateAdminInPackage(appContext,installedAgentPackageName);
		} 
		Log.d(TAG,"@afterAgentInstallation - no more license activation");
		// Re-reads the account from the proxy manager instead of relying on the field set in
		// processRequestUserMigrationResponse.
		mMigrationAccount = this.mMigrationProxyManager.getMigrationAccountResponseObject();
		// Missing profile info ends migration the same way the network failure paths do. Only a
		// present profile moves on to the callback.
		if((mMigrationAccount.getProfInfo()) == null)
		{
			Log.w(TAG,"@afterAgentInstallation: profile is null ");
			MigrationEngine.relaxPolicy();
			MigrationEngine.setInProgressFlag(false);
		} else {
			Log.d(TAG,"~~~~~~~~~~~~~ @afterAgentInstallation: DONE. Migration Reenrollment Done. ~~~~~~~~~~~~~");
			if(null != this.enrollmentCallback) {
				this.enrollmentCallback.afterEnrollment();
			}
			else {
				Log.d(TAG, "@afterAgentInstallation - enrollmentCallback is null. Will not go to next stage of migration.");
			}
		}
	}
	
	/**
	 * Static so it works without a manager instance, since it reads the account saved by
	 * saveMigrationAccountResponseObject. It needs that account to hold profile info with
	 * management data and a device with enrollment. The EnrollmentInfo is stored as Base64 JSON in
	 * the content provider under packageName, then the agent is told to enroll.
	 */
	public static void launchUmcAgent(Context ctx, String packageName) {
		Log.d(TAG, "@launchUmcAgent - " + packageName);
		
		ctx.getApplicationContext();
		
		// Nothing in this method sets these values, so EnrollmentInfo always receives -1 or null
		// for them.
		int klmStatus = -1;
		int elmStatus = -1;
		String userCreds = null;
		int proxyAdminUid = -1;
		ArrayList<String> permissions = null;
		
		// Get the migration account information
		MigrationAccountResponseObject migrationAccount = readMigrationAccountResponseObject(ExpressApp.getInstance().getApplicationContext());
		Log.d(TAG, "@launchUmcAgent - profile reconstruction");
		// Reconstruct the profile to use in the EnrollmentInfo
		Profile prof = new Profile(migrationAccount.getProfInfo(), 
				migrationAccount.getDevice().getEnrollment().getEmailAddress(), 
				migrationAccount.getDevice(),
				migrationAccount.getProfInfo().getProfileIcon(),
				packageName,
				"NotUsedByMyKNOX",
				packageName);
		Log.d(TAG, "@launchUmcAgent - profile reconstruction - done");
		// Extract the mdm server certificates
		String mdmCerts = null;
		// If either the certificate or its PEM is null, mdmCerts stays null and is passed on as
		// null.
		if( (null != migrationAccount.getProfInfo().getManagement().getCertificate()) &&
			(null != migrationAccount.getProfInfo().getManagement().getCertificate().getPem())) {
			mdmCerts = migrationAccount.getProfInfo().getManagement().getCertificate().getPem();
		}
		
		Device device = migrationAccount.getDevice();
		// The status is need to be set to enrolled
		device.setStatus("ENROLLED");
		
		// Fill out the EnrollmentInfo
		EnrollmentInfo info = null;
		// Any Throwable leaves info null. Gson then writes the text "null", which is still saved
		// below, but the broadcast is skipped.
		try {
			info= new EnrollmentInfo(prof, permissions, klmStatus, elmStatus, userCreds, ServerUtils.pojoToJson(device), 
					mdmCerts, device.getKeyPair(), proxyAdminUid);
		} catch( Throwable e) {
			Log.d(TAG, "@launchUmcAgent - exception caught in creating EnrollmentInfo");
			e.printStackTrace();
		}
		
		Log.d(TAG, "@launchUmcAgent - saving info for content provider...");
		Gson gsonParser = new GsonBuilder().serializeNulls().setPrettyPrinting().disableHtmlEscaping().create();
		String json = gsonParser.toJson(info);
		
		byte[] bytes = json.getBytes();
		// NO_WRAP yields a single-line string with no embedded line breaks.
		String encodedBytes = Base64.encodeToString(bytes, Base64.NO_WRAP);
		
		// Save the encoded json string for later query
		MyKnoxExpressContentProvider.saveUmcAgentEnrollInfo(ExpressApp.getInstance().getApplicationContext(), packageName, encodedBytes);
		
		if (info != null) {
			Log.d(TAG, "@launchUmcAgent - sending intent.........");
			Log.s(TAG, info.toString());
			// Send intent
			Intent intent = new Intent("com.sec.enterprise.knox.cloudmdm.smdms.agent.ENROLLMENT_INTENT");
			// The explicit package means only the agent gets the broadcast.
			// FLAG_INCLUDE_STOPPED_PACKAGES lets it reach an app that was just installed and never
			// started.
			intent.setPackage(packageName);
			intent.putExtra("migration_flag", true);
			intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
			ExpressApp.getInstance().sendBroadcast(intent);
			Log.d(TAG, "@launchUmcAgent - enrollment intent sent !");
		}
		
		Log.d(TAG, "@launchUmcAgent - DONE!");
	}
	
	@Override
	public void onNetworkOperationSuccess(NetworkOperation operation) {
		Log.d(TAG, "onNetworkOperationSuccess: " + operation);

		// Each case removes this observer from its source before acting, so a later notification
		// from the same source does not reach this handler again.
		switch (operation) {

		case GET_MIGRATION_ACCOUNT:
			Log.d(TAG, "onNetworkOperationSuccess, case GET_MIGRATION_ACCOUNT :");
			this.mMigrationProxyManager.removeObserver(this);
			processRequestUserMigrationResponse();
			break;
		case GSLB_UMC_LOOKUP:
			Log.d(TAG, "onNetworkOperationSuccess, case GSLB_UMC_LOOKUP :");
			GSLBManager.getInstance().removeObserver(this);
			String umcServiceUrl = GSLBManager.getStoredUrl(appContext, "umc-cdn");
			Log.d(TAG, "onNetworkOperationSuccess, case GSLB_UMC_LOOKUP : result : "+umcServiceUrl);
			Log.d(TAG, "onNetworkOperationSuccess, case GSLB_UMC_LOOKUP : go back to launchReenrollment()");
			// Reruns the whole posted task on a new thread, including the certificate query, now
			// with the stored URL.
			launchReenrollment();
			break;
		default:
			Log.d(TAG, "case default : not supported operation!");
			break;
		}

	}

	@Override
	public void onNetworkOperationFailure(NetworkOperation operation,
			NetworkOperation.ReturnCode result, int returnCode) {
		Log.d(TAG,"onNetworkOperationFailure: "+operation);
		Log.d(TAG,"onNetworkOperationFailure - result: "+result);
		Log.d(TAG,"onNetworkOperationFailure - returnCode: "+returnCode);

		// Both handled failures end migration the same way: MigrationEngine relaxes policy and
		// clears its in-progress flag, then the observer is removed.
		switch (operation) {
		case GET_MIGRATION_ACCOUNT:
			Log.d(TAG, "onNetworkOperationFailure, case GET_MIGRATION_ACCOUNT :");
			MigrationEngine.relaxPolicy();
			MigrationEngine.setInProgressFlag(false);
			this.mMigrationProxyManager.removeObserver(this);
			break;
		case GSLB_UMC_LOOKUP:
			Log.d(TAG, "onNetworkOperationFailure, case GSLB_UMC_LOOKUP :");
			MigrationEngine.relaxPolicy();
			MigrationEngine.setInProgressFlag(false);
			GSLBManager.getInstance().removeObserver(this);
			break;
		default:
			Log.d(TAG, "case default : not supported operation!");
			break;
		}
	}

	@Override
	public Enum<?> onPropertyChange(Enum<?> property) {
		Log.d(TAG,"onPropertyChange");
		// No property is handled, so every change yields null.
		return null;
	}

	/**
	 * Writes the raw account JSON under the same file and key that
	 * readMigrationAccountResponseObject reads.
	 */
	public static void saveMigrationAccountResponseObject(Context ctx, String response){
		Log.d(TAG,"@saveMigrationAccountResponseObject");
		// Commit writes synchronously so a later read sees the value.
		SharedPreferences sp = ctx.getApplicationContext().getSharedPreferences("Migration_SP", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("accountInformation", response);
		editor.commit();
		Log.d(TAG,"@saveMigrationAccountResponseObject - DONE!");
	}

	public static MigrationAccountResponseObject readMigrationAccountResponseObject(Context ctx){
		Log.d(TAG,"@readMigrationAccountResponseObject");
		SharedPreferences sp = ctx.getApplicationContext().getSharedPreferences("Migration_SP", Context.MODE_PRIVATE);
		String respString = sp.getString("accountInformation", null);
		// The nullSafe adapter maps a JSON null key pair to null and otherwise decodes it from one
		// Base64 string. When nothing is saved, respString is null and fromJson returns null.
		Gson gsonParser = new GsonBuilder().serializeNulls().setPrettyPrinting().disableHtmlEscaping()
				.registerTypeAdapter(KeyPair.class, new KeyPairAdapter().nullSafe()).create();
		MigrationAccountResponseObject res  = gsonParser.fromJson(respString, MigrationAccountResponseObject.class);
		Log.d(TAG,"@readMigrationAccountResponseObject - DONE!");
		return res;
	}

	/**
	 * Keeps the device's key pair in the saved account, in its serial form (as EnrollmentInfo
	 * parcels it) coded in Base64.
	 */
	static class KeyPairAdapter extends TypeAdapter<KeyPair> {
		/**
		 * The key pair goes through Java serialization into a byte array.
		 */
		@Override
		public void write(JsonWriter out, KeyPair keyPair) throws IOException {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ObjectOutputStream oos = new ObjectOutputStream(bytes)) {
				oos.writeObject(keyPair);
			}
			// The try-with-resources block has already closed the stream here, so all buffered
			// object data is in the array before it is encoded.
			out.value(Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP));
		}

		@Override
		public KeyPair read(JsonReader in) throws IOException {
			// Expects the exact Base64 string that write produced; NO_WRAP matches the flag used
			// when encoding.
			byte[] bytes = Base64.decode(in.nextString(), Base64.NO_WRAP);
			try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
				return (KeyPair) ois.readObject();
			} catch (ClassNotFoundException e) {
				// Wrapping keeps within the IOException that TypeAdapter.read declares.
				throw new IOException(e);
			}
		}
	}

	/**
	 * Registers the local receiver for the install response intent
	 */
	private void registerInstallReceiver(){
		// The action must equal the one checked in onReceive. Only in-process local broadcasts
		// reach this receiver.
		IntentFilter localReceiverIntent = new IntentFilter();
		localReceiverIntent.addAction("com.sec.enterprise.knox.cloudmdm.smdms.INSTALL_APP_RESPONSE");

		LocalBroadcastManager.getInstance(appContext).registerReceiver(gLocalBroadcastReceiver,
				localReceiverIntent);
	}
	private void unregisterInstallReceiver(){LocalBroadcastManager.getInstance(appContext).unregisterReceiver(gLocalBroadcastReceiver);
		}

	/**
	 * A {@link BroadcastReceiver} that handles the install response of the agent installation.
	 */
	public class MigrationManagerLocalReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null) {
				Log.d(TAG,"@MigrationManagerLocalReceiver - intent is null!");
			} else {
				Log.d(TAG,"@MigrationManagerLocalReceiver: " + intent.toString());
				Log.d(TAG, "@MigrationManagerLocalReceiver intent : " + intent.getAction());
				Utils.logCurrentThreadInfo(TAG);

				if ("com.sec.enterprise.knox.cloudmdm.smdms.INSTALL_APP_RESPONSE".equals(intent.getAction())) {
					// Unregistered on the first matching response, so each registration handles
					// one install result.
					unregisterInstallReceiver();
					// A missing status extra defaults to 0 and counts as success. For example, an
					// intent with status 2 takes the abort path, while one without the extra calls
					// afterAgentInstallation.
					int installStatus = intent.getIntExtra("status", 0);
					if (installStatus != 0) {
						Log.d(TAG,"@MigrationManagerLocalReceiver - installation error! - aborting migration");
						// The MigrationEngine calls run on a new thread rather than inside
						// onReceive.
						new Thread("Install Receiver - relax policy thread") {

							@Override
							public void run() {
								MigrationEngine.relaxPolicy();
								MigrationEngine.setInProgressFlag(false);
							}
						}.start();

					} else {
						Log.d(TAG, "@MigrationManagerLocalReceiver - installation is successful !");
						String packageName = intent.getStringExtra("packageName");
						Log.d(TAG,"@MigrationManagerLocalReceiver - packageName = " + packageName);
						afterAgentInstallation(packageName);
					}

				} 
				else {
					Log.d(TAG, "@MigrationManagerLocalReceiver - stray intent!");
				}
			}

		}
	}
	
	/**
	 * Reads slots 0 and 1, hashed through DeviceInfo.getHash when getHash is true. If either read
	 * throws, imei1 is replaced by the default DeviceInfo MEID, unhashed. imei2 stays null in that
	 * case, because a throw at slot 1 leaves it unassigned. A single-SIM device with a null slot-1
	 * value gets a one-item list. An empty result is returned as null, not as an empty list.
	 */
	public static List<String> getIMEIList(Context context, boolean getHash){
		List<String> imeilist = new ArrayList<String>();
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// get the IMEIs, hashed if requested
		String imei1 = null;
		String imei2 = null;
		try {
			imei1 = getHash ? DeviceInfo.getHash(context, tm.getDeviceId(0)) : tm.getDeviceId(0);
			imei2 = getHash ? DeviceInfo.getHash(context, tm.getDeviceId(1)) : tm.getDeviceId(1);
		} catch (Throwable t) {
			imei1 = DeviceInfo.getDefaultDeviceInfo(context).getMeidNumber();
			Log.e(TAG, "failed to call  getImei(SIMSLOT)");
		}
		if (imei1 != null)
			imeilist.add(imei1);
		if (imei2 != null)
			imeilist.add(imei2);
		
		if (imeilist.size() == 0) {
			Log.d(TAG, "IMEI list is null");
			imeilist = null;
		}
		return imeilist;
	}
	
	/**
	 * Only CDMA phones are read; any other phone type returns null. A throw keeps whatever was
	 * read before it: if slot 1 fails, meid1 stays and no fallback is used. As with IMEIs, an
	 * empty list becomes null.
	 */
	public static List<String> getMEIDList(Context context, boolean getHash){
		List<String> meilist = new ArrayList<String>();
		boolean isCdma = false;
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// MEIDs are only collected on CDMA phones
		if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
			isCdma = true;
			Log.d(TAG, "CDMA phone");
		}
		if (isCdma ) {
			String meid1 = null;
			String meid2 = null;
			try {
				meid1 = getHash ? DeviceInfo.getHash(context, tm.getDeviceId(0)) : tm.getDeviceId(0);
				meid2 = getHash ? DeviceInfo.getHash(context, tm.getDeviceId(1)) : tm.getDeviceId(1);
			} catch (Throwable t) {
				Log.e(TAG, "method not found");
			} 
			if (meid1 != null)
				meilist.add(meid1);
			if (meid2 != null)
				meilist.add(meid2);
			
		}
		if (meilist.size() == 0) {
			Log.d(TAG, "MEID list is null");
			meilist = null;
		}
		return meilist;
	}
	
	/**
	 * Prefers the serial from SystemPropertiesWrapper. A null value, or one equal to the fixed
	 * string checked below, falls back to Build.SERIAL.
	 */
	public static String getSerialNumber(Context context){

		String rilSerial = SystemPropertiesWrapper.getDeviceSerialNumber();
		
		if(rilSerial == null || rilSerial.equals("00000000000"))
		{
			rilSerial = Build.SERIAL;
		}

		return rilSerial;
	}
	
	/**
	 * Invoked by afterAgentInstallation only when the account's profile info is present and a
	 * callback was given to the constructor.
	 */
	interface EnrollmentCallback {
		public void afterEnrollment();
	}
}
