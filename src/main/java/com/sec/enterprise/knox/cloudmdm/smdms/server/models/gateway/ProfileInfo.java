package com.sec.enterprise.knox.cloudmdm.smdms.server.models.gateway;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.sec.enterprise.knox.cloudmdm.smdms.server.ServerConstants;

/**
 * The enrollment profile the proxy server hands out: where the MDM server is, how to enroll,
 * authenticate and be notified. Read by Jackson and by Gson, so field names are the JSON names.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProfileInfo {

    private String id;
    private String name;
    private String description;
    private String href;
    private String groupName;
    private String mdmUrl;
    private byte[] profileIcon;
    private Enrollment enrollment;
    private Authentication authentication;
    private Management management;
    private Notification notification;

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

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getMdmUrl() {
        return mdmUrl;
    }

    public void setMdmUrl(String mdmUrl) {
        this.mdmUrl = mdmUrl;
    }

    public byte[] getProfileIcon() {
        return profileIcon;
    }

    public void setProfileIcon(byte[] profileIcon) {
        this.profileIcon = profileIcon;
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

    public Notification getNotification() {
        return notification;
    }

    public void setNotification(Notification notification) {
        this.notification = notification;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Enrollment {

        private String option;
        private Domain domain;

        public String getOption() {
            return option;
        }

        public void setOption(String option) {
            this.option = option;
        }

        public Domain getDomain() {
            return domain;
        }

        public void setDomain(Domain domain) {
            this.domain = domain;
        }

        @JsonIgnoreProperties(ignoreUnknown = true)
        public static class Domain {

            private String name;

            public String getName() {
                return name;
            }

            public void setName(String name) {
                this.name = name;
            }
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Authentication {

        private ServerConstants.AUTH_SCHEME scheme;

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
        private Certificate certificate;
        private Service service;

        public Agent getAgent() {
            return agent;
        }

        public void setAgent(Agent agent) {
            this.agent = agent;
        }

        public Certificate getCertificate() {
            return certificate;
        }

        public void setCertificate(Certificate certificate) {
            this.certificate = certificate;
        }

        public Service getService() {
            return service;
        }

        public void setService(Service service) {
            this.service = service;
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

        @JsonIgnoreProperties(ignoreUnknown = true)
        public static class Certificate {

            private String pem;

            public String getPem() {
                return pem;
            }

            public void setPem(String pem) {
                this.pem = pem;
            }
        }

        @JsonIgnoreProperties(ignoreUnknown = true)
        public static class Service {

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
    public static class Notification {

        private ServerConstants.MESSENGER_TYPE messenger;
        private ServerConstants.NOTIFICATION_METHOD method;
        private int pollInterval;

        public ServerConstants.MESSENGER_TYPE getMessenger() {
            return messenger;
        }

        public void setMessenger(ServerConstants.MESSENGER_TYPE messenger) {
            this.messenger = messenger;
        }

        public ServerConstants.NOTIFICATION_METHOD getMethod() {
            return method;
        }

        public void setMethod(ServerConstants.NOTIFICATION_METHOD method) {
            this.method = method;
        }

        public int getPollInterval() {
            return pollInterval;
        }

        public void setPollInterval(int pollInterval) {
            this.pollInterval = pollInterval;
        }
    }
}
