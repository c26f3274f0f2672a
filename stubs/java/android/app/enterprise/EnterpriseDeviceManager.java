// Stand-in for the vendor's device class android.app.enterprise.EnterpriseDeviceManager (the
// "enterprise_policy" service), with only the members the app calls. Not the vendor's code.
package android.app.enterprise;

import android.content.ComponentName;
import android.content.Context;

import java.util.HashSet;

public class EnterpriseDeviceManager {

    public enum EnterpriseSdkVersion {
        ENTERPRISE_SDK_VERSION_NONE, ENTERPRISE_SDK_VERSION_5_7, ENTERPRISE_SDK_VERSION_5_8
    }

    /** Device state, shared by every instance. */
    public static EnterpriseSdkVersion sdkVersion = EnterpriseSdkVersion.ENTERPRISE_SDK_VERSION_5_8;
    public static final HashSet<ComponentName> activeAdmins = new HashSet<>();
    /** Packages whose admin the user cannot remove. */
    public static final HashSet<String> nonRemovableAdmins = new HashSet<>();

    private final Context mContext;

    public EnterpriseDeviceManager(Context context) {
        mContext = context;
    }

    public EnterpriseSdkVersion getEnterpriseSdkVer() {
        return sdkVersion;
    }

    public boolean isAdminActive(ComponentName admin) {
        return activeAdmins.contains(admin);
    }

    /** Hidden on the device: activates the admin without asking the user. */
    public void setActiveAdmin(ComponentName admin, boolean refreshing) {
        activeAdmins.add(admin);
    }

    /** Hidden on the device. */
    public void removeActiveAdmin(ComponentName admin) {
        activeAdmins.remove(admin);
        nonRemovableAdmins.remove(admin.getPackageName());
    }

    /** For the calling package. */
    public boolean setAdminRemovable(boolean removable) {
        return setAdminRemovable(removable, mContext.getPackageName());
    }

    public boolean setAdminRemovable(boolean removable, String packageName) {
        if (removable) {
            nonRemovableAdmins.remove(packageName);
        } else {
            nonRemovableAdmins.add(packageName);
        }
        return true;
    }

    public ApplicationPolicy getApplicationPolicy() {
        return new ApplicationPolicy();
    }

    public PasswordPolicy getPasswordPolicy() {
        return new PasswordPolicy();
    }
}
