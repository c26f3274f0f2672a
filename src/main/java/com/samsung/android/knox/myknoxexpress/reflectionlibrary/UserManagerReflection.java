/*
 * Reaches into UserManager and UserInfo reflectively to answer questions about a user id. Each
 * public method first fetches that id's UserInfo through getUserInfo(int). getIsManageProfile then
 * calls isManagedProfile on it, while getNameUserInfo hands it to a nested helper that reads its
 * name value.
 */
package com.samsung.android.knox.myknoxexpress.reflectionlibrary;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class UserManagerReflection extends AbstractBaseReflection {
	
	@Override
    protected String getBaseClassName() {
        return "android.os.UserManager";
    }
	
	public boolean getIsManageProfile(Object userManager, int id) {
		boolean result = false;
		Class<?>[] paramTypes = new Class[]{int.class};
        Object userInfo = invokeNormalMethod(userManager, "getUserInfo", paramTypes, new Object[]{id});
        // When there is no user info for the id, the result stays false.
        if (!(userInfo == null || userInfo.getClass() == null || userInfo.getClass().getDeclaredMethods() == null)) {
            // getDeclaredMethods lists only the methods declared on the runtime class itself, so
            // an isManagedProfile inherited from a superclass is not found and the result stays
            // false.
            for (Method method : userInfo.getClass().getDeclaredMethods()) {
                if (Modifier.isPublic(method.getModifiers()) && method.getReturnType() == Boolean.TYPE && method.getParameterTypes().length == 0 && method.getName().equals("isManagedProfile")) {
                    Object isManaged = null;
                    try {
                        isManaged = method.invoke(userInfo, new Object[0]);
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                    }
                    if (isManaged != null) {
                        System.out.println(method.getName() + " " + isManaged);
                    }
                    // A failed invoke leaves isManaged null, which gives false.
                    result = isManaged != null && (boolean) isManaged;
                }
            }
        }
        return result;
	}
	
	public Object getUserInfo(Object userManager, int id) {
		Class<?>[] paramTypes = new Class[]{int.class};
		return invokeNormalMethod(userManager, "getUserInfo", paramTypes, new Object[]{id});
	}
	
	public String getNameUserInfo(Object userManager, int id) {
		// A fresh helper is built on every call; it is an inner class, so it is bound to this
		// enclosing instance.
		UserInfoReflection userInfoReflection = new UserInfoReflection(); 
		Object userInfo = getUserInfo(userManager, id);
		return userInfoReflection.getName(userInfo);
	}
	
	private class UserInfoReflection extends AbstractBaseReflection {
		
		@Override
        protected String getBaseClassName() {
            return "android.content.pm.UserInfo";
        }
		
		public String getName(Object userInfo) {
			// The value is cast, so only a String or null can come back.
			return (String) getNormalValue(userInfo, "name");
		}
	}
}
