package com.samsung.android.knox.myknoxexpress.reflectionlibrary;

public class NativeCryptoReflection extends AbstractBaseReflection {

    @Override
    protected String getBaseClassName() {
        return "com.android.org.conscrypt.NativeCrypto";
    }

    /**
     * ENGINE_by_id of older frameworks: the loaded engine, or 0 when none is loaded or the member
     * is missing.
     */
    public long ENGINE_by_id(String id) {
        Object ret = invokeStaticMethod("ENGINE_by_id", new Class[]{String.class}, new Object[]{id});
        return ret != null ? (Long) ret : 0L;
    }
}
