/*
 * Carries an account's email address, server URL and program string as a plain bean for Jackson;
 * unknown JSON properties are skipped when reading instead of failing, and unset fields stay null.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.server.models.proxy;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Account {
	
	private String emailAddress;
		
	private String exchangeServerUrl;
		
	private String program;
	
	public String getProgram() {
		return program;
	}
	public void setProgram(String program) {
		this.program = program;
	}
	public String getEmailAddress() {
		return emailAddress;
	}
	public String getExchangeServerUrl() {
		return exchangeServerUrl;
	}
	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}
	public void setExchangeServerUrl(String exchangeServerUrl) {
		this.exchangeServerUrl = exchangeServerUrl;
	}	
}
