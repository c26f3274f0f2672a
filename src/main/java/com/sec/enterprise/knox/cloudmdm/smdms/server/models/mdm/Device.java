/*
 * Jackson-mapped model of a device record as exchanged with the management server, with nested
 * static classes for the certificate, enrollment, authentication, management and license
 * sub-objects. Each class ignores unknown JSON properties, so extra server fields never break a
 * read. The only state is plain fields behind getters and setters; nothing validates values or
 * enforces call order. The key pair is the one field kept out of JSON and lives only in memory.
 * printDevice writes a one-line summary to the log.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.server.models.mdm;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.JsonNode;
import com.sec.enterprise.knox.cloudmdm.smdms.server.ServerConstants;
import com.sec.enterprise.knox.cloudmdm.smdms.server.models.CommonEula;
import com.sec.enterprise.knox.cloudmdm.smdms.utilities.Log;

import java.security.KeyPair;
import java.util.List;

/**
 * NON_NULL here covers only Device's own properties; nested classes without it, such as
 * Certificate, still write null fields as JSON nulls.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Device {

    private static final String TAG = "MyKNOX:Device";

    /**
     * Intended values for status, but setStatus and JSON binding accept any string, so callers
     * must not assume status is one of these three.
     */
    public static final String UNENROLLED = "UNENROLLED";
    public static final String ENROLLING = "ENROLLING";
    public static final String ENROLLED = "ENROLLED";

    private String id;
    private String name;
    private String description;
    /**
     * Serialized under the name "profile" because of its getter, though it holds the DeviceInfo
     * fields such as serial number and locale.
     */
    private DeviceInfo profile;
    private Certificate certificate;
    private Data data;
    private Authentication authentication;
    private Enrollment enrollment;
    private Management management;
    private List<DeviceLicense> licenses;
    private List<CommonEula> eulas;
    /**
     * Excluded from JSON in both directions, so a Device built from a server response always has a
     * null keyPair until setKeyPair is called locally.
     */
    @JsonIgnore
    private KeyPair keyPair;
    private String status;

    @JsonIgnore
    public KeyPair getKeyPair() {
        return keyPair;
    }

    @JsonIgnore
    public void setKeyPair(KeyPair keyPair) {
        this.keyPair = keyPair;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public DeviceInfo getProfile() {
        return profile;
    }

    public void setProfile(DeviceInfo profile) {
        this.profile = profile;
    }

    public Certificate getCertificate() {
        return certificate;
    }

    public void setCertificate(Certificate certificate) {
        this.certificate = certificate;
    }

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public Enrollment getEnrollment() {
        return enrollment;
    }

    public void setEnrollment(Enrollment enrollment) {
        this.enrollment = enrollment;
    }

    public Authentication getAuthentication() {
        return authentication;
    }

    public void setAuthentication(Authentication authentication) {
        this.authentication = authentication;
    }

    public Management getManagement() {
        return management;
    }

    public void setManagement(Management management) {
        this.management = management;
    }

    public List<DeviceLicense> getLicenses() {
        return licenses;
    }

    public void setLicenses(List<DeviceLicense> licenses) {
        this.licenses = licenses;
    }

    public List<CommonEula> getEulas() {
        return eulas;
    }

    public void setEulas(List<CommonEula> eulas) {
        this.eulas = eulas;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }


    /**
     * Has no properties, so with ignoreUnknown every field the server sends under "data" is
     * dropped when read.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class Data {

    }

    /**
     * Carries the certificate as text: csr on the way out and pem as returned, both plain strings
     * with no format check.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Certificate {

        private String csr;
        private String pem;

        public String getCsr() {
            return csr;
        }

        public void setCsr(String csr) {
            this.csr = csr;
        }

        public String getPem() {
            return pem;
        }

        public void setPem(String pem) {
            this.pem = pem;
        }

    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Enrollment {

        private String group;
        private String emailAddress;
        private Profile profile;

        public String getGroup() {
            return group;
        }

        public void setGroup(String group) {
            this.group = group;
        }

        public String getEmailAddress() {
            return emailAddress;
        }

        public void setEmailAddress(String emailAddress) {
            this.emailAddress = emailAddress;
        }

        public Profile getProfile() {
            return profile;
        }

        public void setProfile(Profile profile) {
            this.profile = profile;
        }

        /**
         * Points at the enrollment profile by href only; the profile body itself is not part of
         * this model.
         */
        @JsonIgnoreProperties(ignoreUnknown = true)
        public static class Profile {

            private String href;

            public String getHref() {
                return href;
            }

            public void setHref(String href) {
                this.href = href;
            }

        }

    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Authentication {

        private String credential;
        private ServerConstants.AUTH_SCHEME scheme;

        public String getCredential() {
            return credential;
        }

        public void setCredential(String credential) {
            this.credential = credential;
        }

        public ServerConstants.AUTH_SCHEME getScheme() {
            return scheme;
        }

        public void setScheme(ServerConstants.AUTH_SCHEME scheme) {
            this.scheme = scheme;
        }

    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Management {

        private Agent agent;
        /**
         * Kept as a raw JsonNode so arbitrary management JSON survives a read and write without a
         * typed model.
         */
        private JsonNode payload;
        /**
         * A primitive boolean, so it reads as false when absent from the JSON and is always
         * written, never omitted.
         */
        private boolean byodEnabled;
        private String containerPasswordResetToken;
        /**
         * Null when the JSON has no secondaryAgents entry; callers must check before iterating.
         */
        private List<Agent> secondaryAgents;

        public List<Agent> getSecondaryAgents() {
            return secondaryAgents;
        }

        public void setSecondaryAgents(List<Agent> secondaryAgents) {
            this.secondaryAgents = secondaryAgents;
        }

        public Agent getAgent() {
            return agent;
        }

        public void setAgent(Agent agent) {
            this.agent = agent;
        }

        public JsonNode getPayload() {
            return payload;
        }

        public void setPayload(JsonNode payload) {
            this.payload = payload;
        }

        /**
         * The get prefix on a boolean getter still makes Jackson expose it as the property
         * "byodEnabled".
         */
        public boolean getByodEnabled() {
            return byodEnabled;
        }

        public void setByodEnabled(boolean byodEnabled) {
            this.byodEnabled = byodEnabled;
        }

        public String getContainerPasswordResetToken() {
            return containerPasswordResetToken;
        }

        public void setContainerPasswordResetToken(
                String containerPasswordResetToken) {
            this.containerPasswordResetToken = containerPasswordResetToken;
        }

        @JsonIgnoreProperties(ignoreUnknown = true)
        public static class Agent {

            private String href;

            public String getHref() {
                return href;
            }

            public void setHref(String href) {
                this.href = href;
            }

        }

    }

    /**
     * One license entry, matched to an application by applicationId and carrying its title and key
     * as plain strings.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class DeviceLicense {

        private String applicationId;
        private String title;
        private String key;

        public String getApplicationId() {
            return applicationId;
        }

        public void setApplicationId(String applicationId) {
            this.applicationId = applicationId;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

    }

    /**
     * Fields are joined with colons, so a null id, name or description appears as the text "null".
     */
    public void printDevice() {
        Log.s(TAG, "device: " + id + ":" + name + ":" + description);
    }
}
