/*
 * Reports a transfer job's course: its start and byte progress by job id, then success or failure
 * with its response info.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.server;

public interface ContentTransferManagerCallback {
	
	public void onStart(long jobIdReference);
	
	public void onSuccess(ContentTransferManagerResponseInfo responseInfo);
	
	public void onFailure(ContentTransferManagerResponseInfo responseInfo);
	
	public void onProgress(long jobIdReference,int bytesCopied, long totalBytes);
	

}
