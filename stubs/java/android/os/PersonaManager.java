// Stand-in for the vendor's device class android.os.PersonaManager (the "persona" service of the
// older platform), with only the members the app calls. Not the vendor's code. Container names
// are those of the matching users in UserManager.
package android.os;

import android.content.pm.PersonaInfo;

import java.util.ArrayList;
import java.util.List;

public class PersonaManager {

    /** Device state, shared by every instance: the containers on the device. */
    public static final ArrayList<PersonaInfo> personas = new ArrayList<>();
    /** A vendor-managed user (Secure Folder preloaded). */
    public static boolean userManaged;

    /** With excludeRemoving, containers being removed are left out. */
    public List<PersonaInfo> getPersonas(boolean excludeRemoving) {
        ArrayList<PersonaInfo> result = new ArrayList<>();
        for (PersonaInfo info : personas) {
            if (!(excludeRemoving && info.removing)) {
                result.add(info);
            }
        }
        return result;
    }

    /** Hidden on the device. */
    public boolean isUserManaged() {
        return userManaged;
    }
}
