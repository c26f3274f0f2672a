// Stand-in for the vendor's device class com.samsung.android.knox.SemPersonaManager (the "persona"
// service of the newer platform), with only the members the app calls. Not the vendor's code.
package com.samsung.android.knox;

import java.util.HashMap;
import java.util.HashSet;

public class SemPersonaManager {

    /** Device state, shared by every instance: container id to name. */
    public static final HashMap<Integer, String> containers = new HashMap<>();
    /** Container id per container type, as getKnoxId reports it. */
    public static final HashMap<Integer, Integer> knoxIds = new HashMap<>();
    /** Ids of containers being removed: left out when getKnoxId is asked for live ones only. */
    public static final HashSet<Integer> removing = new HashSet<>();
    public static int maxContainers = 2;
    /** A vendor-managed user (Secure Folder preloaded). */
    public static boolean userManaged;

    /** -1 when there is no container of the type. */
    public int getKnoxId(int type, boolean excludeRemoving) {
        Integer id = knoxIds.get(type);
        if (id == null || (excludeRemoving && removing.contains(id))) {
            return -1;
        }
        return id;
    }

    public boolean isKnoxReachedToMax() {
        return containers.size() >= maxContainers;
    }

    public HashMap<Integer, String> getAllKnoxNamesAndIds(boolean excludeRemoving) {
        HashMap<Integer, String> result = new HashMap<>(containers);
        if (excludeRemoving) {
            result.keySet().removeAll(removing);
        }
        return result;
    }

    /** Hidden on the device. */
    public boolean isUserManaged() {
        return userManaged;
    }
}
