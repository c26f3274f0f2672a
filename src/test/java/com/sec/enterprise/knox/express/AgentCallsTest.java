package com.sec.enterprise.knox.express;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.util.Base64;

import com.sec.enterprise.knox.ccm.ClientCertificateManager;
import com.sec.enterprise.knox.cloudmdm.smdms.agent.AgentManager;
import com.sec.enterprise.knox.cloudmdm.smdms.myknox.MyKnoxService;
import com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.UMCAdmin;
import com.sec.enterprise.knox.express.host.StandInDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

/** What the agent calls in the app: the gateway binder and the content provider. */
@RunWith(RobolectricTestRunner.class)
public class AgentCallsTest {

    private static final String AGENT = AgentManager.MY_KNOX_GLOBAL_AGENT_PACKAGE_NAME;
    private static final String OTHER = "com.example.other";
    private static final int AGENT_UID = 10100;
    private static final int OTHER_UID = 10101;
    private static final String GATEWAY = "com.sec.enterprise.knox.express.contract.MyKnoxManagerGateway";
    private static final int UNENROLL = 0, GET_LOC = 1, INSTALL = 2, UNINSTALL = 3;
    private static final String PROVIDER = "content://com.sec.enterprise.knox.express.provider/";

    private ExpressApp app;
    private Signature agentKey;

    @Before
    public void setUp() throws Exception {
        app = (ExpressApp) RuntimeEnvironment.getApplication();
        try (InputStream in = app.getAssets().open("UMC_JS_AGENT_CERT.PEM")) {
            agentKey = new Signature(CertificateFactory.getInstance("X.509").generateCertificate(in).getEncoded());
        }
        install(AGENT, AGENT_UID, agentKey);
        ClientCertificateManager.profile = null;
    }

    private void install(String pkg, int uid, Signature key) {
        StandInDevice.installPackage(app, pkg, "1.0");
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(pkg);
        info.signatures = new Signature[] {key};
        info.applicationInfo.uid = uid;
        shadowOf(app.getPackageManager()).setNameForUid(uid, pkg);
    }

    /** The service the manifest names for the agent's bind intent, bound as the system binds it. */
    private IBinder bind() {
        Intent bind = new Intent(ServiceForMyKnoxManager.MY_KNOX_MANAGER_SERVICE_INTENT_ACTION)
                .setPackage(app.getPackageName());
        String name = app.getPackageManager().resolveService(bind, 0).serviceInfo.name;
        assertEquals(ServiceForMyKnoxManager.class.getName(), name);
        return Robolectric.buildService(ServiceForMyKnoxManager.class, bind).create().get().onBind(bind);
    }

    /** One gateway transaction from the given uid, on a binder thread while the main looper runs. */
    private Parcel call(int uid, int method, String... args) throws Exception {
        IBinder gateway = bind();
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken(GATEWAY);
        for (String arg : args) {
            data.writeString(arg);
        }
        ShadowBinder.setCallingUid(uid);
        FutureTask<Boolean> binderThread = new FutureTask<>(
                () -> gateway.transact(IBinder.FIRST_CALL_TRANSACTION + method, data, reply, 0));
        new Thread(binderThread).start();
        while (!binderThread.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(binderThread.get());
        reply.readException();
        return reply;
    }

    private Cursor query(String as, String path) {
        MyKnoxExpressContentProvider provider =
                Robolectric.buildContentProvider(MyKnoxExpressContentProvider.class).create().get();
        shadowOf(provider).setCallingPackage(as);
        return app.getContentResolver().query(Uri.parse(PROVIDER + path), null, null, null, null);
    }

    private static String enrollmentInfo(String json) {
        return Base64.encodeToString(json.getBytes(), Base64.NO_WRAP);
    }

    private String agentRow(String as) {
        try (Cursor row = query(as, "umcagentparam")) {
            assertTrue(row.moveToFirst());
            return row.getString(0);
        }
    }

    // ---- gateway (job 21)

    @Test
    public void unenrollRemovesTheInfoRevokesThePoliciesAndDeactivatesTheAdmin() throws Exception {
        MyKnoxExpressContentProvider.saveUmcAgentEnrollInfo(app, AGENT, enrollmentInfo("{}"));
        UMCAdmin.activateUMCAdmin(app);

        assertEquals(1, call(AGENT_UID, UNENROLL, "secret", "device").readInt());
        assertNull(agentRow(AGENT));
        assertTrue(ClientCertificateManager.profile != null
                && ClientCertificateManager.exemptPackages.contains(app.getPackageName()));
        assertFalse(UMCAdmin.isAdminActive(app));
    }

    @Test
    public void getLocGivesTheLastKnownLocation() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(51.5);
        fix.setLongitude(-0.12);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).simulateLocation(fix);

