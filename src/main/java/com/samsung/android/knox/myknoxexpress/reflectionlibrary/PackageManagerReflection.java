package com.samsung.android.knox.myknoxexpress.reflectionlibrary;

import java.lang.reflect.Method;

public class PackageManagerReflection extends AbstractBaseReflection {

    @Override
    protected String getBaseClassName() {
        return "android.content.pm.PackageManager";
    }

    public void deletePackage(Object obj, String packageName, int flags) {
        try {
            // Invokes the first public method named deletePackage, whatever its signature, with a
            // null observer. A null obj, no match or a failed invoke only prints a stack trace.
            for (Method method : obj.getClass().getMethods()) {
                if (method.getName().equals("deletePackage"))
                {
                    method.invoke(obj, packageName, null, flags);
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
