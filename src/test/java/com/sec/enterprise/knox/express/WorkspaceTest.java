/*
 * Exercises the enrollment screens against StandInServer, from application selection through
 * workspace creation to the agent's reply. behindTheLicenceCheck makes the calls the earlier
 * screens make: launch parameters, certificate pins, the account challenge and creation, and
 * device enrollment. It then asks the manager for the selection screen. The manager keeps its
 * state and screens in statics, which the helpers read by reflection, and screen holds the
 * activity controller that showScreens keeps current. The sent and dialog helpers call showScreens
 * on every call, so each poll inside waitFor also brings up any screen the manager has requested.
 * The agent's reply is played by broadcasting the stop-UI intent with a status code.
 */
package com.sec.enterprise.knox.express;

import static com.sec.enterprise.knox.express.GetStartedTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.enterprise.ApplicationPolicy;
import android.app.enterprise.EnterpriseDeviceManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.PowerManager;
import android.util.Base64;
import android.widget.GridView;
import android.widget.TextView;

import com.samsung.android.knox.SemPersonaManager;
import com.sec.enterprise.knox.cloudmdm.smdms.agent.AgentManager;
import com.sec.enterprise.knox.cloudmdm.smdms.myknox.MyKnoxManager;
import com.sec.enterprise.knox.cloudmdm.smdms.myknox.ui.MyKnoxEnrollmentActivity;
import com.sec.enterprise.knox.cloudmdm.smdms.myknox.ui.MyKnoxWorkspaceCreationFragment;
import com.sec.enterprise.knox.cloudmdm.smdms.myknox.ui.RuntimePermissionDialog;
import com.sec.enterprise.knox.cloudmdm.smdms.security.Pinning;
import com.sec.enterprise.knox.cloudmdm.smdms.server.GSLBManager;
import com.sec.enterprise.knox.cloudmdm.smdms.server.MDMManager;
import com.sec.enterprise.knox.cloudmdm.smdms.server.ProxyManager;
import com.sec.enterprise.knox.cloudmdm.smdms.server.models.gateway.ProfileInfo;
import com.sec.enterprise.knox.express.host.StandInDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import standin.StandInServer;

