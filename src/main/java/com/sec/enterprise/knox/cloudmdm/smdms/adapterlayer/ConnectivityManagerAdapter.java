package com.sec.enterprise.knox.cloudmdm.smdms.adapterlayer;

import android.net.ConnectivityManager;

/**
 * A utility class for Connectivity Manager.
 *
 */
public class ConnectivityManagerAdapter {

    /**
     * Checks if a connectivity type is supported in resources.
     *
     * @param connectivityType int that represents a connectivity type.
     * @return <code>true</code> if the connectivity type is supported; <code>false</code> otherwise.
     */
    public static boolean isNetworkSupported(ConnectivityManager connManager, int connectivityType) {
        // connManager is dereferenced directly, so it must be non-null.
        return connManager.isNetworkSupported(connectivityType);
    }
}
