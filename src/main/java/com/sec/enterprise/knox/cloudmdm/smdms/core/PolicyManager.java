/*
 * Registers and unregisters enrolled users against admins held by AdminManager, keyed by a profile
 * string, creating an admin with a profile's first user and removing it after its last.
 * getInstance stores the context and the AdminManager before constructing the singleton, because
 * the constructor initializes AdminManager with that context. Each add method checks for the admin
 * first and then for the user, so repeating a call for an existing user changes nothing.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.core;

import android.content.ComponentName;
import android.content.Context;
import android.os.UserHandle;

import com.sec.enterprise.knox.cloudmdm.smdms.core.ProfileStorage.Profile;
import com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.admin.AdminManager;
import com.sec.enterprise.knox.cloudmdm.smdms.server.models.gateway.ProfileInfo;
import com.sec.enterprise.knox.cloudmdm.smdms.utilities.Log;
import com.sec.enterprise.knox.cloudmdm.smdms.utilities.Utils;

public class PolicyManager {

	private static PolicyManager gInstance;
	private static Context gContext;
	private static AdminManager gAdminManager;
	
	private static final String TAG = "[" + UserHandle.myUserId() +"]" + "MyKNOX:PolicyManager";

	/**
	 * Later calls ignore their context; the first one is kept.
	 */
	public synchronized static PolicyManager getInstance(Context ctx) {
		if (gInstance == null) {
			gContext = ctx;
			gAdminManager = AdminManager.getInstance();
			gInstance = new PolicyManager();
		}
		return gInstance;
	}
	
	private PolicyManager(){
		gAdminManager.init(gContext);
	}

	/**
	 * Returns a device uid: one built from the current user id and the next proxy uid when the
	 * admin is created, the existing admin's uid when only the user is new, and -1 when both
	 * already exist.
	 */
	public int addEnrolledUser(ProfileInfo profileInfo,String userId, byte[] tenantIconBytes, String[] policies, String packageName){
		int devicesUserId = -1;
		
		// The profile's MDM URL serves as the admin key here.
		String profileId = profileInfo.getMdmUrl();
		String profileName = profileInfo.getName();
		String profileDescription = profileInfo.getDescription();

		if (!gAdminManager.isAdminExist(profileId)) {
			/* Get the next available proxy admin uid */
			int adminUid = gAdminManager.getNextProxyUID();
			Log.d(TAG, "@addEnrolledUser with adminUID I : " +  adminUid);
			// The component's class name is the fixed string "Admin" within the given package.
			ComponentName	componentName = new ComponentName(packageName, "Admin");
			Log.d(TAG, "@addEnrolledUser packageName : "+packageName);
			devicesUserId = com.sec.enterprise.knox.cloudmdm.smdms.adapterlayer.UserHandle.getUid(
					com.sec.enterprise.knox.cloudmdm.smdms.adapterlayer.UserHandle.myUserId(), adminUid);
			Log.d(TAG, "@addEnrolledUser with adminUID II : " +  devicesUserId);
			
			gAdminManager.addCloudMDMAdmin(profileId, profileName, tenantIconBytes,
						profileDescription, devicesUserId, componentName, 
						Utils.formFinalAdminPermissions(policies));
			gAdminManager.addUser(profileId, userId);

		} else if (!gAdminManager.isUserExist(profileId, userId)){
			gAdminManager.addUser(profileId, userId);
			devicesUserId = getAdminManager().getAdmin(profileId).getAdminUid();
		}
		return devicesUserId;
	}
	
	/**
	 * BYOD variant: the new admin shares ownership with the named package's admin and is given the
	 * package name instead of a component and uid; nothing is returned.
	 */
	public void addByodEnrolledUser(Profile profile, String userId, byte[] tenantIconBytes, String[] policies, String adminPackageToShareOwnership, String packageName){
		
		String profileId = profile.getManagementService();
		String profileName = profile.getName();
		String profileDescription = profile.getDescription();

		if (!gAdminManager.isAdminExist(profileId)) {
			/* Get the next available proxy admin uid */
			int adminUid = gAdminManager.getNextProxyUID();
			com.sec.enterprise.knox.cloudmdm.smdms.adapterlayer.UserHandle.getUid(
					com.sec.enterprise.knox.cloudmdm.smdms.adapterlayer.UserHandle.myUserId(), adminUid);
			gAdminManager.addCloudMDMAdminShareOwnershipWithLocalAdmin(profileId, profileName, tenantIconBytes, profileDescription, adminPackageToShareOwnership, Utils.formFinalAdminPermissions(policies), packageName);
			gAdminManager.addUser(profileId, userId);

		} else if (!gAdminManager.isUserExist(profileId, userId)){
			gAdminManager.addUser(profileId, userId);
		}
	}
	
	/**
	 * Returns the admin creation result for a new admin, the addUser result for a new user on an
	 * existing admin, and false when both already exist; for a new admin the addUser result does
	 * not affect the return value.
	 */
	public boolean addEnrolledUserSharingOwnershipWithoutProxyAdmin(Profile profile, String userId, String adminPackageToShareOwnership){
		boolean isSuccess = false;
		
		String profileId = profile.getManagementService();
		if (!gAdminManager.isAdminExist(profileId)) {
			isSuccess = gAdminManager.addCloudMDMAdminShareOwnershipWithLocalAdminWithOutProxyAdmin(profileId, adminPackageToShareOwnership);
			gAdminManager.addUser(profileId, userId);

		} else if (!gAdminManager.isUserExist(profileId, userId)){
			isSuccess = gAdminManager.addUser(profileId, userId);
		}
		
		return isSuccess;
	} 

	public void removeEnrolledUser(Profile profile ){
		
		 String profileId = profile.getManagementService();
		 // The profile's email serves as the user id here.
		 String mgdAcctId = profile.getEmail();
		 
		 
		if(gAdminManager.isAdminExist(profileId) && gAdminManager.isUserExist(profileId, mgdAcctId)){
			boolean ret = gAdminManager.removeUser(profileId, mgdAcctId);
			if(!ret)
				Log.d(TAG,"Failure removing User" );
			else{
				// The admin is removed only after a successful user removal leaves it with no
				// enrolled users; failures are only logged.
				if(!gAdminManager.hasEnrolledUsers(profileId)){
					if(!gAdminManager.removeAdmin(profileId)){
						Log.d(TAG,"Not able to remove the admin " + profileId);
					}
				}			
			}
		}	
	}
	
	public AdminManager getAdminManager(){
		return gAdminManager;
	}
}
