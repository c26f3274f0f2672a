package com.samsung.android.knox.myknoxexpress.reflectionlibrary;

import android.content.pm.IPackageInstallObserver;
import android.net.Uri;

import java.lang.reflect.Method;

public class PackageManagerReflection extends AbstractBaseReflection {

    @Override
    protected String getBaseClassName() {
        return "android.content.pm.PackageManager";
    }

    public void deletePackage(Object packageManager, String packageName, int flags) {
        try {
            // Invokes the first public method named deletePackage, whatever its signature, with a
            // null observer. A null packageManager, no match or a failed invoke only prints a stack trace.
            for (Method method : packageManager.getClass().getMethods()) {
                if (method.getName().equals("deletePackage"))
                {
                    method.invoke(packageManager, packageName, null, flags);
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * installPackage(Uri, IPackageInstallObserver, int, String) of older frameworks; where it is
     * missing nothing happens and the observer is never called.
     */
    public void installPackage(Object packageManager, Uri packageUri, IPackageInstallObserver observer, int flags, String installerPackageName) {
        Class<?>[] paramTypes = new Class[]{Uri.class, IPackageInstallObserver.class, int.class, String.class};
        invokeNormalMethod(packageManager, "installPackage", paramTypes, new Object[]{packageUri, observer, flags, installerPackageName});
    }
}
