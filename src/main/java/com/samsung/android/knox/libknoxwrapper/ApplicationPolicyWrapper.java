package com.samsung.android.knox.libknoxwrapper;

import android.app.enterprise.ApplicationPolicy;

import java.util.List;

/**
 * Static pass-throughs to ApplicationPolicy. Each method forwards its arguments unchanged and
 * returns the policy's boolean, or nothing for the void setters. A null appPolicy throws
 * NullPointerException.
 */
public class ApplicationPolicyWrapper {

    /**
     * Public and not final, so any caller can reassign it. It is never read here and is meant for
     * setApplicationNotificationMode.
     */
    public static int NOTIFICATION_MODE_BLOCK_ALL = 2;

    public static boolean addPackagesToForceStopBlackList (ApplicationPolicy appPolicy, List<String> blackList) {
        return appPolicy.addPackagesToForceStopBlackList(blackList);
    }

    public static boolean removePackagesFromForceStopBlackList (ApplicationPolicy appPolicy, List<String> packageList) {
        return appPolicy.removePackagesFromForceStopBlackList(packageList);
    }

    public static boolean setEnableApplication(ApplicationPolicy appPolicy, String packageName) {
        return appPolicy.setEnableApplication (packageName);
    }

    public static boolean setDisableApplication(ApplicationPolicy appPolicy, String packageName) {
        return appPolicy.setDisableApplication (packageName);
    }

    public static void setApplicationInstallationEnabled(ApplicationPolicy appPolicy, String packageName) {
        appPolicy.setApplicationInstallationEnabled (packageName);
    }

    public static void setApplicationUninstallationDisabled(ApplicationPolicy appPolicy, String packageName) {
        appPolicy.setApplicationUninstallationDisabled (packageName);
    }

    public static void setApplicationUninstallationEnabled(ApplicationPolicy appPolicy, String packageName) {
        appPolicy.setApplicationUninstallationEnabled (packageName);
    }

    public static boolean addPackagesToClearDataBlackList(ApplicationPolicy appPolicy, List<String> blackList) {
        return appPolicy.addPackagesToClearDataBlackList (blackList);
    }

    public static boolean removePackagesFromClearDataBlackList(ApplicationPolicy appPolicy, List<String> blackList) {
        return appPolicy.removePackagesFromClearDataBlackList (blackList);
    }

    public static boolean addAppPackageNameToBlackList(ApplicationPolicy appPolicy, String pkgname) {
        return appPolicy.addAppPackageNameToBlackList (pkgname);
    }

    /**
     * The mode is forwarded without any range check.
     */
    public static boolean setApplicationNotificationMode(ApplicationPolicy appPolicy, int mode) {
        return appPolicy.setApplicationNotificationMode (mode);
    }

    public static boolean addPackagesToNotificationBlackList(ApplicationPolicy appPolicy, List<String> blackList) {
        return appPolicy.addPackagesToNotificationBlackList (blackList);
    }

    public static boolean removePackagesFromNotificationBlackList(ApplicationPolicy appPolicy, List<String> blackList) {
        return appPolicy.removePackagesFromNotificationBlackList (blackList);
    }
}
