package com.samsung.android.knox.myknoxexpress.reflectionlibrary;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reaches members of the class named by getBaseClassName() by reflection, public members first,
 * then declared ones made accessible. Every failure (class, member or call missing, a null target
 * for an instance member, an exception from the call) is printed and gives null; callers check
 * the results for null.
 */
public abstract class AbstractBaseReflection {

    protected abstract String getBaseClassName();

    private Class<?> getBaseClass() throws ClassNotFoundException {
        return Class.forName(getBaseClassName());
    }

    private Method getMethod(String name, Class<?>[] paramTypes) throws Exception {
        Class<?> baseClass = getBaseClass();
        try {
            return baseClass.getMethod(name, paramTypes);
        } catch (NoSuchMethodException e) {
            Method method = baseClass.getDeclaredMethod(name, paramTypes);
            method.setAccessible(true);
            return method;
        }
    }

    /**
     * Reads a field of obj; with a null obj only a static field can be read.
     */
    protected Object getNormalValue(Object obj, String fieldName) {
        try {
            Class<?> baseClass = getBaseClass();
            Field field;
            try {
                field = baseClass.getField(fieldName);
            } catch (NoSuchFieldException e) {
                field = baseClass.getDeclaredField(fieldName);
                field.setAccessible(true);
            }
            return field.get(obj);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    protected Object invokeNormalMethod(Object obj, String name) {
        return invokeNormalMethod(obj, name, new Class[0], new Object[0]);
    }

    protected Object invokeNormalMethod(Object obj, String name, Class<?>[] paramTypes, Object[] args) {
        try {
            return getMethod(name, paramTypes).invoke(obj, args);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    protected Object invokeStaticMethod(String name, Class<?>[] paramTypes, Object[] args) {
        return invokeNormalMethod(null, name, paramTypes, args);
    }

    /**
     * A new instance of the base class made with its no-argument constructor, or null.
     */
    public Object createInstance() {
        try {
            return getBaseClass().newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
