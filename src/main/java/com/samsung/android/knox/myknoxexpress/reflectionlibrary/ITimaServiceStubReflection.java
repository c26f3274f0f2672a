package com.samsung.android.knox.myknoxexpress.reflectionlibrary;

import android.os.IBinder;

public class ITimaServiceStubReflection extends AbstractBaseReflection {

    @Override
    protected String getBaseClassName() {
        return "android.service.tima.ITimaService$Stub";
    }

    /**
     * The TIMA proxy for the "tima" service binder; null for a null binder or a missing class.
     */
    public Object asInterface(IBinder binder) {
        Class<?>[] paramTypes = new Class[]{IBinder.class};
        return invokeStaticMethod("asInterface", paramTypes, new Object[]{binder});
    }
}
