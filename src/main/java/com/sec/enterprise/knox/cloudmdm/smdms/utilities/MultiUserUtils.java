/*
 * Checks through the package manager from PackageManagerAdapter whether a package exists for a
 * given user, queried with flags 0. A null name or a RemoteException gives false or null after the
 * stack trace is printed.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.utilities;

import android.content.pm.ApplicationInfo;
import android.os.RemoteException;
import android.os.UserHandle;

import com.sec.enterprise.knox.cloudmdm.smdms.adapterlayer.PackageManagerAdapter;

public class MultiUserUtils {

    /**
     * The tag is prefixed with the calling process's user id, which is read once when the class
     * loads.
     */
    private static final String TAG = "["+UserHandle.myUserId()+"]MyKNOX:MultiUserUtils";
    
    public static boolean isPackageInUser(String packageName, int userId) {
        if(packageName!=null) {
            try {
                ApplicationInfo appInfo = PackageManagerAdapter.getPackageManager().getApplicationInfo(packageName, 0, userId);
                // Only a non-null ApplicationInfo counts as present; a null result falls through
                // to false.
                if(appInfo != null) {
                    return true;
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }
    
    public static ApplicationInfo getApplicationInfoInUser(String packageName, int userId) {
        if(packageName!=null) {
            try {
                // Callers must handle null here as well as for a null name or a RemoteException.
                return PackageManagerAdapter.getPackageManager().getApplicationInfo(packageName, 0, userId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
