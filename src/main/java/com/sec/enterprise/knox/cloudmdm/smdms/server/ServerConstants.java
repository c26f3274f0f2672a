package com.sec.enterprise.knox.cloudmdm.smdms.server;

/**
 * This class contains constants used across server classes.
 */
public class ServerConstants {

    /** 
     * Communication channel type used for notifying the device.
     * @hide
     */
    public enum MESSENGER_TYPE {
        /**
         * Reordering constants in these enums changes their ordinal() values and compareTo
         * results.
         */
        GCM, SPP
    };

    /**
     * Device notification methods used for device to receive notifications.
     * @hide
     */
    public enum NOTIFICATION_METHOD {
        PUSH, POLL
    };

    /** 
     * Authentication scheme used for MDM communication
     * @hide
     */
    public enum AUTH_SCHEME {
        NO_AUTH, BASIC, TOKEN, MDM, SAML
    }

    /** 
     * Types of reports that are sent to server
     * @hide
     */
    public enum REPORT_TYPE {
        ERROR, EVENT, POLICY
    }

    /**
     * These names are plain strings, separate from the REPORT_TYPE enum.
     */
    public static final String ERROR_REPORT_NAME = "Error Report";
    public static final String ALERT_REPORT_NAME = "Alert Report";
    public static final String POLICY_REPORT_NAME = "Policy Report";

    /** Event codes used for server communication */
    public enum REPORT_EVENT_CODES {
        /**
         * The numeric code is only part of the constant name. ordinal() gives 0 to 3, so use
         * name() to obtain the code text.
         */
        EVENT_10000,
        EVENT_20000,
        EVENT_30000,
        EVENT_40000
    }

    /** Error codes used for informing MDM server */
    public enum REPORT_ERROR_CODES {
        /**
         * As with the event codes, read the code from name(), not ordinal().
         */
        ERROR_10000,
        ERROR_20000,
        ERROR_30000,
        ERROR_40000
    }
    
    /** Error code used for informing invalid certificate error */
    public static final String CERT_INVALID = "MDM Server Certificate Validation Failed";
    
    /** Error code used for informing expiration of certificate */
    public static final String CERT_EXPIRED = "MDM Server Certificate Expired";
    
    /** Signature verification failure error code */
    public static final String SIGNATURE_VERIFICATION_FAILURE = "Signature Verification of Policy File Failed";
    
    /** Download of resource unsuccessful error code */ 
    public static final String RESOURCE_DLD_FAILURE = "Download of Resource Failed";
    
    /** Malformed Policy json error code */
    public static final String POLICY_REPORT_ERROR = "Malformed JSON Policy Request";
}
