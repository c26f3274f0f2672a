/*
 * No-op implementation of every ContentTransferManagerCallback method, so a subclass overrides
 * only the events it needs and ignores the rest.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.server;

public class ContentTransferManagerResponse implements ContentTransferManagerCallback {
	
	@Override
	public void onStart(long jobIdReference) {

	}

	@Override
	public void onSuccess(ContentTransferManagerResponseInfo responseInfo) {

	}

	@Override
	public void onFailure(ContentTransferManagerResponseInfo responseInfo) {

	}
	
	@Override
	public void onProgress(long jobIdReference, int bytesCopied, long totalBytes) {

	}

}
