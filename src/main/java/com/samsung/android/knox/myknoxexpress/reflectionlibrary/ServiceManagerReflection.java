/*
 * Looks up a system service binder by name through the static ServiceManager.getService(String),
 * called reflectively.
 */
package com.samsung.android.knox.myknoxexpress.reflectionlibrary;

import android.os.IBinder;

public class ServiceManagerReflection extends AbstractBaseReflection {
	
	@Override
    protected String getBaseClassName() {
        return "android.os.ServiceManager";
    }
	
	public IBinder getService(String name) {
        Class<?>[] paramTypes = new Class[]{String.class};
        // The call is static, so no receiver is passed; a null result goes straight through the
        // cast.
        return (IBinder) invokeStaticMethod("getService", paramTypes, new Object[]{name});
	}
}
