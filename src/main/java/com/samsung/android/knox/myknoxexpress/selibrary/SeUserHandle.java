/*
 * Reports the calling process's user id by delegating to the reflective user-handle helper, and
 * exposes a user-owner constant.
 */
package com.samsung.android.knox.myknoxexpress.selibrary;


import com.samsung.android.knox.myknoxexpress.interfacelibrary.UserHandleInterface;
import com.samsung.android.knox.myknoxexpress.reflectionlibrary.ReflectionContainer;

public class SeUserHandle implements UserHandleInterface {
    /**
     * Set to 0 and not read anywhere in this class.
     */
    static public int USER_OWNER = 0;

    @Override
    public int myUserId() {
        return ReflectionContainer.getUserHandleReflection().semGetMyUserId();
    }
}
