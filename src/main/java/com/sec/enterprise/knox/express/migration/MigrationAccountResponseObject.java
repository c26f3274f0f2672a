/*
 * Plain holder for a migration account response: an initial password, a status string, profile
 * info and a device. Each getter returns its public field unchanged, and nothing in this class
 * sets those fields.
 */
package com.sec.enterprise.knox.express.migration;

import com.sec.enterprise.knox.cloudmdm.smdms.server.models.gateway.ProfileInfo;
import com.sec.enterprise.knox.cloudmdm.smdms.server.models.mdm.Device;

public class MigrationAccountResponseObject {
    public String initialPassword;
    public String status;
    public ProfileInfo profile;
    public Device device;
    
    public String getInitialPassword()
    {
        return initialPassword;
    }
    public ProfileInfo getProfInfo()
    {
    	return profile;
    }
    public String getStatus()
    {
    	return status;
    }
    public Device getDevice()
    {
    	return device;
    }
}
