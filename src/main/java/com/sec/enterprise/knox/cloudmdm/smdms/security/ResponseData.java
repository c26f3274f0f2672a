package com.sec.enterprise.knox.cloudmdm.smdms.security;

import java.util.List;

/**
 * One pinned entry: URL holds "host:443" strings that getTrustManagers matches exactly.
 */
class ResponseData {
	// either field may be null after deserialization
	List<String> URL;
	List<String> CA; 	// pinned certificates in PEM form
}
