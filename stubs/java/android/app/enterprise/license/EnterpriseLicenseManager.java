// Stand-in for the vendor's device class android.app.enterprise.license.EnterpriseLicenseManager
// (ELM), with only the members the app reaches. Not the vendor's code. Activation always refuses.
package android.app.enterprise.license;

import android.content.Context;
import android.content.Intent;

public class EnterpriseLicenseManager {

    /** Keys of the granted-permission bundle in the status broadcast (stand-in values). */
    public static final String EXTRA_LICENSE_DATA_LICENSE_PERMISSIONS = "edm.intent.extra.license.data.license_permissions";
    public static final String LICENSE_PERMISSIONS = "edm.intent.extra.license.permissions";

    /** Error code of the refusal. */
    public static final int ERROR_REFUSED = 1;

    private final Context mContext;

    private EnterpriseLicenseManager(Context context) {
        mContext = context;
    }

    public static EnterpriseLicenseManager getInstance(Context context) {
        return new EnterpriseLicenseManager(context);
    }

    /** Hidden on the device. The stand-in refuses every key. */
    public void activateLicenseForUMC(String key, String packageName, String packageVersion) {
        mContext.sendBroadcast(new Intent("edm.intent.action.license.status")
                .putExtra("edm.intent.extra.license.status", "fail")
                .putExtra("edm.intent.extra.license.errorcode", ERROR_REFUSED));
    }
}
