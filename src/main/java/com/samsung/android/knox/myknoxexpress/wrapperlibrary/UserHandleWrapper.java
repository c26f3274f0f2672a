/*
 * Gives the owner user id constant from the platform class chosen by Platformutils.isSemDevice()
 * when this class is first initialized. It also forwards myUserId() to an instance of that same
 * class.
 */
package com.samsung.android.knox.myknoxexpress.wrapperlibrary;

import com.samsung.android.knox.myknoxexpress.interfacelibrary.UserHandleInterface;
import com.samsung.android.knox.myknoxexpress.sdllibrary.SdlUserHandle;
import com.samsung.android.knox.myknoxexpress.selibrary.SeUserHandle;
import com.samsung.android.knox.myknoxexpress.wrapperlibrary.utils.Platformutils;

/**
 *
 * Wraps constants for user handles on both SDL and SEL devices.
 *
 */
public class UserHandleWrapper {

    public static int USER_OWNER;
    private static UserHandleInterface instance;

    static {
        // The constant and the instance are set in one branch, so USER_OWNER and myUserId() come
        // from the same implementation.
        if (Platformutils.isSemDevice()) {
            USER_OWNER = SeUserHandle.USER_OWNER;
            instance = new SeUserHandle();
        } else {
            USER_OWNER = SdlUserHandle.USER_OWNER;
            instance = new SdlUserHandle();
        }
    }

    public static int myUserId() {
        return instance.myUserId();
    }
}
