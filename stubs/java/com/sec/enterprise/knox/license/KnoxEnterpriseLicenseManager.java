// Stand-in for the vendor's device class com.sec.enterprise.knox.license.KnoxEnterpriseLicenseManager
// (KLM), with only the members the app reaches. Not the vendor's code. Activation always refuses.
package com.sec.enterprise.knox.license;

import android.content.Context;
import android.content.Intent;

public class KnoxEnterpriseLicenseManager {

    /** Error code of the refusal. */
    public static final int ERROR_REFUSED = 1;

    private final Context mContext;

    private KnoxEnterpriseLicenseManager(Context context) {
        mContext = context;
    }

    public static KnoxEnterpriseLicenseManager getInstance(Context context) {
        return new KnoxEnterpriseLicenseManager(context);
    }

    /** Hidden on the device. The stand-in refuses every key. */
    public void activateLicenseForUMC(String key, String packageName) {
        sendStatus();
    }

    /** Hidden on the device. Nothing was activated, so this is refused too. */
    public void deActivateLicenseForUMC(String key, String packageName) {
        sendStatus();
    }

    private void sendStatus() {
        mContext.sendBroadcast(new Intent("edm.intent.action.knox_license.status")
                .putExtra("edm.intent.extra.knox_license.status", "fail")
                .putExtra("edm.intent.extra.knox_license.errorcode", ERROR_REFUSED));
    }
}
