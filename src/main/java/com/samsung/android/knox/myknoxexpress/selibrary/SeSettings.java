/*
 * Holds the key name for the global package-verifier-enable setting as a public static field.
 */
package com.samsung.android.knox.myknoxexpress.selibrary;

public class SeSettings {
    public static class Global {
        public static String PACKAGE_VERIFIER_ENABLE = "package_verifier_enable";

        /**
         * Private constructor keeps Global from being instantiated.
         */
        private Global() {
        }
    }
}
