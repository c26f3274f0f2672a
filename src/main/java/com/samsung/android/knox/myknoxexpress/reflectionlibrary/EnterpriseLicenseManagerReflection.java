package com.samsung.android.knox.myknoxexpress.reflectionlibrary;

/**
 * Hidden licence activation of the ELM for UMC. The result comes later as the
 * "edm.intent.action.license.status" broadcast; the two keys below, read once from the vendor's
 * static fields, find the granted permissions in it (null when the fields are missing).
 */
public class EnterpriseLicenseManagerReflection extends AbstractBaseReflection {

    public String EXTRA_LICENSE_DATA_LICENSE_PERMISSIONS = (String) getNormalValue(null, "EXTRA_LICENSE_DATA_LICENSE_PERMISSIONS");
    public String LICENSE_PERMISSIONS = (String) getNormalValue(null, "LICENSE_PERMISSIONS");

    @Override
    protected String getBaseClassName() {
        return "android.app.enterprise.license.EnterpriseLicenseManager";
    }

    public void activateLicenseForUMC(Object elm, String key, String pkgName, String pkgVersion) {
        Class<?>[] paramTypes = new Class[]{String.class, String.class, String.class};
        invokeNormalMethod(elm, "activateLicenseForUMC", paramTypes, new Object[]{key, pkgName, pkgVersion});
    }
}
