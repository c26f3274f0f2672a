// Stand-in for the device's com.android.org.conscrypt.OpenSSLEngine (absent from the host
// framework), with only the members the app calls. Not the device's code. The stand-in engine
// holds no keys.
package com.android.org.conscrypt;

import java.security.PrivateKey;

public class OpenSSLEngine {

    public static OpenSSLEngine getInstance(String engine) {
        return new OpenSSLEngine();
    }

    public PrivateKey getPrivateKeyById(String id) {
        return null;
    }
}
