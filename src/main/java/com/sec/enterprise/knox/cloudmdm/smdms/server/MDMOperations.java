/*
 * Declares the server calls an MDM client makes: enrolling, deleting, querying and updating a
 * device, fetching policies, and posting reports. Each call takes an Android Context and the MDM
 * server URL, plus proxy, prefix or URI strings where that call needs them.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.server;

import android.content.Context;

import com.sec.enterprise.knox.cloudmdm.smdms.server.models.gateway.ProfileInfo;
import com.sec.enterprise.knox.cloudmdm.smdms.server.models.mdm.Device;

public interface MDMOperations {
	enum Property {
		DEVICE,
		POLICY,
		GET_DEVICE,
		UPDATE_DEVICE,
	}

	void enrollDevice(ProfileInfo profileInfo, Context context, String mdmURL, String proxyURL, String serverUrlPrefix);

	void deleteDevice(Context context, String mdmURL, String proxyURL);

	void queryDevice(Context context, String mdmURL, String proxyURL);

	void updateDevice(Context context, String mdmURL, Device device);

	void getPolicies(Context context, String mdmURL, String proxyURL, String uri);

	void postReport(Context context, String mdmURL, String serverUrlPrefix, ServerConstants.REPORT_TYPE reportType,
		String requestType, String data, String data2);

	void postPolicyReport(Context context, String mdmURL, String serverUrlPrefix, String uri, String reportJson);

}
