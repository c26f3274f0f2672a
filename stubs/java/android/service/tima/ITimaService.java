// Stand-in for the vendor's TIMA (tamper-detection) service interface, under the names the app's
// reflection helpers use (android.service.tima.ITimaService and its Stub). Not the vendor's code.
// Register a Stub as the "tima" service; it answers in-process.
package android.service.tima;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

import java.util.HashMap;

public interface ITimaService extends IInterface {

    int KeyStore3_init();

    int ccmRegisterForDefaultCertificate(int uid, String name, String initPassword, boolean trustedBoot);

    class Stub extends Binder implements ITimaService {
        private static final String DESCRIPTOR = "android.service.tima.ITimaService";

        /** Device state: the KeyStore3_init result; 0 is an untampered device. */
        public static int keyStore3InitResult = 0;
        /** uid to name of the callers registered for the default certificate. */
        public static final HashMap<Integer, String> ccmRegistered = new HashMap<>();

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** Null for a null binder or one that is not a TIMA service. */
        public static ITimaService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof ITimaService ? (ITimaService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public int KeyStore3_init() {
            return keyStore3InitResult;
        }

        /** -1 when the caller has registered already. */
        @Override
        public int ccmRegisterForDefaultCertificate(int uid, String name, String initPassword, boolean trustedBoot) {
            return ccmRegistered.put(uid, name) == null ? 0 : -1;
        }
    }
}
