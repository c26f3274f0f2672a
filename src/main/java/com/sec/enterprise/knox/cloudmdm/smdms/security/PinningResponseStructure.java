/*
 * Gson model of the pinning response: a "data" list of endpoint entries.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.security;

import java.util.List;

public class PinningResponseStructure {
	
	public List<ResponseData> data;
	
	public List<ResponseData> getData(){
		return data;
	}
}
