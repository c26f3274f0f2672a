/*
 * Describes one outgoing report: a name, the device it concerns given by id alone, a REPORT_TYPE
 * and content held as a raw JSON tree. The tree lets either an error or an event content shape be
 * embedded without a fixed class.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.server.models.mdm;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.JsonNode;
import com.sec.enterprise.knox.cloudmdm.smdms.server.ServerConstants;

/**
 * An error or event report sent to the MDM server.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Report {

    private String name;
    private ReportDevice device;
    /**
     * By default Jackson writes and reads the enum by its constant name, so renaming a REPORT_TYPE
     * constant changes the wire value.
     */
    private ServerConstants.REPORT_TYPE type;
    private JsonNode content;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ReportDevice getDevice() {
        return device;
    }

    public void setDevice(ReportDevice device) {
        this.device = device;
    }

    public ServerConstants.REPORT_TYPE getType() {
        return type;
    }

    public void setType(ServerConstants.REPORT_TYPE type) {
        this.type = type;
    }

    public JsonNode getContent() {
        return content;
    }

    public void setContent(JsonNode content) {
        this.content = content;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ReportDevice {
        /**
         * The device goes out as an object holding only this id.
         */
        private String id;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }
    }
}
