/*
 * Keeps a queue of network operations such as device updates and deletes that could not be sent,
 * persists it as JSON in the app's files directory, and replays it one entry at a time when
 * connectivity returns. Callers add entries through the singleton, which loads the file lazily,
 * rewrites it after each change and enables NetworkEventReceiver while entries remain.
 * processPendingNetworkOperation starts only the head entry; its observer removes the entry on
 * success and at once starts the next, so the queue drains in order, while a failure leaves the
 * head in place until the next call. The list, instance and context are static and shared by all
 * callers.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.core;

import android.content.Context;
import android.os.UserHandle;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.type.TypeReference;
import com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.Utils;
import com.sec.enterprise.knox.cloudmdm.smdms.security.CloudMDMSecurity;
import com.sec.enterprise.knox.cloudmdm.smdms.server.MDMManager;
import com.sec.enterprise.knox.cloudmdm.smdms.server.NetworkOperation;
import com.sec.enterprise.knox.cloudmdm.smdms.server.NetworkOperationObserver;
import com.sec.enterprise.knox.cloudmdm.smdms.server.ServerUtils;
import com.sec.enterprise.knox.cloudmdm.smdms.server.models.mdm.Device;
import com.sec.enterprise.knox.cloudmdm.smdms.utilities.Log;

import java.io.IOException;
import java.util.ArrayList;

public class PendingNetworkOperationProcessor {
	private static final String	TAG 					= "[" + UserHandle.myUserId() +"]" + "MyKNOX:PendingNetworkOperationProcessor";
	private static final String PENDING_NETWORK_OPS_FILENAME = "PendingNetworkOperations.dat";

	/**
	 * Static so it outlives the instance; loadPendingNetworkOperations treats an empty list as not
	 * yet loaded.
	 */
	private static ArrayList<PendingNetworkOperation> mPendingNetworkOperations	= new ArrayList<PendingNetworkOperation>();
	
	static PendingNetworkOperationProcessor gInstance	= null;
	/**
	 * Context from the first getInstance caller; contexts passed on later calls are ignored, and
	 * every file path and receiver toggle uses this one.
	 */
	static Context							gContext	= null;
	
	public static synchronized PendingNetworkOperationProcessor getInstance(Context context) {
		if (gInstance == null) {
			gContext = context;

			gInstance = new PendingNetworkOperationProcessor();
		}
		return gInstance;
	}
		
	private PendingNetworkOperationProcessor(){
	
	}
	
    private final synchronized void loadPendingNetworkOperations(){
    	// An empty list is read as unloaded, so after the queue drains each call rereads the file;
    	// when the file yields null or an empty string the list stays as it is.
    	if(mPendingNetworkOperations.size() != 0){
    		Log.v(TAG,"loadPendingNetworkOperations : Already Loaded");
    	}
    	else{
	    	String targetFileName = gContext.getFilesDir().getAbsolutePath() + "/" + PENDING_NETWORK_OPS_FILENAME;
	    	String pendingNetworkOperationSerialized = Utils.readFile(targetFileName);
	    	if(pendingNetworkOperationSerialized!=null && !pendingNetworkOperationSerialized.isEmpty()){
				try {
					// If parsing throws, the assignment is skipped and the existing empty list is
					// kept.
					mPendingNetworkOperations = ServerUtils.jsonToPojo(pendingNetworkOperationSerialized, new TypeReference<ArrayList<PendingNetworkOperation>>() {});
				} catch (IOException e) {
					e.printStackTrace();
				}
				if(mPendingNetworkOperations == null){
					mPendingNetworkOperations = new ArrayList<PendingNetworkOperation>();
				}
	    	}
    	}
    }

	private final synchronized void removePendingNetworkOperation(NetworkOperation operation, String deviceSerialized, String url, String profileName) {
    	loadPendingNetworkOperations();
		
		// Equality uses only type and data, so url and profileName do not affect which entry is
		// matched; List.remove drops just the first match, leaving any duplicate queued.
		mPendingNetworkOperations.remove(new PendingNetworkOperation(operation.name(), deviceSerialized, url, profileName));
		
    	storePendingNetworkOperation();
		
		if(mPendingNetworkOperations.isEmpty()){
			NetworkEventReceiver.setDefaultState(gContext);
		}
    }

	final synchronized void storePendingNetworkOperation(){
		// An empty queue is still serialized and written, so the file no longer holds removed
		// entries.
		if(mPendingNetworkOperations.isEmpty()){
			Log.v(TAG,"storePendingNetworkOperation : Empty");
		}
		String targetFileName = gContext.getFilesDir().getAbsolutePath() + "/" + PENDING_NETWORK_OPS_FILENAME;
		String pendingNetworkOperationSerialized = null;
		try {
			pendingNetworkOperationSerialized = ServerUtils.pojoToJson(mPendingNetworkOperations);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if(pendingNetworkOperationSerialized != null){
			Utils.writeFile(targetFileName, pendingNetworkOperationSerialized);
		}
	}
	
	public final synchronized void addPendingNetworkOperation(NetworkOperation operation, Device device, String url, String profileName) {
    	loadPendingNetworkOperations();
		
		try {
			// The device is stored in its JSON form; if serializing throws, nothing is added but
			// the file is still rewritten.
			mPendingNetworkOperations.add(new PendingNetworkOperation(operation.name(), ServerUtils.pojoToJson(device), url, profileName));
		} catch (IOException e) {
			e.printStackTrace();
		}
		
    	storePendingNetworkOperation();
		
		if(!mPendingNetworkOperations.isEmpty()){
			NetworkEventReceiver.enable(gContext);
		}
	}

	public final synchronized void addPendingNetworkOperation(NetworkOperation operation, String externalDeviceIdentifier, String url, String profileName) {
		loadPendingNetworkOperations();
		
		try {
			// The identifier string becomes the entry's data as given, with no serialization.
			mPendingNetworkOperations.add(new PendingNetworkOperation(operation.name(), externalDeviceIdentifier, url, profileName));
		} catch (Exception e) {
			e.printStackTrace();
		}
		storePendingNetworkOperation();
		
		if(!mPendingNetworkOperations.isEmpty()){
			NetworkEventReceiver.enable(gContext);
		}
	}


	public final synchronized boolean isPendingNetworkOperationEmpty(){
    	loadPendingNetworkOperations();
		return mPendingNetworkOperations.isEmpty();
	}

	/**
	 * Runs only the first entry, and only from within the lock. An entry that fails stays at the
	 * head with a higher retryCount and is retried on the next call; an entry whose request is
	 * still out is not sent again.
	 */
	public final synchronized void processPendingNetworkOperation(){
    	loadPendingNetworkOperations();
		if(!mPendingNetworkOperations.isEmpty()){
			PendingNetworkOperation pno = mPendingNetworkOperations.get(0);
			if(pno!=null && !pno.inFlight){
				pno.run();
			}
		}

	}
	
	public final synchronized void removePendingNetworkOperation(NetworkOperation operation, Device device, String url, String profileName) {
    	loadPendingNetworkOperations();
		
		try {
			// Matches on the JSON form of device, so it must serialize to the same string as when
			// it was added.
			mPendingNetworkOperations.remove(new PendingNetworkOperation(operation.name(), ServerUtils.pojoToJson(device), url, profileName));
		} catch (IOException e) {
			e.printStackTrace();
		}
		
    	storePendingNetworkOperation();
		
		if(mPendingNetworkOperations.isEmpty()){
			NetworkEventReceiver.setDefaultState(gContext);	
		}
    }

	/**
	 * Serialized with Jackson: null fields are omitted, and unknown properties in the stored file
	 * are ignored when reading.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class PendingNetworkOperation implements Runnable{
		/**
		 * Name of a NetworkOperation constant, as produced by name() and read back by valueOf in
		 * run.
		 */
		String type;
		/**
		 * Either a Device in JSON form or a raw identifier string, depending on which add overload
		 * created the entry.
		 */
		String data;
		String url;
		String profileId;
		/**
		 * Counts failed attempts; it is written out with the entry through its getter, so it
		 * survives restarts.
		 */
		int	retryCount;
		/**
		 * Set while this entry's request is out, so it is not sent twice. It is not stored.
		 */
		transient boolean inFlight;
		
		public PendingNetworkOperation(){
			
		}
		public PendingNetworkOperation(String type, String data, String url, String profileId) {
			super();
			this.type = type;
			this.data = data;
			this.url = url;
			this.profileId = profileId;
		}
		public String getData() {
			return data;
		}
		public String getProfileId() {
			return profileId;
		}
		public int getRetryCount() {
			return retryCount;
		}
		public String getType() {
			return type;
		}
		public String getUrl() {
			return url;
		}
		
		@Override
		public int hashCode() {
			// Hashes the same two fields equals compares: with data and type hash codes d and t,
			// the result is 31 * (31 + d) + t, so equal entries always hash alike.
			final int prime = 31;
			int result = 1;
			result = prime * result + ((data == null) ? 0 : data.hashCode());
			result = prime * result + ((type == null) ? 0 : type.hashCode());
			return result;
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (!(obj instanceof PendingNetworkOperation))
				return false;
			PendingNetworkOperation other = (PendingNetworkOperation) obj;
			if (data == null) {
				if (other.data != null)
					return false;
			} else if (!data.equals(other.data))
				return false;
			if (type == null) {
				if (other.type != null)
					return false;
			} else if (!type.equals(other.type))
				return false;
			return true;
		}
		@Override
		public void run() {
			// Enum.valueOf throws IllegalArgumentException if type names no constant, and a null
			// type throws as well.
			NetworkOperation netOp = NetworkOperation.valueOf(type);
			switch(netOp){
			case UPDATE_DEVICE :  handleUpdateDevice();
				break;
			case DELETE_DEVICE :  handleDeleteDevice();
				break;
			default: Log.e(TAG,"Unhandled Network Operation Type : "+netOp);
				break;
			}
		}
		
		/**
		 * Marks the entry in flight, then asks MDMManager to send data as an updated Device to url
		 * for profileId; the outcome arrives later through the observer.
		 */
		private void handleUpdateDevice(){
			// The observer is registered before the request so its result is not missed. It
			// removes itself on either outcome, or here if the request cannot be started.
			inFlight = true;
			final NetworkOperationObserver observer = new NetworkOperationObserver(){
				@Override
				public void onNetworkOperationSuccess(
						NetworkOperation operation) {
					MDMManager.getInstance().removeObserver(this);
					// Removes this entry from the queue and file before starting the next one, so
					// the next call sees the new head.
					gInstance.removePendingNetworkOperation(NetworkOperation.valueOf(type), data, url, profileId);
		            gInstance.processPendingNetworkOperation();

				}
				@Override
				public void onNetworkOperationFailure(
						NetworkOperation operation, NetworkOperation.ReturnCode returnCode,
						int maxAllowedRetries) {
					MDMManager.getInstance().removeObserver(this);
					inFlight = false;
					// The head stays queued with the higher count written to the file; nothing
					// here starts another attempt, so that waits for the next connectivity
					// broadcast or process call.
					retryCount++;
					gInstance.storePendingNetworkOperation();
				}
				@Override
				public Enum<?> onPropertyChange(Enum<?> property) {
					return null;
				}
			};
			MDMManager.getInstance().addObserver(observer);
			try {
				Device device = ServerUtils.jsonToPojo(data, Device.class);
				MDMManager.getInstance().setUrl(url);
	            MDMManager.getInstance().updateDevice(gContext, profileId, device);
			} catch (Exception e) {
				e.printStackTrace();
				// On a parse or request failure the observer is dropped and the flag cleared so a
				// later call can try again, but retryCount is not raised.
				MDMManager.getInstance().removeObserver(observer);
				inFlight = false;
			}

	
		}
		private void handleDeleteDevice(){
			// Same flow as handleUpdateDevice, but the request deletes the device by the id parsed
			// from data.
			inFlight = true;
			final NetworkOperationObserver observer = new NetworkOperationObserver(){
				@Override
				public void onNetworkOperationSuccess(
						NetworkOperation operation) {
					MDMManager.getInstance().removeObserver(this);
					gInstance.removePendingNetworkOperation(NetworkOperation.valueOf(type), data, url, profileId);
					gInstance.processPendingNetworkOperation();

					// Runs after the entry is removed and the next one started: deletes the
					// profile's MDM certificate, then the client certificate entry whose keystore
					// alias is built from profileId and the device id.
					CloudMDMSecurity security = CloudMDMSecurity.getInstance(gContext);					
					security.deleteMDMCertificate(profileId);
					try {
						Device dev = ServerUtils.jsonToPojo(data, Device.class);
						String alias = ServerUtils.getKeystoreAlias(profileId, dev.getId());
						security.deleteClientCertificateEntry(alias);
					} catch (IOException e) {
						// A parse failure here skips only the client certificate deletion; the
						// entry is already gone from the queue.
						e.printStackTrace();
					}
				}
				@Override
				public void onNetworkOperationFailure(
						NetworkOperation operation, NetworkOperation.ReturnCode returnCode,
						int maxAllowedRetries) {
					MDMManager.getInstance().removeObserver(this);
					inFlight = false;
					retryCount++;
					gInstance.storePendingNetworkOperation();
				}
				@Override
				public Enum<?> onPropertyChange(Enum<?> property) {
					return null;
				}
			};
			MDMManager.getInstance().addObserver(observer);
			try {
				Device device = ServerUtils.jsonToPojo(data, Device.class);
				MDMManager.getInstance().setUrl(url);
				MDMManager.getInstance().deleteDevice(gContext, profileId, device.getId());
			} catch (Exception e) {
				e.printStackTrace();
				MDMManager.getInstance().removeObserver(observer);
				inFlight = false;
			}

	
		}
		
		public void setData(String data) {
			this.data = data;
		}

		public void setProfileId(String profileId) {
			this.profileId = profileId;
		}
		public void setRetryCount(int retryCount) {
			this.retryCount = retryCount;
		}
		public void setType(String type) {
			this.type = type;
		}

		public void setUrl(String url) {
			this.url = url;
		}
	}
}
