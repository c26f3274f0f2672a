package com.sec.enterprise.knox.cloudmdm.smdms.server.gslb;

import android.content.Context;

/**
 * Reads a system property through the hidden android.os.SystemProperties; "" when it is unset.
 */
public class SystemPropertiesProxy {

    public static String get(Context context, String key) {
        return android.os.SystemProperties.get(key);
    }
}
