package com.sec.enterprise.knox.cloudmdm.smdms.server.models.mdm;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.JsonNode;

/**
 * One policy of a policy list; its content is kept as raw JSON.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PolicyInfo {

    private JsonNode content;

    public JsonNode getContent() {
        return content;
    }

    public void setContent(JsonNode content) {
        this.content = content;
    }
}
