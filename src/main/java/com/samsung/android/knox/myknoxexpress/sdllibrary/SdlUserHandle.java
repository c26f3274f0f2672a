/*
 * Returns the calling process's user id from UserHandle.myUserId through the shared interface;
 * USER_OWNER is set to zero.
 */
package com.samsung.android.knox.myknoxexpress.sdllibrary;

import android.os.UserHandle;

import com.samsung.android.knox.myknoxexpress.interfacelibrary.UserHandleInterface;

public class SdlUserHandle implements UserHandleInterface{
    public static int USER_OWNER = 0;

    public int myUserId(){
        return UserHandle.myUserId();
    }
}
