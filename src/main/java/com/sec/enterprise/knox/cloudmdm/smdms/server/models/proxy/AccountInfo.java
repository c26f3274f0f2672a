/*
 * Pairs an initial password with a ProfileInfo profile for Jackson binding; JSON keys without a
 * matching property are ignored, and a key that is absent leaves its field null.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.server.models.proxy;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.sec.enterprise.knox.cloudmdm.smdms.server.models.gateway.ProfileInfo;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AccountInfo {
	
	private String initialPassword;
	
	private ProfileInfo profile;
	
	public String getInitialPassword() {
		return initialPassword;
	}
	public ProfileInfo getProfile() {
		return profile;
	}
	public void setInitialPassword(String initialPassword) {
		this.initialPassword = initialPassword;
	}
	public void setProfile(ProfileInfo profile) {
		this.profile = profile;
	}
}