        Parcel reply = call(AGENT_UID, GET_LOC, "GET_LAST");
        assertEquals(1, reply.readInt());
        assertEquals(51.5, Location.CREATOR.createFromParcel(reply).getLatitude(), 0.0);
    }

    @Test
    public void getLocUpdateGivesAFreshFixOverAnOldPreciseOneAndEndsItsThread() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location old = new Location(LocationManager.GPS_PROVIDER);
        old.setLatitude(48.8);
        old.setAccuracy(5);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, old);

        FutureTask<Location> update = new FutureTask<>(() -> new MyKnoxService(app).getLocation("GET_UPDATE"));
        new Thread(update).start();
        GetStartedTest.waitFor(() -> !shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        for (int i = 0; i < 10; i++) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(51.5);
            fix.setAccuracy(20);
            try {
                shadowOf(lm).simulateLocation(fix);
            } catch (RejectedExecutionException listeningEnded) {
                break; // the service has had its ten updates and ended its thread
            }
        }
        assertEquals(51.5, update.get(30, TimeUnit.SECONDS).getLatitude(), 0.0);
        GetStartedTest.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().equals("MYKNOX LOCATION THREAD")));
    }

    @Test
    public void remoteInstallAndUninstallChangeTheStandInPhone() throws Exception {
        File apk = new File(app.getFilesDir(), "agent-download.apk");
        StandInServer.start();
        try (InputStream in = new URL("https://gslb.example/latest").openStream()) {
            Files.write(apk.toPath(), in.readAllBytes());
        } finally {
            StandInServer.stop();
        }
        PackageManager pm = app.getPackageManager();

        assertEquals(1, call(AGENT_UID, INSTALL, apk.getPath()).readInt());
        assertEquals("2.0.0", pm.getPackageInfo(ExpressApp.UMC_PACKAGE_NAME, 0).versionName);
        assertEquals(1, call(AGENT_UID, UNINSTALL, ExpressApp.UMC_PACKAGE_NAME).readInt());
        assertFalse(app.getPackageManager().getInstalledPackages(0).stream()
                .anyMatch(p -> p.packageName.equals(ExpressApp.UMC_PACKAGE_NAME)));
    }

    // ---- caller check

    @Test
    public void callersSignedOtherwiseAreRefusedAndOnlyTheAgentUnenrolls() throws Exception {
        install(OTHER, OTHER_UID, new Signature("0a0b0c0d"));
        try {
            call(OTHER_UID, GET_LOC, "GET_LAST");
            fail();
        } catch (SecurityException expected) {
        }

        install(OTHER, OTHER_UID, StandInDevice.PLATFORM_KEY);
        MyKnoxExpressContentProvider.saveUmcAgentEnrollInfo(app, AGENT, enrollmentInfo("{}"));
        assertEquals(0, call(OTHER_UID, UNENROLL, "secret", "device").readInt());
        assertEquals(enrollmentInfo("{}"), agentRow(AGENT));
    }

    // ---- provider (job 20)

    @Test
    public void providerGivesEachCallerItsOwnRows() {
        MyKnoxExpressContentProvider.saveUmcAgentEnrollInfo(app, AGENT, enrollmentInfo("{\"agent\":1}"));
        MyKnoxExpressContentProvider.saveUmcAgentEnrollInfo(app, OTHER, enrollmentInfo("{\"other\":1}"));

        assertEquals(enrollmentInfo("{\"agent\":1}"), agentRow(AGENT));
        assertEquals(enrollmentInfo("{\"other\":1}"), agentRow(OTHER));
        assertNull(agentRow("com.example.none"));

        try (Cursor launch = query(AGENT, "launchparam")) {
            assertEquals(1, launch.getCount());
            assertEquals(3, launch.getColumnCount());
        }
        assertNull(query(AGENT, "unknown"));
    }
}
