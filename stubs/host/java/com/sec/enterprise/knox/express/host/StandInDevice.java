// The host's part of the stand-in device: makes Robolectric the vendor phone that the app supports.
// Used by the start and the tests; not the vendor's code. The device's state lives in the stand-in
// classes under stubs/java; this only sets the host up so that the app's own checks pass as written.
// It also registers the phone's system CA store ("AndroidCAStore", CaStore).
package com.sec.enterprise.knox.express.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.SystemServiceRegistry;
import android.app.enterprise.ApplicationPolicy;
import android.app.enterprise.EnterpriseDeviceManager;
import android.content.Context;
import android.content.IntentSender;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageInfo;
import android.content.pm.PackageParser;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Environment;
import android.os.PersonaManager;
import android.service.tima.ITimaService;

import com.samsung.android.knox.SemPersonaManager;
import com.sec.enterprise.knox.express.ExpressApp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;



import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.shadows.ShadowPackageParser;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;


public final class StandInDevice {

    /** The platform key that signs the "android" package and, on the supported phone, this app. */
    public static final Signature PLATFORM_KEY = new Signature("0102030405060708");
    public static final String UMC_VERSION = "1.5.0";
    public static final String MODEL = "SM-G930F";
    public static final String SALES_CODE = "BTU";

    private StandInDevice() {
    }

    public static void install(Context context) {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);

        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .signatures = new Signature[] {PLATFORM_KEY};
        PackageInfo system = new PackageInfo();
        system.packageName = "android";
        system.signatures = new Signature[] {PLATFORM_KEY};
        shadowOf(context.getPackageManager()).installPackage(system);
        installPackage(context, ExpressApp.UMC_PACKAGE_NAME, UMC_VERSION);

        // a fresh phone: no container, no admin, untampered
        SemPersonaManager.containers.clear();
        SemPersonaManager.knoxIds.clear();
        SemPersonaManager.removing.clear();
        SemPersonaManager.maxContainers = 2;
        SemPersonaManager.userManaged = false;
        PersonaManager.personas.clear();
        PersonaManager.userManaged = false;
        EnterpriseDeviceManager.activeAdmins.clear();
        EnterpriseDeviceManager.nonRemovableAdmins.clear();
        ApplicationPolicy.clearDataBlackList.clear();
        ApplicationPolicy.uninstallationDisabled.clear();
        ApplicationPolicy.installationDisabled.clear();
        ApplicationPolicy.grantedPermissions.clear();
        ITimaService.Stub.keyStore3InitResult = 0;
        ITimaService.Stub.ccmRegistered.clear();

        registerSystemService("persona", Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? new SemPersonaManager() : new PersonaManager());
        registerSystemService("enterprise_policy", new EnterpriseDeviceManager(context));

        ShadowServiceManager.addBinderService("tima", ITimaService.class, new ITimaService.Stub());

