// Stand-in for the vendor's device class com.samsung.android.feature.SemFloatingFeature, with only the
// members the app calls. Not the vendor's code.
package com.samsung.android.feature;

import java.util.HashMap;

public class SemFloatingFeature {

    /** Device state: feature values by key; a missing key gives the caller's default. */
    public static final HashMap<String, String> features = new HashMap<>();

    private static final SemFloatingFeature sInstance = new SemFloatingFeature();

    public static SemFloatingFeature getInstance() {
        return sInstance;
    }

    public String getString(String key, String def) {
        return features.containsKey(key) ? features.get(key) : def;
    }
}
