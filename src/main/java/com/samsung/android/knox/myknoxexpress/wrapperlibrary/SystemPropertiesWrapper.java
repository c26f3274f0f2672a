/*
 * Reads device and build properties such as country, serial number, sales code, model, chip and
 * build type through one implementation chosen when the class is initialized. Every public getter
 * forwards to that shared instance, so the values and their formats come from SeSystemProperties
 * or SdlSystemProperties, not from this class.
 */
package com.samsung.android.knox.myknoxexpress.wrapperlibrary;

import com.samsung.android.knox.myknoxexpress.interfacelibrary.SystemPropertiesInterface;
import com.samsung.android.knox.myknoxexpress.sdllibrary.SdlSystemProperties;
import com.samsung.android.knox.myknoxexpress.selibrary.SeSystemProperties;
import com.samsung.android.knox.myknoxexpress.wrapperlibrary.utils.Platformutils;

/**
 *
 * Wraps common System Properties interfaces between SEL and SDL devices.
 *
 */
public class SystemPropertiesWrapper {

    private static final String UNKNOWN = "unknown";

    /**
     * Only the static block below assigns this, so every getter uses the same implementation for
     * the life of the process.
     */
    private static SystemPropertiesInterface instance;

    static {
        if (Platformutils.isSemDevice()) {
            instance = new SeSystemProperties();
        } else {
            instance = new SdlSystemProperties();
        }
    }

    public static String getCountryCode() {
        return instance.getCountryCode();
    }

    public static String getCountryIso() {
        return instance.getCountryIso();
    }

    public static String getDeviceSerialNumber() {
        return instance.getDeviceSerialNumber();
    }

    public static String getSalesCode() {
        return instance.getSalesCode();
    }

    public static String getPDAversion() {
        return instance.getPDAversion();
    }

    public static String getModel() {
        return instance.getModel();
    }

    /**
     * Returns a flag rather than a string; its meaning is decided by the chosen implementation.
     */
    public static boolean isProductDev() {
        return instance.isProductDev();
    }

    public static String getChipName() {
        return instance.getChipName();
    }

    public static String getBuildRelease() {
        return instance.getBuildRelease();
    }

    public static String getTimaVersion() {
        return instance.getTimaVersion();
    }

    public static String getBuildType() {
        return instance.getBuildType();
    }

    public static String getProductName() {
        return instance.getProductName();
    }
}
