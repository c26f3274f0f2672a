// Stand-in for the vendor's device class com.sec.enterprise.knox.ccm.ClientCertificateManager
// (CCM), with only the members the app calls. Not the vendor's code.
package com.sec.enterprise.knox.ccm;

import java.util.HashSet;

public class ClientCertificateManager {

    /** Device state, shared by every instance. */
    public static CCMProfile profile;
    public static final HashSet<String> exemptPackages = new HashSet<>();
    /** No default certificate is installed on the stand-in. */
    public static String defaultCertificateAlias;

    public boolean setCCMProfile(CCMProfile ccmProfile) {
        profile = ccmProfile;
        return true;
    }

    public boolean addPackageToExemptList(String packageName) {
        exemptPackages.add(packageName);
        return true;
    }

    public String getDefaultCertificateAlias() {
        return defaultCertificateAlias;
    }
}
