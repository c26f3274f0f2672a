package com.sec.enterprise.knox.express;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.enterprise.ApplicationPolicy;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.UserManager;

import com.samsung.android.knox.SemPersonaManager;
import com.samsung.android.knox.myknoxexpress.wrapperlibrary.PackageInstallerWrapper;
import com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.UMCAdmin;
import com.sec.enterprise.knox.cloudmdm.smdms.utilities.Utils;
import com.sec.enterprise.knox.express.host.StandInDevice;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * UMCAdmin, GuardService, ContainerReceiver, WelcomeActivityII and MyKnoxPowerSaverReceiver on the
 * stand-in phone.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceComponentsTest {

    private static final int CONTAINER = 150;
    private ExpressApp app;

    @Before
    public void setUp() {
        app = (ExpressApp) RuntimeEnvironment.getApplication();
    }

    private void createContainer(String name) {
        SemPersonaManager.containers.put(CONTAINER, name);
        SemPersonaManager.knoxIds.put(1, CONTAINER);
        shadowOf((UserManager) app.getSystemService("user")).addUser(CONTAINER, name, 0);
    }

    private int state(Class<?> activity) {
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, activity));
    }

    @Test
    public void umcAdminLocksUninstallAndClearDataWhileActive() {
        UMCAdmin.activateUMCAdmin(app);
        assertTrue(UMCAdmin.isAdminActive(app));
        assertTrue(ApplicationPolicy.uninstallationDisabled.contains(app.getPackageName()));
        assertTrue(ApplicationPolicy.clearDataBlackList.contains(app.getPackageName()));

        UMCAdmin.deactivateUMCAdmin(app);
        assertFalse(UMCAdmin.isAdminActive(app));
        assertFalse(ApplicationPolicy.uninstallationDisabled.contains(app.getPackageName()));
        assertFalse(ApplicationPolicy.clearDataBlackList.contains(app.getPackageName()));
    }

    @Test
    public void guardServiceRunsOnlyWhilePriorityIsRaised() {
        GuardService.increaseProcessPriority(app);
        assertEquals(GuardService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        GuardService.backToNormalPriority(app);
        assertEquals(GuardService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void setupOfTheSecondContainerSwapsTheLauncherEntries() {
        createContainer("KNOX II");
        new ContainerReceiver().onReceive(app, new Intent("com.sec.knox.SETUP_COMPLETE"));

        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state(WelcomeActivityII.class));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(WelcomeActivity.class));
    }

    @Test
    public void secondEntryOpensTheContainerThroughTheSwitcher() {
        createContainer("KNOX II");
        WelcomeActivityII entry = Robolectric.buildActivity(WelcomeActivityII.class).setup().get();

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(WelcomeActivity.INTENT_ENTER_KNOX_CONTAINER, started.getAction());
        assertEquals("com.sec.knox.switcher", started.getPackage());
        assertTrue(entry.isFinishing());
    }

    @Test
    public void secondEntryWithoutAContainerJustCloses() {
        WelcomeActivityII entry = Robolectric.buildActivity(WelcomeActivityII.class).setup().get();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(entry.isFinishing());
    }

    @Test
    public void removalOfOurContainerStartsThePartnerRemoval() {
        createContainer("Workspace");
        new ContainerReceiver().onReceive(app, new Intent(Intent.ACTION_USER_REMOVED)
                .putExtra(Intent.EXTRA_USER_HANDLE, CONTAINER));
        assertTrue(app.getExpressAppHandler().hasMessages(1));
    }

    @Test
    public void aRemovalStartedFromAnotherRemovalsResultHearsItsOwnResult() throws Exception {
        CountDownLatch second = new CountDownLatch(1);
        PackageInstallerWrapper.remove(app, "com.example.first", result ->
                PackageInstallerWrapper.remove(app, "com.example.second", done -> second.countDown()));
        assertTrue(second.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void bootWithoutMigrationDeactivatesTheAdmin() {
        UMCAdmin.activateUMCAdmin(app);
        new ContainerReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertFalse(UMCAdmin.isAdminActive(app));
    }

    @Test
    public void packageUpdateStartsTheAgentUpdateCheckOnlyWithTheAgentInstalled() {
        new ContainerReceiver().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertNull(shadowOf(app).getNextStartedService());

        StandInDevice.installPackage(app, "com.sec.enterprise.knox.cloudmdm.smdms.agent.global.myknox", "1.0.0");
        new ContainerReceiver().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertEquals(UMCJsAgentInstallCheckService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void powerSaverTurnedOffClosesThePowerSaverDialog() {
        shadowOf(app.getSystemService(PowerManager.class)).setIsPowerSaveMode(true);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.start).performClick();
        assertTrue(Utils.getPowerDialogBox().isShowing());

        app.sendBroadcast(new Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Utils.getPowerDialogBox().isShowing());

        shadowOf(app.getSystemService(PowerManager.class)).setIsPowerSaveMode(false);
        app.sendBroadcast(new Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(Utils.getPowerDialogBox());
    }
}
