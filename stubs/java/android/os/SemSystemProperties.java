// Stand-in for the vendor's device class android.os.SemSystemProperties, with only the members the
// app calls. Not the vendor's code. It reads the device's system properties, under the keys the
// older platform uses, so both platforms see the same values.
package android.os;

public class SemSystemProperties {

    public static String get(String key, String def) {
        return SystemProperties.get(key, def);
    }

    public static String getCountryCode() {
        return get("ro.csc.country_code", "");
    }

    public static String getCountryIso() {
        return get("ro.csc.countryiso_code", "");
    }

    public static String getDeviceSerialNumber() {
        return get("ril.serialnumber", "");
    }

    public static String getSalesCode() {
        return get("ro.csc.sales_code", "");
    }
}
