/*
 * Wraps Android package-manager calls and constants so that callers can install, delete and query
 * packages through one class. Deletion goes either through the given PackageManager or, for a
 * chosen user, through the IPackageManager binder from ActivityThread. Installation goes through a
 * reflection helper. The two observer classes are handed to those calls and record completion
 * under their own monitor before calling notifyAll. A caller can therefore synchronize on an
 * observer and wait until finished is true before reading result. IPackageManagerAdapter holds an
 * IPackageManager binder and forwards per-user queries to it.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.adapterlayer;

import android.app.ActivityThread;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.IPackageInstallObserver;
import android.content.pm.IPackageManager;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.RemoteException;

import com.samsung.android.knox.myknoxexpress.reflectionlibrary.ReflectionContainer;

/**
 * A utility class for Package Manager.
 *
 */
public class PackageManagerAdapter {

    public static void deletePackage(PackageManager packageManager, String pkgName, PackageDeleteObserver in, int flags) {
        packageManager.deletePackage(pkgName, in, flags);
    }

    /**
     * Goes through ActivityThread's IPackageManager rather than packageManager, so a target user can be
     * given and a RemoteException can surface.
     */
    public static void deletePackageAsUser(PackageManager packageManager, String pkgName, PackageDeleteObserver in,
            int flags, int userId) throws RemoteException {
        // The argument order follows the binder method: package name, version code, observer, user
        // id, then flags.
        ActivityThread.getPackageManager().deletePackageAsUser(pkgName, PackageManager.VERSION_CODE_HIGHEST, in, userId, flags);
    }

    public static void installPackage(PackageManager packageManager, Uri theUri, PackageInstallObserver in, int installType,
            String pkgSrc) {
        // Every argument is passed to the reflection helper unchanged.
        ReflectionContainer.getPackageManagerReflection().installPackage(packageManager, theUri, in, installType, pkgSrc);
    }

    public static IPackageManagerAdapter getPackageManager() {
        // Each call wraps the current ActivityThread binder in a new adapter, and nothing is
        // cached.
        return new IPackageManagerAdapter(ActivityThread.getPackageManager());
    }

    public static class PackageDeleteObserver extends IPackageDeleteObserver.Stub {
        public boolean finished;
        public boolean result;

        /**
         * Invoked through the delete-observer binder when deletion ends. result is true only when
         * status equals DELETE_SUCCEEDED, so any other status code leaves it false.
         */
        public void packageDeleted(String name, int status) {
            // Both fields are set under the observer's monitor, so a thread waiting on it sees
            // finished and result together once notifyAll wakes it.
            synchronized (this) {
                finished = true;
                result = status == PackageManagerAdapter.DELETE_SUCCEEDED;
                notifyAll();
            }
        }
    }

    public static class PackageInstallObserver extends IPackageInstallObserver.Stub {
        public int result;
        public boolean finished;
        public String pkgName = null;

        /**
         * The raw status is stored, so callers compare result against INSTALL_SUCCEEDED or other
         * codes themselves. pkgName stays null until this runs.
         */
        public void packageInstalled(String pkgname, int status) {
            synchronized (this) {
                finished = true;
                pkgName = pkgname;
                result = status;
                notifyAll();
            }
        }
    }

    public static class IPackageManagerAdapter {
        IPackageManager theIPackageManager;

        IPackageManagerAdapter(IPackageManager in) {
            theIPackageManager = in;
        }

        public ApplicationInfo getApplicationInfo(String packageName, int flags, int userId) throws RemoteException {
            return theIPackageManager.getApplicationInfo(packageName, flags, userId);
        }

        public int installExistingPackageAsUser(String packageName, int userId) throws RemoteException {
            // Passes 0 as the install flags, an unknown install reason and null as the last
            // argument, and returns the platform's int result unchanged.
            return theIPackageManager.installExistingPackageAsUser(packageName, userId, 0, PackageManager.INSTALL_REASON_UNKNOWN, null);
        }
    }

    /**
     * These mirror PackageManager constants so that callers need not import it. DELETE_SUCCEEDED
     * is the value that PackageDeleteObserver compares status against.
     */
    public static int INSTALL_SUCCEEDED = PackageManager.INSTALL_SUCCEEDED;

    public static int INSTALL_FAILED_INVALID_URI = PackageManager.INSTALL_FAILED_INVALID_URI;

    public static int DELETE_SUCCEEDED = PackageManager.DELETE_SUCCEEDED;

    public static int INSTALL_REPLACE_EXISTING = PackageManager.INSTALL_REPLACE_EXISTING;

    public static int INSTALL_INTERNAL = PackageManager.INSTALL_INTERNAL;

}
