/*
 * Holds a Settings.Global key name in a nested class whose private constructor blocks
 * instantiation.
 */
package com.samsung.android.knox.myknoxexpress.sdllibrary;

public class SdlSettings {
	public static class Global
    {
        public static String PACKAGE_VERIFIER_ENABLE = "package_verifier_enable";
        private Global() {}
    }
}
