package com.samsung.android.knox.myknoxexpress.wrapperlibrary;

import com.samsung.android.knox.myknoxexpress.sdllibrary.SdlFloatingFeature;
import com.samsung.android.knox.myknoxexpress.selibrary.SeFloatingFeature;
import com.samsung.android.knox.myknoxexpress.wrapperlibrary.utils.Platformutils;

public class FloatingFeatureWrapper {
    /**
     * Gets value of the tag and if the tag does not exist returns default
     * @param tag - tag name
     * @param def - default value
     * @return - string value of tag
     */
    public static String getString(String tag, String def) {
        // Unlike the other wrappers, the platform is checked on every call rather than once at
        // class load.
        if(Platformutils.isSemDevice()) {
            return SeFloatingFeature.getString(tag, def);
        } else {
            return SdlFloatingFeature.getString(tag, def);
        }
    }
}
