package com.sec.enterprise.knox.cloudmdm.smdms.adapterlayer;

import android.os.SystemProperties;

/**
 * A utility class for System Properties.
 */

public class SystemPropertiesAdapter {

    /**
     * Gets the value for the given key name.
     *
     * @param keyName the name of the property to get.
     * @param defValue the default value.
     *
     * @return the value of the key, or the default value if the property is not set.
     */
    public static String get(String keyName, String defValue) {
        return SystemProperties.get(keyName, defValue);
    }

    /**
     * Gets the value for the given key name.
     *
     * @param keyName the name of the property to get.
     *
     * @return the value of the key.
     */
    public static String get(String keyName) {
        // An unset property yields the default of SystemProperties itself.
        return SystemProperties.get(keyName);
    }

    /**
     * Determines the sales code of the reseller or operator.
     *
     * @return the sales code of the reseller or operator.
     */
    public static String getSalesCode() {
        // The persist.omc value wins when set, and the ro.csc value is only the fallback. For
        // example, if only ro.csc.sales_code is "ABC", "ABC" is returned. If neither is set, the
        // result is "".
        String value = get("ro.csc.sales_code", "");
        return get("persist.omc.sales_code", value);
    }

    /**
     * Determines the country code.
     *
     * @return the country code.
     */
    public static String getCountryCode() {
        // Uses the same precedence as getSalesCode: persist.omc first, then ro.csc, then "".
        String value = get("ro.csc.country_code", "");
        return get("persist.omc.country_code", value);
    }

    /**
     * Determines the country ISO code.
     *
     * @return the country ISO code.
     */
    public static String getCountryISOCode() {
        // Uses the same precedence: persist.omc first, then ro.csc, then "".
        String value = get("ro.csc.countryiso_code", "");
        return get("persist.omc.countryiso_code", value);
    }

}
