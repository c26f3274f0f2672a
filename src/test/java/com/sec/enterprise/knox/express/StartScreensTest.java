/*
 * Checks the start screens and the application's start-up. It covers the welcome screen's button
 * and licence link, the licence page, the network consent dialog for one country code, the
 * permission and power-saver paths of Get Started, and whether onCreate keeps the device admin.
 * Activities are built with Robolectric, and results are read from shadows: started intents,
 * requested permissions, the latest dialog and whether an activity is finishing. Dialog button
 * clicks can post work to the main looper, so tests idle it before checking the outcome.
 */
package com.sec.enterprise.knox.express;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.PowerManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.sec.enterprise.knox.cloudmdm.smdms.myknox.ui.RuntimePermissionDialog;
import com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.UMCAdmin;
import com.sec.enterprise.knox.cloudmdm.smdms.utilities.Utils;
import com.sec.enterprise.knox.express.migration.MigrationEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class StartScreensTest {

    @Test
    public void welcomeScreenShowsGetStartedAndOpensTheLicenceFromItsLink() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();

        assertEquals("Get Started", ((Button) welcome.findViewById(R.id.start)).getText().toString());
        welcome.findViewById(R.id.tv_open_source_license).performClick();

        // The link click starts LicenseActivity, which the shadow records as the next started
        // activity.
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(LicenseActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(((TextView) welcome.findViewById(R.id.tv_open_source_license)).getText().length() > 0);
    }

    @Test
    public void licenceScreenShowsTheLicencePageAndUpClosesIt() {
        LicenseActivity licence = Robolectric.buildActivity(LicenseActivity.class).setup().get();

        WebView page = licence.findViewById(R.id.licenseView);
        // The page is loaded from the app's assets through the android_asset file URL.
        assertEquals("file:///android_asset/license.html", shadowOf(page).getLastLoadedUrl());
        // android.R.id.home is the action bar's Up item.
        shadowOf(licence).clickMenuItem(android.R.id.home);
        assertTrue(licence.isFinishing());
    }

    @Test
    public void appStartDeactivatesTheAdminUnlessAMigrationIsUnderWay() {
        ExpressApp app = (ExpressApp) RuntimeEnvironment.getApplication();
        UMCAdmin.activateUMCAdmin(app);
        // onCreate is called directly on the running application, to repeat start-up with a
        // different saved state.
        app.onCreate();
        assertFalse(UMCAdmin.isAdminActive(app));

        UMCAdmin.activateUMCAdmin(app);
        // With a migration state saved, start-up leaves the admin active.
        MigrationEngine.saveStateNumberToPersistent(app, 1);
        app.onCreate();
        assertTrue(UMCAdmin.isAdminActive(app));
    }

    @Test
    public void chinaPhonesAskOnceForNetworkUseAndCancelCloses() {
        // The override makes every activity in this test see the "China" country code, which
        // brings up the network consent dialog.
        ShadowSystemProperties.override("ro.csc.country_code", "China");
        WelcomeActivity first = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // Declining finishes the screen and saves no acceptance, so the next instance asks again.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(first.isFinishing());

        Robolectric.buildActivity(WelcomeActivity.class).setup();
        AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(first.getString(R.string.use_network_connections), shadowOf(consent).getTitle().toString());
        consent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The acceptance is saved where a later instance reads it.
        assertTrue(WelcomeActivity.getNetworkAlertAccepted(first));

        // After the reset, a null latest dialog proves that the third instance showed no consent
        // dialog.
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void getStartedAsksForThePhonePermissionThenSendsToSettingsAndStopsOnPowerSaver() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // This test grants no phone permission, so the first click requests READ_PHONE_STATE.
        welcome.findViewById(R.id.start).performClick();
        assertEquals(Manifest.permission.READ_PHONE_STATE,
                shadowOf(welcome).getLastRequestedPermission().requestedPermissions[0]);

        welcome.findViewById(R.id.start).performClick(); // asked before, no rationale: never ask again
        assertTrue(ShadowDialog.getLatestDialog() instanceof RuntimePermissionDialog);
        // A denial fed back under the same request code finishes the screen.
        welcome.onRequestPermissionsResult(shadowOf(welcome).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.READ_PHONE_STATE}, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(welcome.isFinishing());

        // Power saver is switched on before the next instance is built, so its Get Started click
        // shows the power-saver dialog.
        shadowOf(welcome.getSystemService(PowerManager.class)).setIsPowerSaveMode(true);
        WelcomeActivity again = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        again.findViewById(R.id.start).performClick();
        assertEquals(again.getString(R.string.power_saver_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        Utils.dismissAndResetAlertDialogBox(); // the dialog is kept in a static that outlives this test's window
    }
}
