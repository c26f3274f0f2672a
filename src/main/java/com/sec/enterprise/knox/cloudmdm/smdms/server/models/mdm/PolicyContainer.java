package com.sec.enterprise.knox.cloudmdm.smdms.server.models.mdm;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * A list of policies as the MDM server returns it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PolicyContainer {

    private List<PolicyInfo> elements;

    public List<PolicyInfo> getElements() {
        return elements;
    }

    public void setElements(List<PolicyInfo> elements) {
        this.elements = elements;
    }
}
