/*
 * Lets observers register and unregister for network operation events, and reports whether an
 * operation is in progress.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.server;

public interface NetworkOperationObservable {

	boolean operationInProgress();

	void addObserver(NetworkOperationObserver observer);

	void removeObserver(NetworkOperationObserver observer);

}
