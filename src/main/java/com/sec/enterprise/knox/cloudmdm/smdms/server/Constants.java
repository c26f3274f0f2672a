/*
 * Package-private server base addresses for the production and test load balancers, each in a
 * global and a China variant.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.server;

public class Constants {
	
	static final String PROD_GLOBAL_GSLB_URL = "https://global-lb.example";
	static final String DEV_GLOBAL_GSLB_URL = "https://test-lb.example";
	static final String DEV_CHINA_GSLB_URL = "https://cn-test-lb.example";
	static final String PROD_CHINA_GSLB_URL = "https://cn-lb.example";

}
