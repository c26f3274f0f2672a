// Stand-in for the vendor's device class android.app.enterprise.RestrictionPolicy, with only the
// members the app calls. Not the vendor's code.
package android.app.enterprise;

public class RestrictionPolicy {

    /** Device state, shared by every instance. */
    public static boolean homeKeyEnabled = true;
    public static boolean cameraEnabled = true;
    public static boolean usbDebuggingEnabled = true;

    public boolean setHomeKeyState(boolean enable) {
        homeKeyEnabled = enable;
        return true;
    }

    public boolean setCameraState(boolean enable) {
        cameraEnabled = enable;
        return true;
    }

    public boolean setUsbDebuggingEnabled(boolean enable) {
        usbDebuggingEnabled = enable;
        return true;
    }
}
