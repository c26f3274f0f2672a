package com.samsung.android.knox.myknoxexpress.wrapperlibrary;

import android.content.Context;

import com.samsung.android.knox.myknoxexpress.interfacelibrary.PersonaManagerInterface;
import com.samsung.android.knox.myknoxexpress.sdllibrary.SdlPersonaManager;
import com.samsung.android.knox.myknoxexpress.selibrary.SePersonaManager;
import com.samsung.android.knox.myknoxexpress.wrapperlibrary.utils.Platformutils;

import java.util.ArrayList;

/**
 *
 * Wraps common methods to manage personas between SEL and SDL devices.
 *
 */
public class PersonaManagerWrapper {

    /**
     * Static, but assigned only in the constructor. A PersonaManagerWrapper must be constructed
     * before any static method is called, or those calls throw NullPointerException. Each new
     * wrapper replaces the shared instance.
     */
    private static PersonaManagerInterface instance = null;

    public PersonaManagerWrapper(Context context) {
        if (Platformutils.isSemDevice(context)) {
            instance = new SePersonaManager(context);
        } else {
            instance = new SdlPersonaManager(context); 
        }
    }

    /**
     * Checks if Persona (Knox Container) manager is available on this device.
     * 
     * @return true if manager is available, false otherwise.
     */
    public static boolean isPersonaManagerAvailable() {
        return instance.isPersonaManagerAvailable();
    }

    /**
     * Checks if a MyKNOX user exists or not.
     * 
     * @return the user id of MyKNOX if it exists.
     */
    public static int isMyKnoxContainerCreated() {
        // Returns the MyKNOX user id as an int; the value when no such user exists comes from the
        // platform implementation.
        return instance.isMyKnoxContainerCreated();
    }

    /**
     * Checks if the maximum number of Knox Containers are created on the 
     * device.
     * 
     * @return true if the maximum number of Knox Containers are already 
     * created, false otherwise.
     */
    public static boolean areContainersMaxed() {
        return instance.areContainersMaxed();
    }

    /**
     * Obtains Knox container names.
     * 
     * @param context Context
     * @return container names.
     */
    public ArrayList<String> getKnoxName(Context context) {
        return instance.getKnoxName(context);
    }

    /**
     * Checks if the provided user id equals MyKNOX user id.
     * 
     * @param removedUserId user id
     * @return true if it is the same, false otherwise.
     */
    public boolean isMyKnoxEqualsRemovedUser(int removedUserId) {
        return instance.isMyKnoxEqualsRemovedUser(removedUserId);
    }

    public boolean isUserManaged() {
        return instance.isUserManaged();
    }
}
