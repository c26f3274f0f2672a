package com.sec.enterprise.knox.express;

import static com.sec.enterprise.knox.express.GetStartedTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.admin.DeviceAdminReceiver;
import android.app.enterprise.ApplicationPolicy;
import android.app.enterprise.EnterpriseDeviceManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.UserManager;
import android.util.Base64;

import com.google.gson.JsonParser;
import com.samsung.android.knox.SemPersonaManager;
import com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.UMCAdmin;
import com.sec.enterprise.knox.cloudmdm.smdms.server.GSLBManager;
import com.sec.enterprise.knox.express.host.StandInDevice;
import com.sec.enterprise.knox.express.migration.FinalizeEnrollmentReceiver;
import com.sec.enterprise.knox.express.migration.MigrationEngine;
import com.sec.enterprise.knox.express.migration.MigrationReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

import standin.StandInServer;

/** Job 25: migration over the partner package, driven by the broadcasts of the device and the agent. */
@RunWith(RobolectricTestRunner.class)
public class MigrationTest {

    private static final String PARTNER = "com.samsung.knoxpb.mdm";
    private static final String AGENT = MigrationEngine.MY_KNOX_JS_AGENT_PACKAGE_NAME;
    private static final String ENROLL = "com.sec.enterprise.knox.cloudmdm.smdms.agent.ENROLLMENT_INTENT";
    private static final String SERIAL = "R58STANDIN01"; // ril.serialnumber of the stand-in phone
    private ExpressApp app;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        app = (ExpressApp) RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) app.getSystemService("alarm"));
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE); // kept from the older version
        StandInDevice.installPackage(app, PARTNER, "1.0");
    }

    @After
    public void tearDown() {
        StandInServer.stop();
    }

    /** The partner's container, as the device keeps it. */
    private void createContainer() {
        SemPersonaManager.containers.put(150, "KNOX");
        SemPersonaManager.knoxIds.put(1, 150);
        shadowOf((UserManager) app.getSystemService("user")).addUser(150, "KNOX", 0);
    }

    private int state() {
        return MigrationEngine.readStateNumberFromPersistent(app, 0);
    }

    private boolean inProgress() {
        return ReflectionHelpers.getStaticField(MigrationEngine.class, "mInProgress");
    }

    private int enabled(Class<?> receiver) {
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, receiver));
    }

    private long sent(String action) {
        return new ArrayList<>(shadowOf(app).getBroadcastIntents()).stream()
                .filter(i -> action.equals(i.getAction())).count();
    }

    /** Stage 1 ran (its own install is locked) and ended without holding the engine. */
    private void waitForStage1Relaxed() throws InterruptedException {
        waitFor(() -> ApplicationPolicy.installationDisabled.contains(app.getPackageName())
                && !inProgress() && !UMCAdmin.isAdminActive(app));
        assertEquals(1, state());
    }

    @Test
    public void updateOverThePartnerMovesTheAccountToTheAgentInThreeStages() throws Exception {
        StandInServer.start();
        StandInServer.keepEnrolled("user@example.com", SERIAL);
        createContainer();

        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        waitFor(() -> state() == 2 && sent(ENROLL) == 1);
        assertTrue(UMCAdmin.isAdminActive(app));
        assertTrue(EnterpriseDeviceManager.activeAdmins.contains(new ComponentName(AGENT, AGENT + ".AdminReceiver")));
        assertTrue(ApplicationPolicy.installationDisabled.contains(app.getPackageName()));
        assertTrue(ApplicationPolicy.grantedPermissions.containsKey(app.getPackageName()));
        assertEquals("2.0.0", app.getPackageManager().getPackageInfo(ExpressApp.UMC_PACKAGE_NAME, 0).versionName);
        assertEquals("2.0.0", app.getPackageManager().getPackageInfo(AGENT, 0).versionName);
        String info = app.getSharedPreferences("ContentProviderPreference", 0)
                .getString(AGENT + "?KEY_UMC_AGENT_ENROLLMENT_INFO", null);
        // the key pair of the CSR goes to the agent with the enrollment info
        assertTrue(JsonParser.parseString(new String(Base64.decode(info, 0))).getAsJsonObject()
                .get("keyPair").isJsonObject());

        app.sendBroadcast(new Intent(FinalizeEnrollmentReceiver.MIGRATION_FINALIZE_ACK_ACTION));
        waitFor(() -> state() == 3 && !inProgress() && !UMCAdmin.isAdminActive(app));
        assertFalse(ApplicationPolicy.uninstallationDisabled.contains(app.getPackageName()));
        assertEquals(null, alarms.peekNextScheduledAlarm());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, enabled(MigrationReceiver.class));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, enabled(FinalizeEnrollmentReceiver.class));
    }

    @Test
    public void withoutThePhoneStatePermissionTheUpdateStillMovesTheAccount() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE); // taken back in the settings
        StandInServer.start();
        StandInServer.keepEnrolled("user@example.com", SERIAL);
        createContainer();

        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        waitFor(() -> state() == 2 && sent(ENROLL) == 1);
    }

    @Test
    public void partnerWithoutAContainerLosesItsAdminAndIsRemoved() throws Exception {
        ActivityInfo admin = new ActivityInfo();
        admin.packageName = PARTNER;
        admin.name = PARTNER + ".Admin";
        shadowOf(app.getPackageManager()).addOrUpdateReceiver(admin);
        ComponentName adminName = new ComponentName(PARTNER, admin.name);
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(adminName,
                new IntentFilter(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED));
        EnterpriseDeviceManager.activeAdmins.add(adminName);

        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        waitFor(() -> !MigrationReceiver.isPackageExisted(app, PARTNER));
        assertFalse(EnterpriseDeviceManager.activeAdmins.contains(adminName));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, enabled(MigrationReceiver.class));
        assertEquals(0, state());
    }

    @Test
    public void failedProxyLookupEndsStage1AndTheAlarmAndTheBootResumeFromTheSavedState() throws Exception {
        // an older version left the lookup of the download server; the UMC is new enough
        GSLBManager.saveUrl("umc-cdn", "https://gslb.example:443", app);
        StandInDevice.installPackage(app, ExpressApp.UMC_PACKAGE_NAME, "2.0.0");
        createContainer();

        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED)); // no server answers
        waitForStage1Relaxed();

        StandInServer.start();
        StandInServer.keepEnrolled("user@example.com", SERIAL);
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        waitFor(() -> state() == 2 && sent(ENROLL) == 1);

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        waitFor(() -> sent(ENROLL) == 2);
        assertEquals(2, state());
    }

    @Test
    public void refusalsRelaxThePoliciesOnly() throws Exception {
        StandInServer.start(); // keeps no account of this phone
        createContainer();
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        waitForStage1Relaxed();

        // the agent reports a failed finalisation in stage 2
        MigrationEngine.saveStateNumberToPersistent(app, 2);
        FinalizeEnrollmentReceiver.enableFinalizeEnrollmentReceiver(app);
        UMCAdmin.activateUMCAdmin(app);
        app.sendBroadcast(new Intent(FinalizeEnrollmentReceiver.MIGRATION_FINALIZE_ACK_ACTION)
                .putExtra("MIGRATION_FINALIZE_ACK_EXTRA_STATUS_CODE", 1));
        waitFor(() -> !UMCAdmin.isAdminActive(app));
        assertEquals(2, state());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, enabled(FinalizeEnrollmentReceiver.class));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, enabled(MigrationReceiver.class));
    }
}
