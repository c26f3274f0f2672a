package com.samsung.android.knox.myknoxexpress.wrapperlibrary;

import android.content.Context;

import com.samsung.android.knox.myknoxexpress.interfacelibrary.PackageInstallerBase;
import com.samsung.android.knox.myknoxexpress.interfacelibrary.PackageInstallerListener;
import com.samsung.android.knox.myknoxexpress.sdllibrary.SdlPackageInstaller;
import com.samsung.android.knox.myknoxexpress.selibrary.SePackageInstaller;
import com.samsung.android.knox.myknoxexpress.wrapperlibrary.utils.Platformutils;

/**
 *
 * Wraps common methods for using PackageInstaller for both SDL and SEL devices.
 *
 */
public class PackageInstallerWrapper {

    /**
     * One installer shared by every caller, chosen when the class loads.
     */
    private static PackageInstallerBase instance;

    static {
        if (Platformutils.isSemDevice()) {
            instance = new SePackageInstaller();
        } else {
            instance = new SdlPackageInstaller();
        }
    }

    /**
     * Install an apk with no result.
     * @param context Context
     * @param packagePath Absolute package path
     */
    public static void install(Context context, String packagePath) {
        instance.install(context, packagePath);
    }

    /**
     * Install an apk with a result.
     * @param context Context
     * @param packagePath Absolute package path
     * @param listener PackageInstallerListener
     */
    public static void install(Context context, String packagePath, PackageInstallerListener listener) {
        // The listener is registered on the shared instance before the install starts, so it is
        // attached before any result for this operation is reported.
        instance.addListener(listener);
        instance.install(context, packagePath);
    }

    /**
     * Remove a package with no result.
     * @param context Context
     * @param packageName package name
     */
    public static void remove(Context context, String packageName) {
        instance.remove(context, packageName);
    }

    /**
     * Remove a package with a result.
     * @param context Context
     * @param packageName package name
     * @param listener PackageInstallerListener
     */
    public static void remove(Context context, String packageName, PackageInstallerListener listener) {
        instance.addListener(listener);
        instance.remove(context, packageName);
    }

    /**
     * Implementation of a PackageInstallerListener.
     */
    public class PackageInstallerListenerImpl implements PackageInstallerListener {

        public boolean result;
        public boolean finished;

        @Override
        public void onResult(boolean result) {
            // result and finished are written under this object's monitor, so a thread waiting on
            // it sees both values once woken.
            synchronized (this) {
                this.result = result;
                this.finished = true;
                this.notify();
                this.notifyAll();
            }
        }
    }
}
