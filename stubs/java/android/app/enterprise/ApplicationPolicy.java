// Stand-in for the vendor's device class android.app.enterprise.ApplicationPolicy, with only the
// members the app calls. Not the vendor's code.
package android.app.enterprise;

import com.sec.enterprise.AppIdentity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Keeps every list and setting in static fields, so all instances share one device state. The
 * setters check neither the caller nor the package and always report success (stopApp too, since
 * adding to a list returns true), whereas the device class can refuse and return false.
 */
public class ApplicationPolicy {

    /** Device state, shared by every instance: package names per block list. */
    public static final HashSet<String> forceStopBlackList = new HashSet<>();
    public static final HashSet<String> clearDataBlackList = new HashSet<>();
    public static final HashSet<String> notificationBlackList = new HashSet<>();
    public static final HashSet<String> appBlackList = new HashSet<>();
    public static final HashSet<String> disabledApplications = new HashSet<>();
    public static final HashSet<String> installationDisabled = new HashSet<>();
    public static final HashSet<String> uninstallationDisabled = new HashSet<>();
    /** Packages stopped through stopApp, in order. */
    public static final ArrayList<String> stoppedApps = new ArrayList<>();
    public static int notificationMode = 0;
    /** Runtime permissions granted per package; a null list means all of them. */
    public static final HashMap<String, List<String>> grantedPermissions = new HashMap<>();

    public boolean addPackagesToForceStopBlackList(List<String> packages) {
        forceStopBlackList.addAll(packages);
        return true;
    }

    public boolean removePackagesFromForceStopBlackList(List<String> packages) {
        forceStopBlackList.removeAll(packages);
        return true;
    }

    public boolean addPackagesToClearDataBlackList(List<String> packages) {
        clearDataBlackList.addAll(packages);
        return true;
    }

    public boolean removePackagesFromClearDataBlackList(List<String> packages) {
        clearDataBlackList.removeAll(packages);
        return true;
    }

    public boolean addPackagesToNotificationBlackList(List<String> packages) {
        notificationBlackList.addAll(packages);
        return true;
    }

    public boolean removePackagesFromNotificationBlackList(List<String> packages) {
        notificationBlackList.removeAll(packages);
        return true;
    }

    public boolean setApplicationNotificationMode(int mode) {
        notificationMode = mode;
        return true;
    }

    public boolean addAppPackageNameToBlackList(String packageName) {
        appBlackList.add(packageName);
        return true;
    }

    public boolean setEnableApplication(String packageName) {
        disabledApplications.remove(packageName);
        return true;
    }

    public boolean setDisableApplication(String packageName) {
        disabledApplications.add(packageName);
        return true;
    }

    public boolean setApplicationInstallationEnabled(String packageName) {
        installationDisabled.remove(packageName);
        return true;
    }

    public boolean setApplicationInstallationDisabled(String packageName) {
        installationDisabled.add(packageName);
        return true;
    }

    public boolean setApplicationUninstallationEnabled(String packageName) {
        uninstallationDisabled.remove(packageName);
        return true;
    }

    public boolean setApplicationUninstallationDisabled(String packageName) {
        uninstallationDisabled.add(packageName);
        return true;
    }

    public boolean stopApp(String packageName) {
        return stoppedApps.add(packageName);
    }

    /** state 1 grants, 0 takes the grant back; 0 is returned for success. */
    public int applyRuntimePermissions(AppIdentity appIdentity, List<String> permissions, int state) {
        if (state == 1) {
            grantedPermissions.put(appIdentity.getPackageName(), permissions);
        } else {
            grantedPermissions.remove(appIdentity.getPackageName());
        }
        return 0;
    }
}
