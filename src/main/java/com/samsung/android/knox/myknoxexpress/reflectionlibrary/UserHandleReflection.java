package com.samsung.android.knox.myknoxexpress.reflectionlibrary;

import android.os.UserHandle;

public class UserHandleReflection extends AbstractBaseReflection {

    @Override
    protected String getBaseClassName() {
        return "android.os.UserHandle";
    }

    /**
     * The vendor's semGetMyUserId(); where the framework lacks it, the framework's own
     * myUserId().
     */
    public int semGetMyUserId() {
        Object ret = invokeStaticMethod("semGetMyUserId", new Class[0], new Object[0]);
        return ret != null ? (Integer) ret : UserHandle.myUserId();
    }
}
