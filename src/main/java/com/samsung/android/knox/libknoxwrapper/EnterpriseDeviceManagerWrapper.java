package com.samsung.android.knox.libknoxwrapper;

import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.PasswordPolicy;
import android.content.ComponentName;

public class EnterpriseDeviceManagerWrapper {

	/**
	 * Not final, so a reassignment changes the service name for every caller.
	 */
	public static String ENTERPRISE_POLICY_SERVICE = "enterprise_policy";

  	public static EnterpriseDeviceManager.EnterpriseSdkVersion getEnterpriseSdkVer (EnterpriseDeviceManager edm) {
		return edm.getEnterpriseSdkVer();
  	}

  	public static boolean  isAdminActive  (EnterpriseDeviceManager edm, ComponentName admin) {
    	return edm.isAdminActive(admin);
  	}

  	public static boolean setAdminRemovable(EnterpriseDeviceManager edm, boolean isRemovable) {
		return edm.setAdminRemovable(isRemovable);
	}

	/**
	 * Same as the one-argument overload, but also forwards a reason string.
	 */
	public static boolean setAdminRemovable(EnterpriseDeviceManager edm, boolean bAdminRemovable, String sAdminReason) {
		return edm.setAdminRemovable(bAdminRemovable, sAdminReason);
	}

	public static PasswordPolicy getPasswordPolicy(EnterpriseDeviceManager edm) {
		return edm.getPasswordPolicy();
	}
}
