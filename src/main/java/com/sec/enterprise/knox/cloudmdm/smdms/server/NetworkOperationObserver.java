package com.sec.enterprise.knox.cloudmdm.smdms.server;

public interface NetworkOperationObserver {

	Enum<?> onPropertyChange(Enum<?> property);

	/**
	 * Observer notified when NetworkOperation Succeeded
	 */
	void onNetworkOperationSuccess(NetworkOperation networkOperation);

	/**
	 * Observer notified when NetworkOperation failed
	 */
	void onNetworkOperationFailure(NetworkOperation networkOperation, NetworkOperation.ReturnCode returnCode, int httpStatusCode);

}
