/*
 * Passes the key and default through to the string lookup of the platform FloatingFeature
 * singleton.
 */
package com.samsung.android.knox.myknoxexpress.sdllibrary;

import com.samsung.android.feature.FloatingFeature;

public class SdlFloatingFeature {
    public static String getString(String key, String defaultValue) {
        return FloatingFeature.getInstance().getString(key, defaultValue);
    }
}
