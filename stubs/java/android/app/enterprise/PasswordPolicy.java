// Stand-in for the vendor's device class android.app.enterprise.PasswordPolicy; the app only
// passes it around.
package android.app.enterprise;

public class PasswordPolicy {
}
