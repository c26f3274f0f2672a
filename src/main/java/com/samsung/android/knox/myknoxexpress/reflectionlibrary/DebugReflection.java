package com.samsung.android.knox.myknoxexpress.reflectionlibrary;

public class DebugReflection extends AbstractBaseReflection {

    @Override
    protected String getBaseClassName() {
        return "android.os.Debug";
    }

    /**
     * The vendor's semIsProductDev(); false (a shipped product) where the framework lacks it.
     */
    public boolean semIsProductDev() {
        Object ret = invokeStaticMethod("semIsProductDev", new Class[0], new Object[0]);
        return ret != null && (boolean) ret;
    }
}
