package com.sec.enterprise.knox.express;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.text.Html;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.LinearLayout;

import com.samsung.android.knox.SemPersonaManager;
import com.sec.enterprise.knox.EnterpriseKnoxManager;
import com.sec.enterprise.knox.cloudmdm.smdms.myknox.EulaManager;
import com.sec.enterprise.knox.cloudmdm.smdms.myknox.MyKnoxManager;
import com.sec.enterprise.knox.cloudmdm.smdms.myknox.ui.MyKnoxEmailSelectionFragment;
import com.sec.enterprise.knox.cloudmdm.smdms.myknox.ui.MyKnoxEnrollmentActivity;
import com.sec.enterprise.knox.cloudmdm.smdms.myknox.ui.MyKnoxEulaPromptFragment;
import com.sec.enterprise.knox.cloudmdm.smdms.myknox.ui.MyKnoxEulaWebViewActivity;
import com.sec.enterprise.knox.cloudmdm.smdms.security.CertificateValidator;
import com.sec.enterprise.knox.cloudmdm.smdms.security.CloudMDMSecurity;
import com.sec.enterprise.knox.cloudmdm.smdms.server.GSLBManager;
import com.sec.enterprise.knox.cloudmdm.smdms.server.MDMManager;
import com.sec.enterprise.knox.cloudmdm.smdms.server.NetworkOperation;
import com.sec.enterprise.knox.cloudmdm.smdms.server.models.mdm.Device;
import com.sec.enterprise.knox.cloudmdm.smdms.utilities.Utils;
import com.sec.enterprise.knox.express.host.StandInDevice;

