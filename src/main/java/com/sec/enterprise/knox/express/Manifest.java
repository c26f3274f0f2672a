/*
 * Holds the permission names for reading from and writing to the provider.
 */
package com.sec.enterprise.knox.express;

public final class Manifest {
	
	public static final class permission {
		public static final String WRITE = "com.sec.enterprise.knox.express.provider.permission.WRITE";
		public static final String READ = "com.sec.enterprise.knox.express.provider.permission.READ";
	}
	
}
