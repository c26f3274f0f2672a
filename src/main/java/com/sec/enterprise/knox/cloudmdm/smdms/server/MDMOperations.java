/*
 * Declares the device-management calls a server client offers: enrolling, deleting, querying and
 * updating a device, fetching its policies, and posting status and policy reports.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.server;

import android.content.Context;

import com.sec.enterprise.knox.cloudmdm.smdms.server.models.gateway.ProfileInfo;
import com.sec.enterprise.knox.cloudmdm.smdms.server.models.mdm.Device;

public interface MDMOperations {
	/**
	 * None of the method signatures below takes or returns a Property value.
	 */
	enum Property {
		DEVICE,
		POLICY,
		GET_DEVICE,
		UPDATE_DEVICE,
	}

	void enrollDevice(ProfileInfo profileInfo, Context context, String gcmId, String email, String authCreds);

	void deleteDevice(Context context, String profileId, String deviceId);

	void queryDevice(Context context, String profileId, String deviceId);

	void updateDevice(Context context, String profileId, Device device);

	void getPolicies(Context context, String profileId, String deviceId, String emailAddress);

	/**
	 * reportType, code and message are passed as separate values; the interface does not say how
	 * they are combined.
	 */
	void postReport(Context context, String profileId, String deviceId, ServerConstants.REPORT_TYPE reportType,
		String reportName, String code, String message);

	void postPolicyReport(Context context, String profileId, String deviceId, String deviceName, String reportJson);

}
