package com.sec.enterprise.knox.cloudmdm.smdms.adapterlayer;

import android.os.IBinder;
import android.os.ServiceManager;

/**
 * A utility class for Service Manager.
 *
 */
public class ServiceManagerAdapter {
  
  /** 
   * Get a specified service from System Service Manager
   *
   * @param serviceName name of the service to get. 
   *
   * @return <code>IBinder</code> for the requested service.
   */
  public static IBinder getService(String serviceName) {
    // Returns null when no service is registered under the name.
    return ServiceManager.getService(serviceName);
  }
}
