// Stand-in for the vendor's device class com.samsung.android.feature.FloatingFeature, with only the
// members the app calls. Not the vendor's code.
package com.samsung.android.feature;

import java.util.HashMap;

public class FloatingFeature {

    /** Device state: feature values by key; a missing key gives the caller's default. */
    public static final HashMap<String, String> features = new HashMap<>();

    private static final FloatingFeature sInstance = new FloatingFeature();

    public static FloatingFeature getInstance() {
        return sInstance;
    }

    public String getString(String key, String def) {
        return features.containsKey(key) ? features.get(key) : def;
    }
}
