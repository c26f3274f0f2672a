/*
 * Keeps a set of network-operation observers and fans events out to them: property changes go to
 * onPropertyChange, and operation results go to the success or failure callback.
 * activeNetworkOperations is shared by reference through getActiveOperations and decides
 * operationInProgress, which is true while the list holds any entry.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.server;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class AbstractManager implements NetworkOperationObservable {
	/**
	 * Copy-on-write, so notifyObservers walks a snapshot and an observer may add or remove
	 * observers from inside a callback.
	 */
	protected List<NetworkOperationObserver> observers = new CopyOnWriteArrayList<NetworkOperationObserver>();
	protected List<NetworkOperation> activeNetworkOperations = new ArrayList<NetworkOperation>();
	
    
	@Override
	public void addObserver(NetworkOperationObserver observer) {
		// contains uses equals, so adding the same observer twice leaves one entry.
		if (!observers.contains(observer))
			observers.add(observer);
	}

	@Override
	public void removeObserver(NetworkOperationObserver observer) {
		if (observers.contains(observer))
			observers.remove(observer);
	}

	@Override
	public boolean operationInProgress() {
		if (activeNetworkOperations.size() > 0)
			return true;
		return false;
	}
    
    public List<NetworkOperation> getActiveOperations() {
        return this.activeNetworkOperations;
    }
	
	public void notifyObservers(Enum<?> property) {
		for (NetworkOperationObserver observer : observers) {
			observer.onPropertyChange(property);
		}
	}
	
	public void notifyObservers(NetworkOperation operation, NetworkOperation.ReturnCode result, int returnCode) {
		for (NetworkOperationObserver observer : observers) {
			if (result == NetworkOperation.ReturnCode.SUCCESS)
				observer.onNetworkOperationSuccess(operation);
			else 
				observer.onNetworkOperationFailure(operation, result, returnCode);
		}
	}
}
