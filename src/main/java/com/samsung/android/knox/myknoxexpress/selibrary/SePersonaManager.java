/*
 * Wraps the platform persona service for container queries through a static reference that each
 * constructor call replaces. When that service was not available, every query method returns a
 * fixed fallback: -1, false or an empty list. isUserManaged looks up its target method by
 * reflection and returns false when the method cannot be found.
 */
package com.samsung.android.knox.myknoxexpress.selibrary;

import android.content.Context;

import com.samsung.android.knox.SemPersonaManager;
import com.samsung.android.knox.myknoxexpress.interfacelibrary.PersonaManagerInterface;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

public class SePersonaManager implements PersonaManagerInterface {
    /**
     * Static, so the service fetched by the most recent constructor is the one every instance
     * uses.
     */
    private static SemPersonaManager persona;
    private static Context mContext = null;

    public SePersonaManager(Context context) {
        mContext = context;
        persona = (SemPersonaManager) mContext.getSystemService("persona");
    }

    @Override
    public boolean isPersonaManagerAvailable() {
        return persona != null;
    }

    @Override
    public int isMyKnoxContainerCreated() {
        if (persona != null) {
            return persona.getKnoxId(1, true);
        }
        return -1;
    }

    @Override
    public boolean areContainersMaxed() {
        if (persona != null) {
            return persona.isKnoxReachedToMax();
        }
        return false;
    }

    @Override
    public ArrayList<String> getKnoxName(Context context) {
        ArrayList<String> knoxNameList = new ArrayList<String>();
        if (persona != null) {
            HashMap<Integer, String> namesAndIds = persona.getAllKnoxNamesAndIds(true);
            // Only the names are kept; the ids are dropped, and the order follows the HashMap's
            // iteration order, which is unspecified.
            knoxNameList.addAll(namesAndIds.values());
        }
        return knoxNameList;
    }

    @Override
    public boolean isMyKnoxEqualsRemovedUser(int removedId) {
        if (persona != null) {
            // Passes false as the second argument, unlike isMyKnoxContainerCreated, which passes
            // true, and compares the returned id with the removed user's id.
            int myknoxId = persona.getKnoxId(1, false);
            if (myknoxId == removedId) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isUserManaged() {
        Class<?> baseClass = null;
        Method method = null;
        Class<?>[] paramTypes = {};

        try {
            baseClass = Class.forName("com.samsung.android.knox.SemPersonaManager");
        } catch (ClassNotFoundException cnfEx) {
            cnfEx.printStackTrace();
        }
        if (baseClass != null) {
            // Tries the public method first and falls back to a declared one, made accessible. If
            // neither exists, method stays null and the result is false.
            try {
                method = baseClass.getMethod("isUserManaged", paramTypes);
            } catch (NoSuchMethodException nsmEx) {
                try {
                    method = baseClass.getDeclaredMethod("isUserManaged", paramTypes);
                    method.setAccessible(true);
                } catch (NoSuchMethodException nsmEx2) {
                }
            }
            if (method != null) {
                try {
                    return ((Boolean) method.invoke(persona)).booleanValue();
                } catch (IllegalAccessException iaEx) {
                    iaEx.printStackTrace();
                } catch (InvocationTargetException itEx) {
                    itEx.printStackTrace();
                }
            }
        }
        return false;
    }

}
