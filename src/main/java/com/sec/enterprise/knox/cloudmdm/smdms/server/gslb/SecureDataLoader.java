package com.sec.enterprise.knox.cloudmdm.smdms.server.gslb;

/**
 * Gives the keystore asset path and password that unlock the licence public key. The values are
 * hidden and not part of this source, so both getters return null and ELMCertificateUtil loads
 * no key.
 */
public class SecureDataLoader {

    public static String getLicensePubPKCSPath() {
        return null;
    }

    public static String getPubPD() {
        return null;
    }
}