        ShadowBuild.setModel(MODEL);
        ShadowSystemProperties.override("ro.product.model", MODEL);
        ShadowSystemProperties.override("ro.csc.sales_code", SALES_CODE);
        ShadowSystemProperties.override("ro.csc.country_code", "UK");
        ShadowSystemProperties.override("ro.csc.countryiso_code", "GB");
        ShadowSystemProperties.override("ril.serialnumber", "R58STANDIN01");
        ShadowSystemProperties.override("ro.build.PDA", "G930FXXU8EVG3");
        ShadowBuild.setVersionIncremental("G930FXXU8EVG3"); // Build's PDA version, as the property
        ShadowSystemProperties.override("ro.build.type", "user");
        if (Security.getProvider(CaStore.PROVIDER) == null) {
            Security.addProvider(new Provider(CaStore.PROVIDER, "1.0", "system CA store of the stand-in phone") {
                {
                    put("KeyStore.AndroidCAStore", CaStore.class.getName());
                }
            });
        }
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 19, 1 << 19);
    }

    public static void installPackage(Context context, String packageName, String versionName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = versionName;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    /** Takes the vendor services out again before Robolectric resets the service registry. */
    public static void uninstall() {
        systemServiceFetchers().remove("persona");
        systemServiceFetchers().remove("enterprise_policy");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> systemServiceFetchers() {
        return (Map<String, Object>) ReflectionHelpers.getStaticField(SystemServiceRegistry.class,
                "SYSTEM_SERVICE_FETCHERS");
    }

    /** Makes getSystemService(name) answer with the given vendor service, in every context. */
    private static void registerSystemService(String name, final Object service) {
        Class<?> fetcher = ReflectionHelpers.loadClass(StandInDevice.class.getClassLoader(),
                "android.app.SystemServiceRegistry$ServiceFetcher");
        Object proxy = Proxy.newProxyInstance(fetcher.getClassLoader(), new Class<?>[] {fetcher},
                (p, method, args) -> service);
        systemServiceFetchers().put(name, proxy);
    }

    /**
     * The phone's system CA store ("AndroidCAStore"), read-only: the certificates of the JVM's trust
     * store (javax.net.ssl.trustStore, which holds the stand-in CA).
     */
    public static class CaStore extends KeyStoreSpi {
        static final String PROVIDER = "StandInCaStore";
        private KeyStore store;

        @Override
        public void engineLoad(InputStream in, char[] password) throws IOException {
            try {
                store = KeyStore.getInstance(System.getProperty("javax.net.ssl.trustStoreType", "PKCS12"));
                String file = System.getProperty("javax.net.ssl.trustStore");
                String pass = System.getProperty("javax.net.ssl.trustStorePassword", "");
                if (file == null) {
                    store.load(null, null);
                } else {
                    try (InputStream trust = new FileInputStream(file)) {
                        store.load(trust, pass.toCharArray());
                    }
                }
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            try {
                return store.getCertificate(alias);
            } catch (KeyStoreException e) {
                return null;
            }
        }

        @Override
        public Enumeration<String> engineAliases() {
            try {
                return store.aliases();
            } catch (KeyStoreException e) {
                return Collections.emptyEnumeration();
            }
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return engineGetCertificate(alias) != null;
        }

        @Override
        public int engineSize() {
            return Collections.list(engineAliases()).size();
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return engineContainsAlias(alias);
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            try {
                return store.getCertificateAlias(cert);
            } catch (KeyStoreException e) {
                return null;
            }
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            return null;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineDeleteEntry(String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineStore(OutputStream out, char[] password) {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * A committed install session on the stand-in phone: the written APK is read, its package,
     * version and components are recorded as installed, and the session finishes with that result; an unreadable
     * APK fails. robolectric.properties names this shadow.
     */
    @Implements(PackageInstaller.Session.class)
    public static class InstallSession extends ShadowPackageInstaller.ShadowSession {

        private final ByteArrayOutputStream apk = new ByteArrayOutputStream();

        @Implementation
        @Override
        protected OutputStream openWrite(String name, long offsetBytes, long lengthBytes) throws IOException {
            final OutputStream session = super.openWrite(name, offsetBytes, lengthBytes);
            return new FilterOutputStream(apk) {
                @Override
                public void close() throws IOException {
                    session.close();
                }
            };
        }

        @Implementation
        @Override
        protected void commit(IntentSender statusReceiver) {
            // what super.commit does but its report: the session is reported once, below
            ReflectionHelpers.setField(this, "statusReceiver", statusReceiver);
            if (ReflectionHelpers.<Boolean>getField(this, "outputStreamOpen")) {
                throw new SecurityException("OutputStream still open");
            }
            Context context = RuntimeEnvironment.getApplication();
            PackageParser.Package parsed = null;
            try {
                File file = File.createTempFile("session", ".apk");
                Files.write(file.toPath(), apk.toByteArray());
                parsed = ShadowPackageParser.callParsePackage(file.toPath());
                file.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
            int sessionId = ReflectionHelpers.getField(this, "sessionId");
            ShadowPackageInstaller installer = ReflectionHelpers.getField(this, "shadowPackageInstaller");
            if (parsed == null) {
                installer.setSessionFails(sessionId);
            } else {
                // the package with its components and their intent filters, as the phone would
                shadowOf(context.getPackageManager()).addPackageInternal(parsed);
                installer.setSessionSucceeds(sessionId);
            }
        }
    }

    /**
     * The hidden deletePackage on the stand-in phone takes the package off at once and tells the
     * observer, if one is given. robolectric.properties names this shadow.
     */
    @Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
    public static class PackageRemoval extends ShadowApplicationPackageManager {

        @Implementation
        @Override
        protected void deletePackage(String packageName, IPackageDeleteObserver observer, int flags) {
            if (observer == null) {
                deletePackage(packageName);
            } else {
                super.deletePackage(packageName, observer, flags);
                doPendingUninstallCallbacks();
            }
        }
    }
}
