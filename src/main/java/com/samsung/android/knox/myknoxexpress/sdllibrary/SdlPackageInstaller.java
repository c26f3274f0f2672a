/*
 * Installs an APK file and removes packages through the package manager, reporting each outcome
 * through the base class. install opens up the file's permissions and starts the install
 * reflectively. It passes a PackageInstallObserver that records the status, closes the permissions
 * again and sends success or failure to notifyResult. remove calls deletePackage directly with a
 * PackageDeleteObserver that records the outcome and sends it to tellListeners. Both observers set
 * their public fields and call notifyAll under their own lock, so a thread waiting on an observer
 * wakes to a filled-in result.
 */
package com.samsung.android.knox.myknoxexpress.sdllibrary;

import android.content.Context;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.IPackageInstallObserver;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.samsung.android.knox.myknoxexpress.interfacelibrary.PackageInstallerBase;
import com.samsung.android.knox.myknoxexpress.reflectionlibrary.ReflectionContainer;

import java.io.File;

public class SdlPackageInstaller extends PackageInstallerBase{
    private static final String TAG = "MyKnox:";
    private static final String TAG_NAME = "SdlPackageInstaller:";

    /**
     * Widens the file's permissions, then installs with replace-existing plus install-internal; the
     * observer narrows the permissions again once the result arrives.
     */
    public void install(Context context, String path) {
        Log.d(TAG, TAG_NAME+"install apk path:"+path);

        File candidate = new File(path);

        // Replace-existing lets an already installed package be updated, and install-internal asks
        // for internal storage.
        int flags = PackageManager.INSTALL_REPLACE_EXISTING;
        flags |= PackageManager.INSTALL_INTERNAL;

        PackageInstallObserver observer = new PackageInstallObserver(candidate);

        try
        {
            // With ownerOnly false, execute and read are granted to everyone, not only to the
            // file's owner.
            candidate.setExecutable(true,false);
            candidate.setReadable(true,false);

            PackageManager packageManager = context.getPackageManager();
            ReflectionContainer.getPackageManagerReflection().installPackage(packageManager, Uri.fromFile(candidate), observer,
                    flags, null);
        }
        catch(Exception e)
        {
            // If installPackage throws, the observer never fires, so it is given the failure here:
            // the permissions are narrowed again and the listeners hear false.
            e.printStackTrace();
            observer.packageInstalled(null, PackageManager.INSTALL_FAILED_INTERNAL_ERROR);
        }
    }

    public void remove(Context context, String packageName) {
        Log.d(TAG, TAG_NAME+"remove package"+packageName);
        PackageManager packageManager = context.getPackageManager();
        // Flags 0 adds no delete options; unlike install, this goes through the platform method
        // directly rather than through the reflection helper.
        packageManager.deletePackage(packageName, new PackageDeleteObserver(), 0);
    }

    public class PackageDeleteObserver extends IPackageDeleteObserver.Stub {
        public boolean finished;
        public boolean result;

        /**
         * Sets the fields and wakes waiters under the lock, then reports to each listener once.
         */
        public void packageDeleted(String packageName, int returnCode) {
            synchronized (this) {
                Log.d(TAG, TAG_NAME+"PackageDeleteObserver packageDeleted:" + packageName + " returnCode:" + returnCode);

                finished = true;
                // Any return code other than DELETE_SUCCEEDED counts as failure.
                result = (returnCode == PackageManager.DELETE_SUCCEEDED);

                notifyAll();

                tellListeners(result);
            }
        }
    }

    public class PackageInstallObserver extends IPackageInstallObserver.Stub {
        public boolean finished;
        public String pkgName = null;
        public int result;
        private File candidate = null;

        public PackageInstallObserver(File candidate) {
            this.candidate = candidate;
        }

        @Override
        public void packageInstalled(String name, int status) {
            synchronized (this) {
                Log.d(TAG, TAG_NAME+"install apk PackageInstallObserver: name:" + name + " status:" + status);
                finished = true;
                pkgName = name;
                result = status;
                if (candidate != null) {
                    // With ownerOnly false, these calls clear execute and read for everyone, the
                    // owner included.
                    candidate.setExecutable(false, false);
                    candidate.setReadable(false, false);
                }
                notifyAll();
                // Only INSTALL_SUCCEEDED reports true; every other status, including the
                // internal-error code sent from install's catch block, reports false.
                if (status == PackageManager.INSTALL_SUCCEEDED) {
                    notifyResult(true);
                } else {
                    notifyResult(false);
                }
            }
        }
    }
}
