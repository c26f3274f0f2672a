package com.sec.enterprise.knox.cloudmdm.smdms.core;

import com.sec.enterprise.knox.cloudmdm.smdms.server.models.gateway.ProfileInfo;
import com.sec.enterprise.knox.cloudmdm.smdms.server.models.mdm.Device;

import java.io.Serializable;
import java.util.Arrays;

public final class Profile implements Serializable {
  /**
   * Stable serial version UID for this Profile.
   */
  private static final long serialVersionUID = -1589288995899828295L;

  /**
   * Profile unique id.
   */
  private final String id;

  /**
   * Name of this profile in gateway database.
   */
  private final String name;

  /**
   * Additional description of this profile.
   */
  private final String description;

  /**
   * Top level domain under which the profile is stored at gateway.
   */
  private final String domainName;

  /**
   * Group name under top level domain.
   */
  private final String domainGroup;

  /**
   * Icon associated with this profile.
   */
  private final byte[] icon;

  /**
   * MDM associated with this profile.
   */
  private final String managementService;

  /**
   * Notification messenger associated with this profile.
   */
  private final String notificationMessenger;

  /**
   * Notification method associated with this profile.
   */
  private final String notificationMethod;

  /**
   * Notification polling interval for this profile.
   */
  private final int pollingInterval;

  /** Email address associated with this profile. */
  private final String email;

  /**
   * Device unique ID managed by this profile.
   */
  private final String deviceId;

  /**
   * MDM agent package name.
   */
  private final String mdmAgentPackageName;
  
/**
   * App secret associated with this profile.
   */
  private final String appSecret;

  /**
   * UMC agent package name.
   */
  private final String umcAgentPackageName;

  public Profile(Profile p) {
    this.id = p.id;
    this.name =p.name;
    this.description = p.description;
    this.domainName = p.domainName;
    this.domainGroup = p.domainGroup;
    this.icon = p.icon;
    this.managementService = p.managementService;
    this.notificationMessenger = p.notificationMessenger;
    this.notificationMethod = p.notificationMethod;
    this.pollingInterval = p.pollingInterval;
    this.email = p.email;
    this.deviceId = p.deviceId;
    this.mdmAgentPackageName = p.mdmAgentPackageName;
    this.appSecret = p.appSecret;
    this.umcAgentPackageName = p.umcAgentPackageName;
  }

  public Profile(ProfileInfo profileInfo, String email, Device device,
      byte[] image, String mdmAgentPkgName, String appSecret,
      String umcAgentPkgName) {
    id = profileInfo.getId();
    name = profileInfo.getName();
    description = profileInfo.getDescription();
    domainGroup = profileInfo.getGroupName();
    domainName = profileInfo.getEnrollment().getDomain().getName();
    managementService = profileInfo.getManagement().getService().getHref();
    notificationMessenger = profileInfo.getNotification().getMessenger().name();
    notificationMethod = profileInfo.getNotification().getMethod().name();
    icon = image;
    this.email = email;
    this.deviceId = device.getId();
    this.pollingInterval = profileInfo.getNotification().getPollInterval();
    this.mdmAgentPackageName = mdmAgentPkgName;
    this.appSecret = appSecret;
    this.umcAgentPackageName = umcAgentPkgName;
  }

  /* (non-Javadoc)
   * @see Object#equals(Object)
   */
  @Override
  public boolean equals(Object obj) {
    boolean isSame = true;
    if (this == obj) {
      isSame = true;
    } else if (obj == null) {
      isSame = false;
    } else if (!(obj instanceof Profile)) {
      isSame = false;
    } else {
      Profile other = (Profile) obj;
      if (deviceId == null) {
        if (other.deviceId != null) {
          return false;
        }
      } else if (!deviceId.equals(other.deviceId)) {
        return false;
      }
      if (email == null) {
        if (other.email != null) {
          return false;
        }
      } else if (!email.equals(other.email)) {
        return false;
      }
      if (id == null) {
        if (other.id != null) {
          isSame = false;
        }
      } else if (!id.equals(other.id)) {
        isSame = false;
      }
    }

    return isSame;
  }

