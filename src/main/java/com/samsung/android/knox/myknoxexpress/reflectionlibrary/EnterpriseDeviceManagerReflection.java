package com.samsung.android.knox.myknoxexpress.reflectionlibrary;

import android.content.ComponentName;

/**
 * Hidden admin calls of the EDM: the admin is activated or removed silently, without asking the
 * user. Failures are printed and swallowed.
 */
public class EnterpriseDeviceManagerReflection extends AbstractBaseReflection {

    @Override
    protected String getBaseClassName() {
        return "android.app.enterprise.EnterpriseDeviceManager";
    }

    public void setActiveAdmin(Object edm, ComponentName cn, boolean refreshing) {
        Class<?>[] paramTypes = new Class[]{ComponentName.class, boolean.class};
        invokeNormalMethod(edm, "setActiveAdmin", paramTypes, new Object[]{cn, refreshing});
    }

    public void removeActiveAdmin(Object edm, ComponentName cn) {
        Class<?>[] paramTypes = new Class[]{ComponentName.class};
        invokeNormalMethod(edm, "removeActiveAdmin", paramTypes, new Object[]{cn});
    }
}
