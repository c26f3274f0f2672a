/*
 * Jackson model for a push message that holds only an id.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.server.models.mdm;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class GCMPushMessage {
    private String id;
}
