package com.samsung.android.knox.myknoxexpress.reflectionlibrary;

import android.os.IBinder;

public class ActivityManagerReflection extends AbstractBaseReflection {

    @Override
    protected String getBaseClassName() {
        return "android.app.IActivityManager";
    }

    /**
     * setProcessForeground of older frameworks; where it is missing nothing happens.
     */
    public void setProcessForeground(Object am, IBinder token, int pid, boolean isForeground) {
        Class<?>[] paramTypes = new Class[]{IBinder.class, int.class, boolean.class};
        invokeNormalMethod(am, "setProcessForeground", paramTypes, new Object[]{token, pid, isForeground});
    }
}
