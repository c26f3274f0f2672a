/*
 * Reads device identity and build details from system properties, one or two keys per getter. Each
 * getter gives a fallback for an unset key: an empty string, Unknown, N/A or null, depending on
 * the getter.
 */
package com.samsung.android.knox.myknoxexpress.sdllibrary;

import android.os.SystemProperties;

import com.samsung.android.knox.myknoxexpress.interfacelibrary.SystemPropertiesInterface;

public class SdlSystemProperties implements SystemPropertiesInterface {
    @Override
    public String getCountryCode(){
        // The CSC value is the default, overridden by the OMC value if set.
        String countryCode = SystemProperties.get("ro.csc.country_code", "");
        return SystemProperties.get("persist.omc.country_code", countryCode);
    }

    @Override
    public String getCountryIso(){
        // The CSC value is the default, overridden by the OMC value if set.
        String countryISOCode = SystemProperties.get("ro.csc.countryiso_code", "");
        return SystemProperties.get("persist.omc.countryiso_code", countryISOCode);
    }

    @Override
    public String getDeviceSerialNumber(){
        return SystemProperties.get("ril.serialnumber", "");
    }

    @Override
    public String getSalesCode(){
        // The CSC value is the default, overridden by the OMC value if set.
        String salesCode = SystemProperties.get("ro.csc.sales_code", "");
        return SystemProperties.get("persist.omc.sales_code", salesCode);
    }

    @Override
    public String getPDAversion(){
        // The one-argument get, used here and in getModel and getBuildType, gives an empty string
        // when the key is unset.
        return SystemProperties.get("ro.build.PDA");
    }

    @Override
    public String getModel(){
        return SystemProperties.get("ro.product.model");
    }

    @Override
    public boolean isProductDev(){
        // An unset ro.product_ship defaults to true, so the device counts as a development build
        // only when the property is explicitly false.
        return !SystemProperties.getBoolean("ro.product_ship", true);
    }

    @Override
    public String getChipName(){
        return SystemProperties.get("ro.chipname", "Unknown");
    }

    @Override
    public String getBuildRelease(){
        return SystemProperties.get("ro.build.version.release", "Unknown");
    }

    @Override
    public String getTimaVersion(){
        // The null default means callers get null, not an empty string, when the key is unset.
        return SystemProperties.get("ro.config.timaversion", null);
    }

    @Override
    public String getBuildType(){
        return SystemProperties.get("ro.build.type");
    }

    @Override
    public String getProductName(){
        return SystemProperties.get("ro.product.name", "N/A");
    }
}
