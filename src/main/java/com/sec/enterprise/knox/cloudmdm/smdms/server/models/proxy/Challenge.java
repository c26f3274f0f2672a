/*
 * Jackson-bound pair of an email address and a scheme string; extra JSON properties are dropped
 * instead of raising an error, and fields not present remain null.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.server.models.proxy;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Challenge {

	private String emailAddress;
	
	private String scheme;

	public String getEmailAddress() {
		return emailAddress;
	}

	public String getScheme() {
		return scheme;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public void setScheme(String scheme) {
		this.scheme = scheme;
	}
}
