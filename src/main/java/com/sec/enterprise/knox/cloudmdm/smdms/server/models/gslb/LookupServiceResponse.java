/*
 * Binds a lookup reply, which names a service, to its list of endpoints. Jackson fills the outer
 * bean and one Endpoint per array element through the setters, skipping unknown fields at both
 * levels.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.server.models.gslb;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * A GSLB lookup reply: the service asked for and its endpoints.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LookupServiceResponse {

    private String service;
    /**
     * This is null when the reply has no endpoint array, and an empty list when the array is
     * empty, so callers must handle both.
     */
    private List<Endpoint> endpoint;

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

    public List<Endpoint> getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(List<Endpoint> endpoint) {
        this.endpoint = endpoint;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Endpoint {
        private String protocol;
        private String url;
        /**
         * The port is kept as text, so a port sent as a JSON number is coerced to its string form.
         * No range check is made here.
         */
        private String port;

        public String getProtocol() {
            return protocol;
        }

        public void setProtocol(String protocol) {
            this.protocol = protocol;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getPort() {
            return port;
        }

        public void setPort(String port) {
            this.port = port;
        }
    }
}