import com.squareup.okhttp.ConnectionPool;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/** The enrollment screens up to the licence check, from Get Started against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class EnrollmentTest {

    private ExpressApp app;
    private WelcomeActivity welcome;
    private ActivityController<MyKnoxEnrollmentActivity> ui;
    private final List<Intent> others = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        EnrollmentProcess.fresh();
        StandInServer.start();
        app = (ExpressApp) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    @After
    public void tearDown() {
        EnterpriseKnoxManager.version = EnterpriseKnoxManager.EnterpriseKnoxSdkVersion.KNOX_ENTERPRISE_SDK_VERSION_2_8;
        StandInServer.stop();
    }

    /** Hands the manager's screen requests to the enrollment activity, as the system would. */
    private void pump() {
        ui = EnrollmentProcess.showScreens(app, ui, others);
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // up to 30 s of real time; System.currentTimeMillis() here is the phone's clock
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            pump();
            Thread.sleep(50);
            // the phone's clock moves on as the test waits (the software check starts after 2 s)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
        assertTrue(condition.getAsBoolean());
    }

    private Fragment screen() {
        return ui == null ? null : ui.get().getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private View view(int id) {
        return screen().getView().findViewById(id);
    }

    /** Get Started, as the user taps it: device checks, pinning query, UMC update, then the enrollment. */
    private void getStarted() {
        if (welcome == null) {
            welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        }
        welcome.findViewById(R.id.start).performClick();
    }

    private static String state() {
        Object state = ReflectionHelpers.getStaticField(MyKnoxManager.class, "mState");
        return state.toString();
    }

    /** The EULA screen once its documents are loaded. */
    private void startToEula() throws InterruptedException {
        getStarted();
        waitFor(() -> screen() instanceof MyKnoxEulaPromptFragment && screen().getView() != null
                && ((LinearLayout) view(R.id.dynamicEulaContainer)).getChildCount() > 0);
    }

    private List<CheckBox> eulaBoxes() {
        LinearLayout list = (LinearLayout) view(R.id.dynamicEulaContainer);
        List<CheckBox> boxes = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            boxes.add(list.getChildAt(i).findViewById(R.id.checkBoxAgree));
        }
        return boxes;
    }

    private void toEmailScreen() throws InterruptedException {
        startToEula();
        screen().getView().findViewWithTag("checkall").performClick();
        view(R.id.mk_bottom_button_next).performClick();
        waitFor(() -> screen() instanceof MyKnoxEmailSelectionFragment);
    }

    private void type(String email) {
        TextView field = (TextView) view(R.id.new_email);
        field.performClick();
        field.setText(email);
    }

    /** The PIN (206) or password (207) dialog's view, or null while it is not shown. */
    private View dialog(String tag) {
        DialogFragment f = ui == null ? null : (DialogFragment) ui.get().getFragmentManager().findFragmentByTag(tag);
        if (f == null || !f.isAdded() || f.getDialog() == null) return null;
        return f.getView() != null ? f.getView() : f.getDialog().getWindow().getDecorView();
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private void enterPin(String pin) {
        int[] boxes = {R.id.pin1, R.id.pin2, R.id.pin3, R.id.pin4};
        for (int i = 0; i < boxes.length; i++) {
            ((TextView) dialog(PIN).findViewById(boxes[i])).setText(i < pin.length() ? pin.substring(i, i + 1) : "");
        }
    }

    /** Waits for the dialog with the given message. */
    private AlertDialog waitForDialog(int message) throws InterruptedException {
        return waitForDialog(app.getString(message));
    }

    private AlertDialog waitForDialog(String message) throws InterruptedException {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** A new user's run: typed address, the PIN from the mail, enrollment up to its end. */
    private void newUserRun(String email) throws InterruptedException {
        toEmailScreen();
        type(email);
        view(R.id.mk_bottom_button_next).performClick();
        waitFor(() -> dialog(PIN) != null);
        enterPin(StandInServer.issuedPin(email));
        dialog(PIN).findViewById(R.id.ok).performClick();
        waitForDialog(R.string.error_msg_license);
    }

    private static final String PIN = "PIN_VERIFICATION_FRAGMENT";
    private static final String PASSWORD = "PASSWORD_VERIFICATION_FRAGMENT";

    /** Adds a container while the enrollment waits before its software check (Get Started refuses one made before). */
    private void containerMadeDuringTheCheck(int max) throws InterruptedException {
        SemPersonaManager.containers.clear();
        SemPersonaManager.knoxIds.clear();
        SemPersonaManager.maxContainers = 2;
        getStarted();
        waitFor(() -> state().equals("STATE_MY_KNOX_ENROLLMENT"));
        SemPersonaManager.containers.put(150, "Workspace");
        SemPersonaManager.knoxIds.put(1, 150);
        SemPersonaManager.maxContainers = max;
    }

    @Test
    public void softwareCheckOnSdk23AsksForAnUpdateRefusesTheDeviceAndCountsContainers() throws Exception {
        EnterpriseKnoxManager.version = EnterpriseKnoxManager.EnterpriseKnoxSdkVersion.KNOX_ENTERPRISE_SDK_VERSION_2_3;
        ShadowBuild.setVersionIncremental("G930FXXU1A00"); // the PDA version, below the whitelist's "AAA"
        getStarted();
        waitForDialog(R.string.mk_software_update_required).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> state().equals("STATE_MY_KNOX_IDLE"));
        assertEquals("android.settings.SETTINGS", others.get(others.size() - 1).getAction());

        ShadowSystemProperties.override("ro.csc.sales_code", "XEU"); // listed with flag X
        getStarted();
        waitForDialog(Html.fromHtml(app.getString(R.string.alert_not_yet_supported, app.getString(R.string.contact_link))).toString())
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> state().equals("STATE_MY_KNOX_IDLE"));

        ShadowSystemProperties.override("ro.csc.sales_code", StandInDevice.SALES_CODE);
        ShadowBuild.setVersionIncremental("G930FXXU8EVG3");
        containerMadeDuringTheCheck(1);
        waitForDialog(app.getString(R.string.error_max_containers, app.getString(R.string.app_name)) + "\n\n - Workspace")
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        containerMadeDuringTheCheck(2);
        waitForDialog(R.string.error_msg_unknown);
    }

    @Test
    public void softwareCheckWithoutNetworkLetsTheDevicePass() throws Exception {
        EnterpriseKnoxManager.version = EnterpriseKnoxManager.EnterpriseKnoxSdkVersion.KNOX_ENTERPRISE_SDK_VERSION_2_3;
        getStarted();
        waitFor(() -> state().equals("STATE_MY_KNOX_ENROLLMENT"));
        GSLBManager.removeStoredUrl(GSLBManager.UMC_SERVICE, app); // the check must look the address up
        StandInServer.stop(); // and finds no network
        waitFor(() -> screen() instanceof MyKnoxEulaPromptFragment);
    }

    @Test
    public void learnMoreOpensThatEulaAndCancelEndsTheEnrollment() throws Exception {
        startToEula();
        ((LinearLayout) view(R.id.dynamicEulaContainer)).getChildAt(1).findViewById(R.id.eulaLearnmore).performClick();
        pump();
        Intent detail = others.get(others.size() - 1);
        MyKnoxEulaWebViewActivity page = Robolectric.buildActivity(MyKnoxEulaWebViewActivity.class, detail).setup().get();
        WebView web = page.findViewById(R.id.eulaWebView);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Stand-in licence terms served"));
        shadowOf(web).pushEntryToHistory("file:///android_asset/"); // the EULA
        shadowOf(web).pushEntryToHistory("https://eula.example/EULA/KLMS/more.html"); // a page reached from it
        page.onBackPressed(); // goes back in the page and keeps the screen
        assertFalse(page.isFinishing());

        view(R.id.mk_bottom_button_previous).performClick();
        waitFor(() -> state().equals("STATE_MY_KNOX_IDLE"));
        assertTrue(ui.get().isFinishing());
    }

    @Test
    public void aFailedEulaDownloadIsTriedAgainOnTheNextStart() throws Exception {
        ReflectionHelpers.setStaticField(EulaManager.class, "eulaState", EulaManager.EULA_STATE.EULA_IS_NOT_READY); // as in a new process
        StandInServer.stop(); // the network goes away: the EULA download fails
        ConnectionPool.getDefault().evictAll();
        app.startEnrollmentNoUMC(ExpressApp.PROGRAM_MY_KNOX, null, null);
        waitForDialog(R.string.error_msg_network).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> state().equals("STATE_MY_KNOX_IDLE") && ui.get().isFinishing());
        ui = null;
        StandInServer.start();
        startToEula();
    }

    @Test
    public void aPendingDialogIsShownAgainWhenTheScreenIsRecreated() throws Exception {
        startToEula();
        MyKnoxManager.getInstance().onNetworkOperationFailure(NetworkOperation.CHALLENGE_USER, NetworkOperation.ReturnCode.FAILURE, 404);
        waitForDialog(R.string.error_msg_not_found);
        ShadowAlertDialog.reset();
        ui.recreate();
        waitForDialog(R.string.error_msg_not_found);
    }

    @Test
    public void eulaAgreeNeedsEveryMandatoryBoxAndWritesTheFlags() throws Exception {
        startToEula();
        List<CheckBox> boxes = eulaBoxes();
        assertEquals(2, boxes.size());
        View agree = view(R.id.mk_bottom_button_next);
        assertFalse(agree.isEnabled());
        boxes.get(0).performClick();
        assertFalse(agree.isEnabled());
        boxes.get(1).performClick();
        assertTrue(agree.isEnabled());

        agree.performClick();
        waitFor(() -> screen() instanceof MyKnoxEmailSelectionFragment);
        assertTrue(Utils.isKnoxContainerEulaShown(app) && Utils.isKlmEulaShown(app));
    }

    @Test
    public void emailScreenTakesADeviceAccountOrATypedAddressAndRefusesAMalformedOne() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        shadowOf(AccountManager.get(app)).addAccount(new Account("ann@example.com", "com.example"));
        toEmailScreen();
        View next = view(R.id.mk_bottom_button_next);
        assertFalse(next.isEnabled());
        type("bob@");
        assertFalse(next.isEnabled());
        type("bob@example.com"); // typed addresses are sent in the other tests
        assertTrue(next.isEnabled());

        LinearLayout detected = (LinearLayout) view(R.id.email_detected_list);
        assertEquals(1, detected.getChildCount());
        detected.getChildAt(0).findViewById(R.id.detected_email).performClick();
        next.performClick();
        waitFor(() -> dialog(PIN) != null);
        assertEquals("ann@example.com", text(dialog(PIN), R.id.email));
        assertTrue(StandInServer.issuedPin("ann@example.com") != null);
    }

    @Test
    public void emailScreenShownAgainHoldsTheAddressItIsHanded() throws Exception {
        toEmailScreen();
        type("fay@example.com");
        StandInServer.stop(); // the network goes away: the PIN request fails
        ConnectionPool.getDefault().evictAll();
        view(R.id.mk_bottom_button_next).performClick();
        waitForDialog(R.string.error_msg_server_conn_failed).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StandInServer.start();
        Fragment before = screen();
        getStarted(); // the manager shows the e-mail screen again with the address it was given
        waitFor(() -> screen() instanceof MyKnoxEmailSelectionFragment && screen() != before && screen().getView() != null);
        assertEquals("fay@example.com", text(screen().getView(), R.id.new_email));
        view(R.id.mk_bottom_button_next).performClick();
        waitFor(() -> dialog(PIN) != null);
    }

    @Test
    public void pinScreenRefusesShortAndWrongPinsAndAnExistingAccountGetsThePasswordScreen() throws Exception {
        toEmailScreen();
        type("cem@example.com");
        view(R.id.mk_bottom_button_next).performClick();
        waitFor(() -> dialog(PIN) != null);
        String pin = StandInServer.issuedPin("cem@example.com");
        enterPin(pin.substring(0, 3));
        assertFalse(dialog(PIN).findViewById(R.id.ok).isEnabled());
        enterPin(String.format("%04d", (Integer.parseInt(pin) + 1) % 10000));
        dialog(PIN).findViewById(R.id.ok).performClick();
        waitForDialog(R.string.error_msg_wrong_pin);

        enterPin(pin);
        dialog(PIN).findViewById(R.id.ok).performClick();
        waitForDialog(R.string.error_msg_license);
        // the account now exists: the next run asks for its password
        toEmailScreen();
        type("cem@example.com");
        view(R.id.mk_bottom_button_next).performClick();
        waitFor(() -> dialog(PASSWORD) != null);
        assertEquals("cem@example.com", text(dialog(PASSWORD), R.id.email));
    }

    @Test
    public void aPinThatCannotBeSentGoesBackToTheChallenge() throws Exception {
        toEmailScreen();
        type("gus@example.com");
        view(R.id.mk_bottom_button_next).performClick();
        waitFor(() -> dialog(PIN) != null);
        enterPin(StandInServer.issuedPin("gus@example.com"));
        StandInServer.stop(); // the network goes away: the account request fails in transport
        ConnectionPool.getDefault().evictAll();
        dialog(PIN).findViewById(R.id.ok).performClick();
        waitForDialog(R.string.error_msg_server_conn_failed); // the new PIN request fails as well
        String requesting = app.getString(R.string.mk_wait_requesting_pin);
        assertEquals(2, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog
                && requesting.equals(String.valueOf(shadowOf((ProgressDialog) d).getMessage()))).count());
    }

    @Test
    public void licenceCheckOnTheEnrollmentReplyEndsANewUsersRun() throws Exception {
        newUserRun("dan@example.com");
        assertEquals("STATE_MY_KNOX_IDLE", state());
        assertTrue(MDMManager.getInstance().getDevice().getLicenses().isEmpty());
    }

    @Test
    public void passwordScreenRefusesAWrongPasswordAndEnrollsWithTheMdm() throws Exception {
        newUserRun("eve@example.com");
        toEmailScreen();
        type("eve@example.com");
        view(R.id.mk_bottom_button_next).performClick();
        waitFor(() -> dialog(PASSWORD) != null);
        TextView link = dialog(PASSWORD).findViewById(R.id.forgot_password);
        assertEquals("https://gslb.example/my?username=eve%40example.com",
                ((Spanned) link.getText()).getSpans(0, link.length(), URLSpan.class)[0].getURL());
        TextView password = dialog(PASSWORD).findViewById(R.id.password);
        password.setText("wrong");
        dialog(PASSWORD).findViewById(R.id.ok).performClick();
        waitForDialog(R.string.error_msg_wrong_password);

        password.setText(StandInServer.password("eve@example.com"));
        dialog(PASSWORD).findViewById(R.id.ok).performClick();
        waitForDialog(R.string.error_msg_license);
        // the CSR's certificate from the MDM is stored with its key
        assertTrue(MDMManager.getInstance().getDevice().getKeyPair() != null);
    }

    @Test
    public void emailCheckRefusesMalformedAddresses() {
        assertTrue(Utils.isValidEmailAndroid("a.b+c@mail.example.co.uk"));
        for (String bad : new String[] {null, "", "bob", "bob@", "@example.com", "bob@example", "bob@@example.com",
                "bob smith@example.com", "bob@example..com"}) {
            assertFalse(bad, Utils.isValidEmailAndroid(bad));
        }
    }

    @Test
    public void errorCodesMapToTheirMessagesAndOnlyAConflictEndsTheEnrollment() throws Exception {
        toEmailScreen();
        Object[][] cases = {
            {NetworkOperation.CHALLENGE_USER, 404, R.string.error_msg_not_found},
            {NetworkOperation.CREATE_ACCOUNT, 401, R.string.error_msg_wrong_pin},
            {NetworkOperation.CHALLENGE_USER, 8801, R.string.error_msg_server_pinning_problem},
            {NetworkOperation.CHALLENGE_USER, 500, R.string.error_msg_server_conn_failed},
            {NetworkOperation.ENROLL_DEVICE, NetworkOperation.CONNECTION_TIMEOUT, R.string.error_msg_mdm_server},
        };
        for (Object[] c : cases) {
            MyKnoxManager.getInstance().onNetworkOperationFailure((NetworkOperation) c[0], NetworkOperation.ReturnCode.FAILURE, (Integer) c[1]);
            waitForDialog((Integer) c[2]);
            assertEquals("STATE_MY_KNOX_ENROLLMENT", state());
        }
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MyKnoxManager.getInstance().onNetworkOperationFailure(NetworkOperation.ENROLL_DEVICE, NetworkOperation.ReturnCode.FAILURE, 500);
        waitForDialog(R.string.error_msg_network);
        MyKnoxManager.getInstance().onNetworkOperationFailure(NetworkOperation.ENROLL_DEVICE, NetworkOperation.ReturnCode.FAILURE, 409);
        waitForDialog(R.string.error_msg_already_enrolled);
        waitFor(() -> state().equals("STATE_MY_KNOX_IDLE"));
    }

    private static Device.DeviceLicense licence(String title, String key) {
        Device.DeviceLicense l = new Device.DeviceLicense();
        l.setTitle(title);
        l.setKey(key);
        return l;
    }

    @Test
    public void licenceNeedsBothKeysAndTheMdmCertificateItsDates() throws Exception {
        MyKnoxManager manager = MyKnoxManager.initializeInstance(app, "MY_KNOX");
        Device device = new Device();
        ReflectionHelpers.setField(MDMManager.getInstance(), "device", device);
        List<List<Device.DeviceLicense>> refused = Arrays.asList(new ArrayList<>(),
                Arrays.asList(licence("KLM", "k1")),
                Arrays.asList(licence("KLM", "k1"), licence("ELM", "")),
                Arrays.asList(licence("klm", "k1"), licence("elm", "e1")));
        for (List<Device.DeviceLicense> licences : refused) {
            device.setLicenses(licences);
            assertFalse((Boolean) ReflectionHelpers.callInstanceMethod(manager, "checkLicenses"));
        }

        CloudMDMSecurity security = CloudMDMSecurity.getInstance(app);
        security.init();
        long now = System.currentTimeMillis(), day = 86_400_000L;
        String expired = StandInServer.issued(new Date(now - 9 * day), new Date(now - day));
        String notYet = StandInServer.issued(new Date(now + day), new Date(now + 9 * day));
        String valid = StandInServer.issued(new Date(now - day), new Date(now + day));
        // dates are checked with the chain: an expired or not yet valid certificate is refused
        assertEquals(CloudMDMSecurity.CERT_STORAGE_FAILED, security.storeMDMCertificate(expired, "p1"));
        assertEquals(CloudMDMSecurity.CERT_STORAGE_FAILED, security.storeMDMCertificate(notYet, "p1"));
        assertEquals(CloudMDMSecurity.CERT_STORAGE_FAILED, security.storeMDMCertificate("not a certificate", "p1"));
        assertEquals(CloudMDMSecurity.CERT_STORED, security.storeMDMCertificate(valid, "p1"));
        assertTrue(security.getMDMCertificate("p1") != null);
    }

    @Test
    public void mdmChecksRefuseAChainWithAnUnreadableServerCertificateAndDataOfAnUnknownMdm() throws Exception {
        long now = System.currentTimeMillis(), day = 86_400_000L;
        String valid = StandInServer.issued(new Date(now - day), new Date(now + day));
        // the server certificate comes first: one cut short leaves nothing to check, whatever follows it
        assertFalse(CertificateValidator.validateCertificateChain(
                "-----BEGIN CERTIFICATE-----MIIB-----END CERTIFICATE-----\n" + valid));
        assertFalse(CloudMDMSecurity.getInstance(app).verifyData("data", "00", "unknown"));
    }
}