  /**
   * Returns additional description of this profile.
   *
   * @return Additional description of this profile.
   */
  public String getDescription() {
    return description;
  }

  /**
   * Returns device unique ID managed by this profile.
   *
   * @return Device unique ID managed by this profile
   */
  public String getDeviceId() {
    return deviceId;
  }

  /**
   * Returns group name under top level domain.
   *
   * @return Group name under top level domain
   */
  public String getDomainGroup() {
    return domainGroup;
  }

  /**
   * Returns top level domain under which the profile is stored at gateway.
   *
   * @return Top level domain under which profile is stored at gateway
   */
  public String getDomainName() {
    return domainName;
  }

  /**
   * Returns email address associated with this profile.
   *
   * @return Email address associated with this profile
   */
  public String getEmail() {
    return email;
  }

  /**
   * Returns icon associated with this profile in bytes.
   *
   * @return Icon associated with this profile
   */
  public byte[] getIcon() {
    return icon;
  }

  /**
   * Returns profile unique id.
   *
   * @return Profile unique id
   */
  public String getId() {
    return id;
  }

  /**
   * Returns MDM associated with this profile.
   *
   * @return MDM associated with this profile
   */
  public String getManagementService() {
    return managementService;
  }

  /**
   * Returns MDM agent package name.
   *
   * @return MDM agent package name
   */
  public String getMdmAgentPackageName() {
       return mdmAgentPackageName;
  }
  
  /**
   * Returns app secret associated with this profile.
   *
   * @return App secret
   */
  public String getAppSecret() {
	  return appSecret;
  }

  /**
   * Returns name of this profile in gateway database.
   *
   * @return Name of this profile in gateway database
   */
  public String getName() {
    return name;
  }

  /**
   * Returns notification messenger associated with this profile.
   *
   * @return Notification messenger associated with this profile
   */
  public String getNotificationMessenger() {
    return notificationMessenger;
  }

  /**
   * Returns notification method associated with this profile.
   *
   * @return Notification method associated with this profile.
   */
  public String getNotificationMethod() {
    return notificationMethod;
  }

  /**
   * Returns notification polling interval for this profile.
   *
   * @return Notification polling interval for this profile.
   */
  public long getPollingInterval() {
    return pollingInterval;
  }

  /**
   * Returns UMC agent package name.
   *
   * @return UMC agent package name
   */
  public String getUmcAgentPackageName() {
    return umcAgentPackageName;
  }

  /* (non-Javadoc)
   * @see Object#hashCode()
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((deviceId == null) ? 0 : deviceId.hashCode());
    result = prime * result + ((email == null) ? 0 : email.hashCode());
    result = prime * result + ((id == null) ? 0 : id.hashCode());
    return result;
  }

  /* (non-Javadoc)
   * @see Object#toString()
   */
  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("Profile [id=");
    builder.append(id);
    builder.append(", name=");
    builder.append(name);
    builder.append(", description=");
    builder.append(description);
    builder.append(", domainName=");
    builder.append(domainName);
    builder.append(", domainGroup=");
    builder.append(domainGroup);
    builder.append(", icon=");
    builder.append(Arrays.toString(icon));
    builder.append(", managementService=");
    builder.append(managementService);
    builder.append(", notificationMessenger=");
    builder.append(notificationMessenger);
    builder.append(", notificationMethod=");
    builder.append(notificationMethod);
    builder.append(", pollingInterval=");
    builder.append(pollingInterval);
    builder.append(", email=");
    builder.append(email);
    builder.append(", deviceId=");
    builder.append(deviceId);
    builder.append(", mdmAgentPackageName=");
    builder.append(mdmAgentPackageName);
    builder.append("]");
    return builder.toString();
  }
}
