/*
 * Static passthroughs to android.os.UserHandle for user and uid arithmetic, the all-users
 * constant, and building a UserHandle from an int.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.adapterlayer;

/**
 * A utility class for UserHandle.
 *
 */
public class UserHandle {
    public static int myUserId() {
        return android.os.UserHandle.myUserId();
    }
    /**
     * getUid combines a user id and an app id into one uid, and getUserId and getAppId split a uid
     * back into those two parts.
     */
    public static int getUid(int userId, int appId) {
        return android.os.UserHandle.getUid(userId, appId);
    }
    public static int getUserId(int uid) {
        return android.os.UserHandle.getUserId(uid);
    }
    public static int getCallingUserId() {
        return android.os.UserHandle.getCallingUserId();
    }
    public static int getAppId(int uid) {
        return android.os.UserHandle.getAppId(uid);
    }
    public static int getUSER_ALL() {
        return android.os.UserHandle.USER_ALL;
    }
    public static android.os.UserHandle getNewUserHandle(
            int uid) {
        return new android.os.UserHandle(uid);
    }
}
