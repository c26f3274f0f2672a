/*
 * Forwards error, debug and info messages to the shared Log under the fixed tag "GSLB".
 */
package com.sec.enterprise.knox.cloudmdm.smdms.server.gslb;

import com.sec.enterprise.knox.cloudmdm.smdms.utilities.Log;

public class ELMLog {
	public static void e( String value ) {
		Log.e("GSLB", value);
	}
	
	public static void d(String value) {
		Log.d("GSLB", value);
	}
	
	public static void i(String value) {
		Log.i("GSLB", value);
	}
}
