package com.sec.enterprise.knox.cloudmdm.smdms.server.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * An EULA entry of a device reply. No member is read; unknown fields are skipped.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CommonEula {
}
