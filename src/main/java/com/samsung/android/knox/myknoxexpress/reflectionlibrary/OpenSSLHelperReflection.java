/*
 * Wraps the OpenSSLHelper class so a caller can fetch a PrivateKey by alias through its one-String
 * getPrivateKey method, called reflectively.
 */
package com.samsung.android.knox.myknoxexpress.reflectionlibrary;

import java.security.PrivateKey;

public class OpenSSLHelperReflection extends AbstractBaseReflection {

    @Override
    protected String getBaseClassName() {
        return "com.sec.smartcard.openssl.OpenSSLHelper";
    }

    public PrivateKey getPrivateKey(Object openSSLHelper, String kmcModAlias) {
        Class<?>[] paramTypes = new Class[]{String.class};
        // A null result passes the cast, but any other non-PrivateKey result throws
        // ClassCastException.
        return (PrivateKey) invokeNormalMethod(openSSLHelper, "getPrivateKey", paramTypes, new Object[]{kmcModAlias});
    }
}
