// Stand-in for the vendor's device class com.sec.enterprise.knox.EnterpriseKnoxManager, with only
// the members the app calls. Not the vendor's code.
package com.sec.enterprise.knox;

import android.content.Context;

import com.sec.enterprise.knox.ccm.ClientCertificateManager;

public class EnterpriseKnoxManager {

    public enum EnterpriseKnoxSdkVersion {
        KNOX_ENTERPRISE_SDK_VERSION_NONE,
        KNOX_ENTERPRISE_SDK_VERSION_1_0,
        KNOX_ENTERPRISE_SDK_VERSION_1_0_1,
        KNOX_ENTERPRISE_SDK_VERSION_1_0_2,
        KNOX_ENTERPRISE_SDK_VERSION_1_1_0,
        KNOX_ENTERPRISE_SDK_VERSION_1_2_0,
        KNOX_ENTERPRISE_SDK_VERSION_2_0,
        KNOX_ENTERPRISE_SDK_VERSION_2_1,
        KNOX_ENTERPRISE_SDK_VERSION_2_2,
        KNOX_ENTERPRISE_SDK_VERSION_2_3,
        KNOX_ENTERPRISE_SDK_VERSION_2_4,
        KNOX_ENTERPRISE_SDK_VERSION_2_4_1,
        KNOX_ENTERPRISE_SDK_VERSION_2_5,
        KNOX_ENTERPRISE_SDK_VERSION_2_5_1,
        KNOX_ENTERPRISE_SDK_VERSION_2_6,
        KNOX_ENTERPRISE_SDK_VERSION_2_7,
        KNOX_ENTERPRISE_SDK_VERSION_2_7_1,
        KNOX_ENTERPRISE_SDK_VERSION_2_8
    }

    /** Device state: the version this device reports. */
    public static EnterpriseKnoxSdkVersion version = EnterpriseKnoxSdkVersion.KNOX_ENTERPRISE_SDK_VERSION_2_8;

    private static final EnterpriseKnoxManager sInstance = new EnterpriseKnoxManager();

    public static EnterpriseKnoxManager getInstance() {
        return sInstance;
    }

    /**
     * Returns the settable static field, 2.8 unless a test changes it, where the device class
     * reports the version installed on the device.
     */
    public EnterpriseKnoxSdkVersion getVersion() {
        return version;
    }

    public ClientCertificateManager getClientCertificateManagerPolicy(Context context) {
        return new ClientCertificateManager();
    }
}
