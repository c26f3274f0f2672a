// Stand-in for the vendor's device class android.content.pm.PersonaInfo (a container of the older
// platform), with only the members the app reads. Not the vendor's code.
package android.content.pm;

public class PersonaInfo {
    public int id;
    public String type;
    public boolean isBBCContainer;
    public boolean isSecureFolder;
    /** Being removed: left out of PersonaManager.getPersonas(true). */
    public boolean removing;

    public PersonaInfo(int id, String type) {
        this.id = id;
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
