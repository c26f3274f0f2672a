/*
 * Forwards to the hidden android.os.UserHandle API for per-user uids: the current and calling user
 * ids, splitting a uid into user and app ids, combining them, the all-users constant, and building
 * a handle.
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
     * The platform packs both ids into one uid, so getUserId and getAppId on the result give the
     * inputs back.
     */
    public static int getUid(int userId, int appId) {
        int retUid = android.os.UserHandle.getUid(userId, appId);
        return retUid;
    }
    public static int getUserId(int uid) {
        int retUserId =  android.os.UserHandle.getUserId(uid);
        return retUserId;
    }
    public static int getCallingUserId() {
        int retCallingUserId = android.os.UserHandle.getCallingUserId();
        return retCallingUserId;
    }
    public static int getAppId(int uid) {
        int retAppId = android.os.UserHandle.getAppId(uid);
        return retAppId;
    }
    public static int getUSER_ALL() {
        return android.os.UserHandle.USER_ALL;
    }
    public static android.os.UserHandle getNewUserHandle(
            int uid) {
        android.os.UserHandle handle = new android.os.UserHandle(uid);
        return handle;
    }
}
