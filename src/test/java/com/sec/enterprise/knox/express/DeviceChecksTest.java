/*
 * Runs the app's update check against a simulated phone and reads the first error code the
 * registered listener receives. Each test sets device properties to failing values and restores
 * them, so the order in which the checks run decides which code comes out. The rooted-phone test
 * goes through the Get Started button and reads the dialog instead.
 */
package com.sec.enterprise.knox.express;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Looper;
import android.service.tima.ITimaService;

import com.samsung.android.knox.SemPersonaManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** Get Started's device checks on the stand-in phone, in the order ExpressApp.checkUmcUpdate runs them. */
@RunWith(RobolectricTestRunner.class)
public class DeviceChecksTest {

    private ExpressApp app;
    /**
     * Collects the errorID of every listener callback; check reads only the first one, so any
     * later callbacks from the same run are ignored.
     */
    private final List<Integer> codes = new ArrayList<Integer>();

    @Before
    public void setUp() {
        app = (ExpressApp) RuntimeEnvironment.getApplication();
        app.registerUmcUpdateListener((updateAvailable, errorID) -> codes.add(errorID));
    }

    private int check() {
        codes.clear();
        app.checkUmcUpdate();
        // 0 stands for no callback at all, which none of these tests expects.
        return codes.isEmpty() ? 0 : codes.get(0);
    }

    /**
     * Records the id in both the containers map and the knoxIds map, so the container checks find
     * one existing container with this name.
     */
    private static void addContainer(int id, String name) {
        SemPersonaManager.containers.put(id, name);
        SemPersonaManager.knoxIds.put(1, id);
    }

    @Test
    public void getStartedOnARootedPhoneShowsTheRootedDialog() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // This keyStore3InitResult is a value the tamper check rejects, as the rooted-dialog text
        // asserted below shows.
        ITimaService.Stub.keyStore3InitResult = 65548;
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();

        welcome.findViewById(R.id.start).performClick();
        // Idling runs the work posted by the click, including showing the dialog, before the
        // latest dialog is read.
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.device_rooted, app.getString(R.string.app_name)),
                shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void eachFailedCheckGivesItsOwnCode() {
        // SDK_INT 26 is rejected as unsupported and 25 passes, so the later checks are reached
        // only once the version is restored.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 26);
        assertEquals(ExpressApp.ERROR_DEVICE_NOT_SUPPORTED, check());
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);

        // This uid fails the user check; 10123 is restored afterwards so that the network check is
        // reached.
        ShadowProcess.setUid(1010123);
        assertEquals(ExpressApp.ERROR_IN_GUEST_USER, check());
        ShadowProcess.setUid(10123);

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the check fails here; nothing is restored because the test ends.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals(ExpressApp.ERROR_NO_NETWORK, check());
    }

    @Test
    public void deviceChecksRunInTheirOrder() {
        // secure folder preloaded comes before the tamper check
        SemPersonaManager.userManaged = true;
        // The user-managed flag and a rejected tamper result are both set. Getting not-supported
        // instead of rooted shows the folder check runs first.
        ITimaService.Stub.keyStore3InitResult = 65549;
        assertEquals(ExpressApp.ERROR_DEVICE_NOT_SUPPORTED, check());
        SemPersonaManager.userManaged = false;
        // tampering comes before the container checks
        addContainer(150, "Workspace");
        // With one container and a one-slot limit, tampering still wins while it is set. Once it
        // is cleared the full slot is reported, and raising the limit to two leaves only the
        // existing-container code.
        SemPersonaManager.maxContainers = 1;
        assertEquals(ExpressApp.ERROR_DEVICE_ROOTED, check());
        ITimaService.Stub.keyStore3InitResult = 0;
        // no free container slot comes before an existing container
        assertEquals(ExpressApp.ERROR_MAX_CONTAINER, check());
        SemPersonaManager.maxContainers = 2;
        assertEquals(ExpressApp.ERROR_ALREADY_EXIST, check());
    }

    @Test
    public void aPhoneWithoutTheUmcPackageIsNotSupported() {
        // Removing the package gives the same not-supported code as the version test, so that code
        // alone does not tell which check failed.
        shadowOf(app.getPackageManager()).removePackage(ExpressApp.UMC_PACKAGE_NAME);
        assertEquals(ExpressApp.ERROR_DEVICE_NOT_SUPPORTED, check());
    }
}
