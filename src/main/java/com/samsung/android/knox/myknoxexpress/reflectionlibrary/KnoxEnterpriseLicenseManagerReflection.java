package com.samsung.android.knox.myknoxexpress.reflectionlibrary;

/**
 * Hidden KLM licence calls for UMC. Results come later as the "edm.intent.action.knox_license.status"
 * broadcast.
 */
public class KnoxEnterpriseLicenseManagerReflection extends AbstractBaseReflection {

    @Override
    protected String getBaseClassName() {
        return "com.sec.enterprise.knox.license.KnoxEnterpriseLicenseManager";
    }

    public void activateLicenseForUMC(Object klm, String key, String pkgName) {
        Class<?>[] paramTypes = new Class[]{String.class, String.class};
        invokeNormalMethod(klm, "activateLicenseForUMC", paramTypes, new Object[]{key, pkgName});
    }

    public void deActivateLicenseForUMC(Object klm, String key, String pkgName) {
        Class<?>[] paramTypes = new Class[]{String.class, String.class};
        invokeNormalMethod(klm, "deActivateLicenseForUMC", paramTypes, new Object[]{key, pkgName});
    }
}
