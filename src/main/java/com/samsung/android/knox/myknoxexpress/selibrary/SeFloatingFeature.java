/*
 * Static pass-through that reads a floating-feature string from the SemFloatingFeature singleton,
 * passing def along as the fallback.
 */
package com.samsung.android.knox.myknoxexpress.selibrary;

import com.samsung.android.feature.SemFloatingFeature;

public class SeFloatingFeature {
    static public String getString(String id, String def) {
        return SemFloatingFeature.getInstance().getString(id, def);
    }
}
