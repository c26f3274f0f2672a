package com.sec.enterprise.knox.cloudmdm.smdms.adapterlayer;

import android.os.UserManager;

import java.util.ArrayList;
import java.util.List;

public class UserManagerAdapter {
    public static ArrayList<UserInfo> getUsers(UserManager ums, boolean excludeDying) {
        ArrayList<UserInfo> finalRetVal = new ArrayList<UserInfo>();
        List<android.content.pm.UserInfo> tempRetVal = ums.getUsers(excludeDying);
        // Returns null rather than an empty list when the platform returns null, so callers must
        // check. excludeDying is forwarded unchanged.
        if (tempRetVal == null) {
            finalRetVal = null;
        } else {
            for (android.content.pm.UserInfo each : tempRetVal) {
                finalRetVal.add(new UserInfo(each));
            }
        }
        return finalRetVal;
    }
}
