package com.samsung.android.knox.libknoxwrapper;

import com.sec.enterprise.knox.ccm.CCMProfile;
import com.sec.enterprise.knox.ccm.ClientCertificateManager;

/**
 * Pass-throughs to ClientCertificateManager. A null ccm throws NullPointerException in every
 * method.
 */
public class ClientCertificateManagerWrapper {
    public static boolean setCCMProfile(ClientCertificateManager ccm, CCMProfile profile) {
        return ccm.setCCMProfile(profile);
    }

    public static boolean addPackageToExemptList(ClientCertificateManager ccm, String pkg) {
        return ccm.addPackageToExemptList(pkg);
    }

    public static String getDefaultCertificateAlias(ClientCertificateManager ccm) {
        return ccm.getDefaultCertificateAlias();
    }
}
