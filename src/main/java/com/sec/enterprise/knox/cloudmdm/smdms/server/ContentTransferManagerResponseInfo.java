/*
 * Holds one job's result: its job id, the status code and an optional Bundle of response data,
 * which stays null until setResponseBundle is called.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.server;

import android.os.Bundle;

import com.sec.enterprise.knox.cloudmdm.smdms.utilities.Log;

public class ContentTransferManagerResponseInfo {
	private static String NAME_TAG = "MyKNOX:ContentTransferManagerResponseInfo";
	public long jobIdRef;
	public int status;
	public Bundle response;
	
	public ContentTransferManagerResponseInfo(long jobIdReference, int returnCode) {
		jobIdRef = jobIdReference ;
		status = returnCode ;
		response = null;
	}
	
	public void setResponseBundle(Bundle bundle) {
		response = bundle;
	}

	public Bundle getResponseBundle() {
		return response;
	}
	
	public void print() {
		Log.d(NAME_TAG, "jobIdRef: " + jobIdRef + " status: "  + status);
	}
	
}
