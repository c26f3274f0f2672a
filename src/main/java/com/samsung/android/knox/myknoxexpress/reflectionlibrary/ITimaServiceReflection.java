package com.samsung.android.knox.myknoxexpress.reflectionlibrary;

/**
 * Calls on the TIMA proxy. A failed call has no result code, so unboxing its null result throws
 * NullPointerException to the caller, which treats it as a failure.
 */
public class ITimaServiceReflection extends AbstractBaseReflection {

    @Override
    protected String getBaseClassName() {
        return "android.service.tima.ITimaService";
    }

    public int KeyStore3_init(Object tima) {
        return (Integer) invokeNormalMethod(tima, "KeyStore3_init");
    }

    public int ccmRegisterForDefaultCertificate(Object tima, int uid, String name, String initPassword, boolean trustedBoot) {
        Class<?>[] paramTypes = new Class[]{int.class, String.class, String.class, boolean.class};
        return (Integer) invokeNormalMethod(tima, "ccmRegisterForDefaultCertificate", paramTypes,
                new Object[]{uid, name, initPassword, trustedBoot});
    }
}
