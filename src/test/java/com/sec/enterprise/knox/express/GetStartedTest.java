package com.sec.enterprise.knox.express;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;

import com.sec.enterprise.knox.cloudmdm.smdms.myknox.ui.MyKnoxEnrollmentActivity;
import com.sec.enterprise.knox.cloudmdm.smdms.security.Pinning;
import com.sec.enterprise.knox.cloudmdm.smdms.server.GSLBManager;
import com.sec.enterprise.knox.express.host.StandInDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.net.ssl.X509TrustManager;

import standin.StandInServer;

/** Get Started against the stand-in servers, from the welcome screen. */
@RunWith(RobolectricTestRunner.class)
public class GetStartedTest {

    private ExpressApp app;

    @Before
    public void setUp() {
        app = (ExpressApp) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    @After
    public void tearDown() {
        StandInServer.stop();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // up to 30 s of real time: System.currentTimeMillis() here is the phone's clock, which the app may move
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    private void getStarted() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.start).performClick();
    }

    private boolean enrollmentStarted() {
        Intent started = shadowOf(app).getNextStartedActivity();
        return started != null && started.getComponent() != null
                && started.getComponent().getClassName().equals(MyKnoxEnrollmentActivity.class.getName());
    }

    private boolean dialogShows(int message) {
        return ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                        .equals(app.getString(message));
    }

    @Test
    public void getStartedUpdatesTheUmcAndStartsTheEnrollment() throws Exception {
        StandInServer.start();
        getStarted();

        waitFor(this::enrollmentStarted);
        assertEquals("2.0.0", app.getPackageManager().getPackageInfo(ExpressApp.UMC_PACKAGE_NAME, 0).versionName);
    }

    @Test
    public void withoutThePinningServerGetStartedShowsItsDialog() throws Exception {
        getStarted();
        waitFor(() -> dialogShows(R.string.error_msg_server_conn_failed));
    }

    @Test
    public void aFailedUmcDownloadShowsItsDialog() throws Exception {
        String data = System.getProperty("standin.data");
        Path copy = Files.createTempDirectory("standin-data");
        try (Stream<Path> files = Files.walk(Paths.get(data))) {
            for (Path f : (Iterable<Path>) files::iterator) {
                if (!f.toString().contains("apk/latest")) Files.copy(f, copy.resolve(Paths.get(data).relativize(f)),
                        StandardCopyOption.REPLACE_EXISTING);
            }
        }
        System.setProperty("standin.data", copy.toString());
        try {
            StandInServer.start();
        } finally {
            System.setProperty("standin.data", data);
        }
        getStarted();
        waitFor(() -> dialogShows(R.string.incompleteTryAgain));
    }

    @Test
    public void chinaPhonesAreCheckedAgainstTheDeviceWhitelist() throws Exception {
        StandInServer.start();
        ShadowSystemProperties.override("ro.csc.country_code", "China");
        WelcomeActivity.setNetworkAlertAccepted(app);
        ShadowBuild.setModel("SM-UNLISTED");
        getStarted();
        waitFor(() -> dialogShows(R.string.deviceNotSupport));
    }

    @Test
    public void launchParametersApplyForAllowedDomainsOnlyAndOnce() throws Exception {
        Field downloads = ExpressApp.class.getDeclaredField("DOWNLOAD_DIR");
        downloads.setAccessible(true);
        File file = new File((String) downloads.get(null), "MyKNOXLaunchParams.txt");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "umc-cdn=https://cdn.samsungknox.com|segp-api=https://segp.example|bad".getBytes());

        app.readParams();

        assertEquals("https://cdn.samsungknox.com", GSLBManager.getStoredUrl(app, "umc-cdn"));
        assertNull(GSLBManager.getStoredUrl(app, "segp-api"));
        assertFalse(file.exists());
    }

    @Test
    public void agentUpdateServiceInstallsANewerAgent() throws Exception {
        StandInServer.start();
        String agent = "com.sec.enterprise.knox.cloudmdm.smdms.agent.global.myknox";
        StandInDevice.installPackage(app, agent, "1.0.0");
        Robolectric.buildService(UMCJsAgentInstallCheckService.class).create().startCommand(0, 1);

        waitFor(() -> {
            try {
                return "2.0.0".equals(app.getPackageManager().getPackageInfo(agent, 0).versionName);
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void pinsTrustOnlyTheServersOwnKeyOnTheHostsTheyList() throws Exception {
        StandInServer.start();
        Pinning pinning = Pinning.getInstance(app);
        assertTrue(pinning.queryAndSaveCertificates());
        // the query's thread ends once its reply is handled
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("Pin getter")));
        X509Certificate server = certificate("server.pem"), ca = certificate("ca.pem");

        X509TrustManager listed = (X509TrustManager) pinning.getTrustManagers("https://gslb.example/KnoxGSLB")[0];
        listed.checkServerTrusted(new X509Certificate[] {server, ca}, "RSA");
        assertRefused(listed, new X509Certificate[] {ca});
        assertRefused((X509TrustManager) pinning.getTrustManagers("https://unlisted.example")[0],
                new X509Certificate[] {server, ca});
    }

    private static X509Certificate certificate(String name) throws Exception {
        try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("standin.data"), name))) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    private static void assertRefused(X509TrustManager trust, X509Certificate[] chain) {
        try {
            trust.checkServerTrusted(chain, "RSA");
            fail("trusted");
        } catch (CertificateException e) {
            assertTrue(e.getMessage().startsWith(Pinning.PINNING_EXCEPTION_STRING));
        }
    }

    @Test
    public void versionsCompareTokenByTokenAsNumbers() {
        assertTrue(ExpressApp.isUpdateAvailable("1.10", "1.9"));
        assertTrue(ExpressApp.isUpdateAvailable("1.6.1", "1.6"));
        assertFalse(ExpressApp.isUpdateAvailable("1.6", "1.6.0"));
        assertFalse(ExpressApp.isUpdateAvailable("2.0.0", "2.0.0"));
        assertFalse(ExpressApp.isUpdateAvailable("1.9.9", "2.0"));
    }
}
