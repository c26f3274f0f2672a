/*
 * Holds a captcha key and its png string for Jackson binding, ignoring unrecognized JSON
 * properties; neither value is checked or decoded here.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.server.models.proxy;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CaptchaData {
	
	private String key;

	private String png;

	public String getKey() {
		return key;
	}

	public String getPng() {
		return png;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setPng(String png) {
		this.png = png;
	}
}