/**
 * Application selection, workspace creation and the agent's reply. The stand-in MDM hands out no
 * licence keys, so these runs begin where a passed licence check leaves the manager.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkspaceTest {

    /**
     * The package that workspace creation installs, makes a device admin and sends the launch
     * intent to.
     */
    private static final String AGENT = "com.sec.enterprise.knox.cloudmdm.smdms.agent.global.myknox";

    private ExpressApp app;
    /**
     * Controller of the enrollment activity. It is null until the first showScreens, and a test
     * sets it back to null when it wants the finished one dropped.
     */
    private ActivityController<MyKnoxEnrollmentActivity> screen;

    @Before
    public void setUp() throws Exception {
        // Started before each test, and tearDown stops it again.
        StandInServer.start();
        app = (ExpressApp) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        EnrollmentProcess.fresh(); // singletons of an earlier test's app
    }

    @After
    public void tearDown() {
        StandInServer.stop();
    }

    /** Account and device made by the stand-in servers, then the screen a passed licence check shows. */
    private void behindTheLicenceCheck() throws Exception {
        // The nanosecond suffix gives each run an address the server has not seen before.
        String email = "user" + System.nanoTime() + "@standin.example";
        // what Get Started did before: launch parameters (given here) read, pins fetched
        File params = new File((String) ReflectionHelpers.getStaticField(ExpressApp.class, "DOWNLOAD_DIR"),
                "MyKNOXLaunchParams.txt");
        // The download directory may not exist in a fresh run, so it is created before the file is
        // written.
        params.getParentFile().mkdirs();
        Files.write(params.toPath(), "umc-cdn=https://cdn.standin.example".getBytes());
        // readParams picks up the umc-cdn entry written just above.
        app.readParams();
        assertTrue(Pinning.getInstance(app).queryAndSaveCertificates());
        app.startEnrollmentNoUMC(ExpressApp.PROGRAM_MY_KNOX, null, null);
        ProxyManager proxy = ReflectionHelpers.getStaticField(MyKnoxManager.class, "gProxyManager");
        // The challenge makes the server record a PIN for this address, which the test then reads
        // back from the server's private pins map.
        proxy.challengeUser(app, email, ProxyManager.CHALLENGE_PIN);
        Map<String, String> pins = ReflectionHelpers.getStaticField(StandInServer.class, "pins");
        // The PIN appears asynchronously, so the test waits until the map holds one for this
        // address.
        waitFor(() -> pins.containsKey(email));
        proxy.createAccount(app, email, "", ExpressApp.PROGRAM_MY_KNOX, pins.get(email));
        waitFor(() -> proxy.getAccountInfo() != null);
        ProfileInfo profile = proxy.getProfileInfo();
        // Credentials have the form email:initialPassword, and NO_WRAP keeps line breaks out of
        // their base64 form.
        String creds = email + ":" + proxy.getAccountInfo().getInitialPassword();
        // The MDM address comes from the profile returned by account creation.
        MDMManager.getInstance().setUrl(profile.getMdmUrl());
        MDMManager.getInstance().enrollDevice(profile, app, "", email,
                Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP));
        waitFor(() -> MDMManager.getInstance().getDevice() != null);
        // Only the request is made here; the following showScreens puts it on screen and stores
        // the controller.
        MyKnoxManager.getInstance().getUserInterface().showApplicationSelectionScreen();
        showScreens();
    }

    private void showScreens() {
        screen = EnrollmentProcess.showScreens(app, screen, new ArrayList<>());
    }

    /**
     * Gives the first recorded broadcast with this action, or null if none went out. showScreens
     * runs first on every call.
     */
    private Intent sent(String action) {
        showScreens();
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(sent.getAction())) {
                return sent;
            }
        }
        return null;
    }

    /**
     * mState is read by reflection and compared by its string form, such as STATE_MY_KNOX_IDLE.
     */
    private String state() {
        return ReflectionHelpers.getStaticField(MyKnoxManager.class, "mState").toString();
    }

    /**
     * Gives null when no alert dialog has been shown since the last ShadowAlertDialog.reset.
     */
    private AlertDialog dialog() {
        showScreens();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private void workspaceCreated() throws Exception {
        // An empty selection is enough to move on to workspace creation.
        MyKnoxManager.getInstance().onApplicationsSelected(new ArrayList<String>());
        waitFor(() -> sent("com.sec.enterprise.knox.cloudmdm.smdms.agent.ENROLLMENT_INTENT") != null);
    }

    /** The agent's part: it builds the container and tells the app how that went. */
    private void agentReports(int code) {
        // Registers container 150 under id 1, as the agent would have built it, before the status
        // code is reported.
        SemPersonaManager.containers.put(150, "Workspace");
        SemPersonaManager.knoxIds.put(1, 150);
        app.sendBroadcast(new Intent(FinalizeFreshEnrollmentReceiver.STOP_UI_intentAction).putExtra(FinalizeFreshEnrollmentReceiver.STOP_UI_EXTRA_KEY, code));
    }

    // job 13
    @Test
    public void selectionScreenHandsTheChosenAppsOn() throws Exception {
        // A launcher activity of another package, so the selection grid has exactly one entry.
        ComponentName notes = new ComponentName("com.example.notes", "com.example.notes.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(notes);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(notes, launcher);
        behindTheLicenceCheck();

        GridView grid = screen.get().findViewById(R.id.gridview);
        assertEquals(1, grid.getCount());
        // Clicking position 0 selects the notes app before Next hands the selection on.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        screen.get().findViewById(R.id.mk_bottom_button_next).performClick();

        waitFor(() -> sent("com.sec.enterprise.knox.intent.action.LAUNCH_APP") != null);
        // The chosen packages travel in LAUNCH_APP as a string list extra.
        assertEquals(Arrays.asList("com.example.notes"), sent("com.sec.enterprise.knox.intent.action.LAUNCH_APP")
                .getStringArrayListExtra("com.sec.enterprise.knox.intent.extra.EXTRA_CONTAINER_APPLICATIONS"));
    }

    // job 14
    @Test
    public void workspaceCreationInstallsTheAgentAndHandsItTheEnrollment() throws Exception {
        behindTheLicenceCheck();
        workspaceCreated();

        assertTrue(screen.get().getFragmentManager().findFragmentByTag("WORKSPACE_CREATION_FRAGMENT")
                instanceof MyKnoxWorkspaceCreationFragment);
        assertTrue(ShadowDialog.getLatestDialog() instanceof RuntimePermissionDialog); // location
        // The agent ends at 2.0.0, active as an admin through its AdminReceiver and holding
        // granted permissions.
        assertEquals("2.0.0", app.getPackageManager().getPackageInfo(AGENT, 0).versionName);
        assertTrue(EnterpriseDeviceManager.activeAdmins.contains(new ComponentName(AGENT, AGENT + ".AdminReceiver")));
        assertTrue(ApplicationPolicy.grantedPermissions.containsKey(AGENT));
        Intent launch = sent("com.sec.enterprise.knox.intent.action.LAUNCH_APP");
        assertEquals(AGENT, launch.getPackage());
        // The launch intent must also carry an update URL for the agent.
        assertNotNull(launch.getStringExtra("com.sec.enterprise.knox.intent.extra.UPDATE_URL"));

        MyKnoxExpressContentProvider provider = Robolectric.setupContentProvider(MyKnoxExpressContentProvider.class);
        // The provider is queried as if the agent were the caller.
        shadowOf(provider).setCallingPackage(AGENT);
        try (Cursor info = provider.query(Uri.parse("content://com.sec.enterprise.knox.express.provider/umcagentparam"),
                null, null, null, null)) {
            assertTrue(info.moveToFirst());
            // Column 0 holds base64-encoded JSON, which must contain the enrolled device's id.
            String json = new String(Base64.decode(info.getString(0), Base64.DEFAULT));
            assertTrue(json, json.contains(MDMManager.getInstance().getDevice().getId()));
        }
    }

    // job 15
    @Test
    public void agentsStopUiEndsTheFlow() throws Exception {
        behindTheLicenceCheck();
        workspaceCreated();
        agentReports(0);

        // Status 0 returns the manager to idle, finishes the screen and sets the saved screen
        // state back to 0.
        waitFor(() -> state().equals("STATE_MY_KNOX_IDLE"));
        assertTrue(screen.get().isFinishing());
        assertEquals(0, FinalizeFreshEnrollmentReceiver.readCurrentScreenState());
    }

    // job 16
    @Test
    public void cancelOnTheSelectionScreenAsksAndEndsTheEnrollment() throws Exception {
        behindTheLicenceCheck();
        // Previous on the selection screen asks for confirmation with the cancel-setup message.
        screen.get().findViewById(R.id.mk_bottom_button_previous).performClick();
        AlertDialog close = dialog();
        assertEquals(app.getString(R.string.mk_cancel_setup_message), message(close));
        // Confirming ends the enrollment, and showScreens is run again so the activity acts on the
        // idle state.
        close.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        showScreens();

        assertEquals("STATE_MY_KNOX_IDLE", state());
        assertTrue(screen.get().isFinishing());
    }

    // rules of job 14: a failed agent lookup asks to retry, and its observer goes with it
    @Test
    public void failedAgentLookupAsksToRetryAndLeavesNoObserver() throws Exception {
        behindTheLicenceCheck();
        // The server goes down after the licence check, so the agent lookup gets no answer.
        StandInServer.stop();
        MyKnoxManager.getInstance().onApplicationsSelected(new ArrayList<String>());

        waitFor(() -> dialog() != null && message(dialog()).equals(app.getString(R.string.error_msg_network)));
        // The GSLB manager's observers list must be empty after the failure, so no observer is
        // left waiting for a later lookup.
        assertTrue(((List<?>) ReflectionHelpers.getField(GSLBManager.getInstance(), "observers")).isEmpty());
        // Brought back up before the test ends; tearDown then stops it, as in every other test.
        StandInServer.start();
    }

    // rules of job 14: the agent must carry the agent's key, or else the platform's
    @Test
    public void agentSignatureCheckTakesTheAgentOrPlatformKeyOnly() throws Exception {
        AgentManager agents = AgentManager.getInstance(app);
        Signature agentKey;
        // The agent key is the encoded certificate read from apk.pem, in the directory named by
        // the standin.data system property.
        try (InputStream pem = Files.newInputStream(Paths.get(System.getProperty("standin.data"), "apk.pem"))) {
            agentKey = new Signature(CertificateFactory.getInstance("X.509").generateCertificate(pem).getEncoded());
        }
        // A short arbitrary signature that matches neither key.
        Signature other = new Signature("0a0b0c0d");
        assertTrue(agents.compareAgentSignature(new Signature[] {agentKey}));
        // Adding an unknown second signature next to the agent key makes the agent check fail.
        assertFalse(agents.compareAgentSignature(new Signature[] {agentKey, other}));
        assertTrue(agents.compareSystemSignature(new Signature[] {StandInDevice.PLATFORM_KEY}));
        assertFalse(agents.compareSystemSignature(new Signature[] {other}));
    }

    // rules of job 15: the agent's error codes
    @Test
    public void agentsErrorCodesGiveTheirDialogs() throws Exception {
        behindTheLicenceCheck();
        // Pairs of status code and expected message: codes 1 and 2 give the invalid-licence
        // message, 3 and 7 the network one.
        int[][] codes = {{1, R.string.error_msg_invalid_license}, {2, R.string.error_msg_invalid_license},
                {3, R.string.error_msg_network}, {7, R.string.error_msg_network}};
        for (int[] code : codes) {
            // Cleared each round, so dialog() finds only the dialog for the current code.
            ShadowAlertDialog.reset();
            // what finalizeEnrollment leaves for the agent's reply
            FinalizeFreshEnrollmentReceiver.enableReceiver(app);
            FinalizeFreshEnrollmentReceiver.saveCurrentScreenState(MyKnoxManager.CurrentScreen.WORKSPACE_CREATION.getValue());
            agentReports(code[0]);
            waitFor(() -> dialog() != null);
            assertEquals(app.getString(code[1]), message(dialog()));
        }
    }

    // rules of job 16: back on the only screen cancels, back on the workspace screen is ignored,
    // the power-saver dialog's Cancel closes the screen and resets the manager
    @Test
    public void backAndPowerSaverFollowTheScreens() throws Exception {
        app.startEnrollmentNoUMC(ExpressApp.PROGRAM_MY_KNOX, null, null);
        showScreens();
        // Back on this first screen leaves the manager idle and finishes the activity.
        screen.get().onBackPressed();
        showScreens();
        assertEquals("STATE_MY_KNOX_IDLE", state());
        assertTrue(screen.get().isFinishing());
        // The finished controller is dropped, so the next showScreens is not handed it.
        screen = null;

        behindTheLicenceCheck();
        // Moves on to the workspace screen, where Back must leave the creation fragment in place.
        MyKnoxManager.getInstance().getUserInterface().showWorkspaceCreationScreen();
        showScreens();
        screen.get().onBackPressed();
        showScreens();
        assertTrue(screen.get().getFragmentManager().findFragmentById(R.id.fragment_container)
                instanceof MyKnoxWorkspaceCreationFragment);

        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsPowerSaveMode(true);
        // Pausing and resuming the activity makes it look at power saver again and show the
        // dialog.
        screen.pause().resume();
        AlertDialog saver = dialog();
        assertEquals(app.getString(R.string.power_saver_message), message(saver));
        // Cancel on the power-saver dialog finishes the screen and returns the manager to idle.
        saver.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        showScreens();
        assertTrue(screen.get().isFinishing());
        assertEquals("STATE_MY_KNOX_IDLE", state());
    }
}
