/*
 * Supplies device and build information from android.os.Build fields, SemSystemProperties getters
 * and a reflection helper. Three properties go through getSystemPropertyByReflection, which calls
 * SemSystemProperties.get(key, default) reflectively. It falls back to the given default when the
 * class or method cannot be resolved or the call throws.
 */
package com.samsung.android.knox.myknoxexpress.selibrary;

import android.os.Build;
import android.os.SemSystemProperties;

import com.samsung.android.knox.myknoxexpress.interfacelibrary.SystemPropertiesInterface;
import com.samsung.android.knox.myknoxexpress.reflectionlibrary.ReflectionContainer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SeSystemProperties implements SystemPropertiesInterface {

    private static final String TAG = "MyKnox:";
    private static final String TAG_NAME = "SeSystemProperties:";

    @Override
    public String getCountryCode() {
        return SemSystemProperties.getCountryCode();
    }

    @Override
    public String getCountryIso() {
        return SemSystemProperties.getCountryIso();
    }

    @Override
    public String getDeviceSerialNumber() {
        return SemSystemProperties.getDeviceSerialNumber();
    }

    @Override
    public String getSalesCode() {
        return SemSystemProperties.getSalesCode();
    }

    @Override
    public String getPDAversion() {
        return Build.VERSION.INCREMENTAL;
    }

    @Override
    public String getModel() {
        return Build.MODEL;
    }

    @Override
    public boolean isProductDev() {
        return ReflectionContainer.getDebugReflection().semIsProductDev();
    }

    @Override
    public String getChipName() {
        return getSystemPropertyByReflection("ro.chipname", "Unknown");
    }

    @Override
    public String getBuildRelease() {
        return Build.VERSION.RELEASE;
    }

    @Override
    public String getTimaVersion() {
        // Unlike the other two reflective lookups, this one has a null default, so callers can
        // receive null when the property or the reflective call is unavailable.
        return getSystemPropertyByReflection("ro.config.timaversion", null);
    }

    @Override
    public String getProductName() {
        return getSystemPropertyByReflection("ro.product.name", "N/A");
    }

    @Override
    public String getBuildType() {
        return Build.TYPE;
    }

    /**
     * Resolves get(String, String) by name, trying the public method first and then a declared one
     * made accessible. The string returned by that call becomes the property value.
     */
    private String getSystemPropertyByReflection(String key, String def) {
        Class<?> baseClass = null;
        Method method = null;
        Class<?>[] paramTypes = {String.class, String.class};

        try {
            baseClass = Class.forName("android.os.SemSystemProperties");
        } catch (ClassNotFoundException cnfEx) {
            cnfEx.printStackTrace();
        }
        if (baseClass != null) {
            try {
                method = baseClass.getMethod("get", paramTypes);
            } catch (NoSuchMethodException nsmEx1) {
                try {
                    method = baseClass.getDeclaredMethod("get", paramTypes);
                    method.setAccessible(true);
                } catch (NoSuchMethodException nsmEx2) {
                    nsmEx2.printStackTrace();
                }
            }
            if (method != null) {
                try {
                    // A null receiver is used because get is called as a static method; def is
                    // passed to the call as well as serving as the fallback below.
                    return (String) method.invoke(null, key, def);
                } catch (IllegalAccessException iaEx) {
                    iaEx.printStackTrace();
                } catch (InvocationTargetException itEx) {
                    itEx.printStackTrace();
                }
            } else {
                // Reached when neither lookup found the method.
                return def;
            }
        }
        // Reached when the class is missing or the invocation threw; for example, getChipName then
        // returns "Unknown" and getProductName returns "N/A".
        return def;
    }
}
