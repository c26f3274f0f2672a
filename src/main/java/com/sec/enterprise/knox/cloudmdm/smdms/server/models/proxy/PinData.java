package com.sec.enterprise.knox.cloudmdm.smdms.server.models.proxy;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The reply to a PIN challenge request. Only its presence is checked.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PinData {
}
