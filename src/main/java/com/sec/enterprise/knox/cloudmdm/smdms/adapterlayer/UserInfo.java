/*
 * Wraps a platform UserInfo, copying its id into a public field at construction and delegating
 * getUserHandle to it.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.adapterlayer;

public class UserInfo {
    public int id;
    android.content.pm.UserInfo theInstance;
    public UserInfo (android.content.pm.UserInfo in) {
        theInstance = in;
        id=theInstance.id;
    }
    public android.os.UserHandle getUserHandle()
    {
        return theInstance.getUserHandle();
    }
}
