/*
 * Holds the global setting key for package verification, taken from SeSettings or SdlSettings
 * according to Platformutils.isSemDevice().
 */
package com.samsung.android.knox.myknoxexpress.wrapperlibrary;

import com.samsung.android.knox.myknoxexpress.sdllibrary.SdlSettings;
import com.samsung.android.knox.myknoxexpress.selibrary.SeSettings;
import com.samsung.android.knox.myknoxexpress.wrapperlibrary.utils.Platformutils;

public class SettingsWrapper {
    public static class Global {


        public static String PACKAGE_VERIFIER_ENABLE;

        static {
            // This is resolved once, when Global is first initialized, not when SettingsWrapper is
            // loaded.
            if(Platformutils.isSemDevice()) {
                PACKAGE_VERIFIER_ENABLE = SeSettings.Global.PACKAGE_VERIFIER_ENABLE;
            } else {
                PACKAGE_VERIFIER_ENABLE = SdlSettings.Global.PACKAGE_VERIFIER_ENABLE;
            }
        }

        private Global() {
        }
    }
}
