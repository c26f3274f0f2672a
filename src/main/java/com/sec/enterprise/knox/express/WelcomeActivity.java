/*
 * Entry screen that either forwards straight into an existing container or shows a welcome layout
 * whose start button leads into enrollment. On resume, when Utils.isChina reports true, a
 * network-consent dialog may block the screen until accepted; acceptance is stored in shared
 * preferences. Tapping start checks power-saver mode and the phone-state permission, then shows a
 * progress dialog and asks ExpressApp for an update check, registering this activity as the
 * listener. The result arrives in onStatus, which either hands off to ExpressToEnrollmentBridge or
 * posts an error through mHandler so a dialog is shown on the main thread. A static reference to
 * the live instance is kept for other classes and cleared on destroy.
 */
package com.sec.enterprise.knox.express;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.samsung.android.knox.libknoxwrapper.EnterpriseKnoxManagerWrapper;
import com.sec.enterprise.knox.cloudmdm.smdms.core.PermissionManager;
import com.sec.enterprise.knox.cloudmdm.smdms.myknox.MyKnoxManager;
import com.sec.enterprise.knox.cloudmdm.smdms.myknox.ui.MyKnoxEnrollmentActivity;
import com.sec.enterprise.knox.cloudmdm.smdms.myknox.ui.RuntimePermissionDialog;
import com.sec.enterprise.knox.cloudmdm.smdms.server.GSLBManager;
import com.sec.enterprise.knox.cloudmdm.smdms.utilities.Utils;
import com.sec.enterprise.knox.express.migration.MigrationReceiver;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Implements UmcUpdateListener so ExpressApp can report the update-check result to onStatus.
 */
@SuppressLint({ "HandlerLeak", "InlinedApi" })
public class WelcomeActivity extends Activity implements ExpressApp.UmcUpdateListener {
    private static final String TAG = "MyKNOX:WelcomeActivity";

    // Set only when onCreate takes the layout path, so it stays null when the activity forwards to
    // the container; cleared in onDestroy. The start button passes it to the power-saver dialog.
    private static WelcomeActivity thisActivityInstance = null;

    // Message code handled by mHandler; it is the only code ever sent.
    private static final int SHOW_ERROR_POP_UP = 0;
    // Matched in onRequestPermissionsResult to recognise the phone-state permission request.
    private static final int REQUEST_CODE_ASK_PHONE_PERMISSION = 124;

    // The action used to start MyKNOX container
    public static final String INTENT_ENTER_KNOX_CONTAINER = "com.sec.knox.action.start_myknox";

    // Non-cancelable progress shown while the update check runs; null after removeProgressDialog.
    private ProgressDialog mProgress = null;
    // Kept so onResume can dismiss the settings prompt when the user returns, for example from the
    // app settings page.
    private RuntimePermissionDialog mPermissionAlertDialog = null;

    // Name of the shared-preferences file holding the network consent flag.
    private static final String NETWORK_ALERT_ACCEPT_PREF = "network_alert_accept_pref";
    private Button mGetStarted;

    // Non-null while the network consent dialog is up; every dismissal path resets it so onResume
    // can show the dialog again if consent was not given.
    private AlertDialog.Builder mNetworkAlertDialogBuilder = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "@onCreate WelcomeActivity");

        // Try to start the MyKNOX container as a new task if any. 
        if (Utils.isEasyRemoveSupportedPlatform() && ExpressApp.isMyKnoxContainerCreated()) {
            // Forwards and finishes; mExpApp, the layout and the static instance all stay unset on
            // this path.
            startMyKNOXContainer();
        } else {
            // The theme is set before setupLayout calls setContentView so the no-action-bar style
            // applies to the inflated views.
            setTheme(R.style.MyKnoxAppThemeNoActionBar);
            if (getActionBar() != null) {
                getActionBar().hide();
            }
            mExpApp = ExpressApp.getExpressAppInstance();
            // Orientation and the tablet flag come from resources, so they vary with device
            // qualifiers; isTablet later decides whether the start icon is tinted white.
            setRequestedOrientation(getResources().getInteger(R.integer.defaultOrientation));
            isTablet = getResources().getBoolean(R.bool.isTablet);

            // Stored server-lookup preferences are cleared each time the welcome screen is
            // created.
            GSLBManager.clearSharedPrefs(ExpressApp.getInstance().getApplicationContext());

            setupLayout();

            // Published only after the layout is set up.
            thisActivityInstance = this;
        }
    }

    // Returns null before onCreate's layout path has run, on the forwarding path, and after
    // onDestroy.
    public static WelcomeActivity getInstance() {
        return thisActivityInstance;
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume() WelcomeActivity");
        super.onResume();

        // Returning from app settings must not leave the stale permission prompt on top.
        removePermissionDialog();

        // A power-saver dialog left open from an earlier start tap is dismissed and reset.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Utils.getPowerDialogBox() != null && Utils.getPowerDialogBox().isShowing()) {
                Utils.dismissAndResetAlertDialogBox();
            }
        }

        if (Utils.isChina(WelcomeActivity.this)) {
            // Checking the builder first keeps a second dialog from stacking on each resume while
            // one is still showing.
            if (mNetworkAlertDialogBuilder == null) {


                // Once consent has been stored, the dialog is not shown again.
                if (!getNetworkAlertAccepted(WelcomeActivity.this)) {
                    // Show alert dialog and set the mNetworkAlertDialogBuilder accordingly
                    mNetworkAlertDialogBuilder = new AlertDialog.Builder(WelcomeActivity.this, R.style.Common_Dialog);
                    mNetworkAlertDialogBuilder
                            .setTitle(getResources().getString(R.string.use_network_connections))
                            .setMessage(getResources().getString(R.string.need_to_use_network_connections,
                                    getResources().getString(R.string.app_name)))
                            .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                // Consent is written only on the positive button; every other path
                                // finishes the activity.
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // Clear the dialog builder reference in helper variable
                                    mNetworkAlertDialogBuilder = null;
                                    setNetworkAlertAccepted(WelcomeActivity.this);
                                }
                            })
                            .setNegativeButton(getResources().getString(R.string.mk_cancel), new DialogInterface.OnClickListener() {
                                // If user taps negative button the application is terminated
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // Clear the dialog builder reference in helper variable
                                    mNetworkAlertDialogBuilder = null;
                                    // Finishing leads to onDestroy, which shuts the app down
                                    // unless the enrollment activity is alive.
                                    WelcomeActivity.this.finish();
                                }
                            })
                            .setOnKeyListener(new DialogInterface.OnKeyListener() {
                                // If user taps back button the application is terminated
                                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                    // Only the back key is consumed; other keys return false so
                                    // the dialog handles them as usual.
                                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                                        dialog.dismiss();
                                        // Clear the dialog builder reference in helper variable
                                        mNetworkAlertDialogBuilder = null;
                                        WelcomeActivity.this.finish();
                                        return true;
                                    }
                                    return false;
                                }
                            })
                            // If user taps bezel the dialog is dismissed and
                            // the application is terminated.
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                public void onCancel(DialogInterface dialog) {
                                    // Clear the dialog builder reference in helper variable
                                    mNetworkAlertDialogBuilder = null;
                                    dialog.dismiss();
                                    WelcomeActivity.this.finish();
                                }
                            });

                    mNetworkAlertDialogBuilder.show();
                }
            }
        }
    }

    // Written with commit, so the flag is on disk when the method returns; the application context
    // is used, so any context can be passed.
    public static void setNetworkAlertAccepted(Context context) {
        SharedPreferences.Editor editor = context
                .getApplicationContext()
                .getSharedPreferences(NETWORK_ALERT_ACCEPT_PREF, MODE_PRIVATE).edit();
        editor.putBoolean("network_alert", true);
        editor.commit();
    }

    // Defaults to false when the flag was never written; the boxed result is unboxed by onResume.
    public static Boolean getNetworkAlertAccepted(Context context) {
        return context.getApplicationContext().getSharedPreferences(NETWORK_ALERT_ACCEPT_PREF, MODE_PRIVATE)
                .getBoolean("network_alert", false);
    }

    // Requests only when the user has not chosen never-ask-again; otherwise nothing happens here,
    // and setButton routes that case to alertUserToEnablePhoneSettings instead.
    private void processUserPermission() {
        if (!PermissionManager.hasUserDeniedWithNeverAskAgain(this,
                getApplicationContext(),
                Manifest.permission.READ_PHONE_STATE)) {
            /*
             * Mark the required permissions as requested
             * So that next time can know the permissions are already asked 
             * for without user selecting the Never ask again
             */
            if (!PermissionManager.isPermissionAlreadyRequested(getApplicationContext(),
                    Manifest.permission.READ_PHONE_STATE)) {
                PermissionManager.setPermissionRequested(getApplicationContext(),
                        Manifest.permission.READ_PHONE_STATE);
            }
            // The answer arrives in onRequestPermissionsResult under
            // REQUEST_CODE_ASK_PHONE_PERMISSION.
            requestPermissions(
                    new String[] { Manifest.permission.READ_PHONE_STATE },
                    REQUEST_CODE_ASK_PHONE_PERMISSION);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_PHONE_PERMISSION: {
                // An empty grantResults array counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    buttonActionShowProgress();
                } else {
                    // A denial closes the welcome screen, and onDestroy may then shut the app
                    // down.
                    finish();
                }
                break;
            }

            default:
                break;
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause()");
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy()");
        // Cleared first so other classes stop reaching this activity while it is being destroyed.
        thisActivityInstance = null;

        // The app stays alive only when the enrollment activity has a live instance; otherwise
        // leaving the welcome screen ends it.
        if (MyKnoxEnrollmentActivity.getInstance() == null) {
            Log.d(TAG, "ShutDown the Application");
            ExpressApp.getInstance().shutdown();
        }
        super.onDestroy();
    }

    // Enrollment starts on a new thread via the bridge; any progress dialog is left showing.
    public void startNextActivity() {
        Log.d(TAG, "@startNextActivity - ~~~~~~~~ BRIDGE START ~~~~~~~~");
        ExpressToEnrollmentBridge.startEnrollmentInNewThread(mExpApp);
    }

    // Dismisses any progress dialog but leaves the field set. A titleID of 0 means no title. The
    // dialog is non-cancelable and OK only closes it, so the welcome screen stays for another try.
    private void showErrorDialog(int titleID, String messageString) {
        if (mProgress != null) {
            mProgress.dismiss();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (titleID != 0) {
            builder.setTitle(titleID);
        }
        builder.setMessage(messageString);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        dlg.dismiss();
                    }
                });
        builder.show();
    }

    public int getMenuOverflowIcon() {
        int resourceId = getResources().getIdentifier(
                "ic_menu_moreoverflow_holo_dark", "drawable",
                "android");
        // getIdentifier returns 0 when the platform lacks the drawable, which is mapped to -1.
        return resourceId > 0 ? resourceId : -1;
    }

    private ExpressApp mExpApp = null;

    private boolean isTablet = false;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setupLayout();
    }

    private void setupLayout() {
        if ((FinalizeFreshEnrollmentReceiver.readCurrentScreenState() == MyKnoxManager.CurrentScreen.WORKSPACE_CREATION
                .getValue() &&
                !MigrationReceiver.isPackageExisted(
                        ExpressApp.getInstance().getApplicationContext(),
                        ExpressApp.MY_KNOX_MANAGER_PACKAGE_NAME_GLOBAL) &&
                !MigrationReceiver.isPackageExisted(
                        ExpressApp.getInstance().getApplicationContext(),
                        ExpressApp.MY_KNOX_MANAGER_PACKAGE_NAME_CHINA))) {
            /*
             * The screen state says WORKSPACE_CREATION but no MyKNOX manager package
             * is installed, so there is nothing to migrate to: reset the screen state
             * and show the welcome screen again.
             */
            Log.d(TAG, "@setupLayout - reset the screen state due to unkown corner case(s)");
            FinalizeFreshEnrollmentReceiver.saveCurrentScreenState(
                    MyKnoxManager.CurrentScreen.NONE.getValue());
        }

        // Read again after the possible reset above, so a reset state shows the welcome layout.
        if (FinalizeFreshEnrollmentReceiver.readCurrentScreenState() !=
                MyKnoxManager.CurrentScreen.WORKSPACE_CREATION.getValue()) {
            Utils.setIndicatorTransparency(getWindow());
            setContentView(R.layout.welcome_screen);
            setTextView();
            setButton();
        } else {
            // While the state still says workspace creation, the layout is skipped and enrollment
            // resumes directly.
            startNextActivity();
            Log.d(TAG, "@setupLayout - not showing!");
        }
    }

    private void setTextView() {
        TextView openSourceLicense = (TextView) findViewById(R.id.tv_open_source_license);
        // Wraps the existing label text in underline tags so it reads as a link.
        openSourceLicense.setText(Html.fromHtml("<u>" +
                openSourceLicense.getText() + "</u>"));
        openSourceLicense.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(WelcomeActivity.this, LicenseActivity.class);
                startActivity(intent);
            }
        });
    }

    private void setButton() {
        mGetStarted = (Button) findViewById(R.id.start);
        mGetStarted.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Below M runtime permissions do not apply, so start proceeds directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Power-saver mode blocks the start until it is turned off.
                    if (Utils.checkPowerSaverMode()) {
                        Utils.showPowerSaverModeOnDialog(thisActivityInstance);
                    } else {
                        if (Utils.getPowerDialogBox() != null && Utils.getPowerDialogBox().isShowing()) {
                            Utils.getPowerDialogBox().dismiss();
                        }
                        // Three cases: already granted proceeds, permanently denied sends the user
                        // toward settings, otherwise the system prompt is requested.
                        if (WelcomeActivity.this.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                            buttonActionShowProgress();
                        } else {
                            if (PermissionManager.hasUserDeniedWithNeverAskAgain(WelcomeActivity.this,
                                    getApplicationContext(),
                                    Manifest.permission.READ_PHONE_STATE)) {
                                alertUserToEnablePhoneSettings();
                            } else {
                                processUserPermission();
                            }
                        }
                    }
                } else {
                    buttonActionShowProgress();
                }

            }
        });

        // Make the get started button's icon white in case the app
        // is running on a tablet.
        if (isTablet) {
            ImageView getStartedImage = (ImageView) findViewById(R.id.next_image);
            int whiteColor = getResources().getColor(R.color.mk_White100);
            // Multiplying by 0xFF000000 zeroes each colour channel and adding white then fills it,
            // so every pixel becomes white; for example a red channel R becomes 0 times R plus
            // 255, which is 255, and likewise for green and blue.
            ColorFilter colorfilter = new LightingColorFilter(0xFF000000, whiteColor);
            getStartedImage.getDrawable().setColorFilter(colorfilter);
        }
        // A non-zero system setting for button backgrounds moves the background to a separate view
        // and clears the button's own, so only one is drawn.
        if (Settings.System.getInt(getContentResolver(), "show_button_background", 0) != 0) {
            View mkStartBackground = findViewById(R.id.mk_start_background);
            mkStartBackground.setBackgroundDrawable(getDrawable(R.drawable.ripple_mk_show_background_button));
            mkStartBackground.setVisibility(View.VISIBLE);
            mGetStarted.setBackground(null);
        }
    }

    // The positive action opens this app's system details page and the negative action finishes
    // the activity; being non-cancelable, the dialog forces one of the two.
    private void alertUserToEnablePhoneSettings() {
        mPermissionAlertDialog =
                new RuntimePermissionDialog(
                        this,
                        R.string.alert_permissions_denied_completely,
                        RuntimePermissionDialog.PermissionDialogType.CENTERTYPE,
                        new ArrayList<String>(Arrays.asList(PermissionManager
                                .getPermissions(PermissionManager.PermissionGroup.PHONE))),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Open App settings
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                intent.setData(uri);
                                startActivity(intent);
                            }
                        },
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                WelcomeActivity.this.finish();
                            }
                        });
        mPermissionAlertDialog.setCancelable(false);
        mPermissionAlertDialog.show();
    }

    // The listener is registered before checkUmcUpdate so a result delivered during the check
    // still reaches onStatus. Each call builds a new progress dialog and overwrites the field.
    private void buttonActionShowProgress() {
        mProgress = new ProgressDialog(this);
        mProgress.setMessage(getString(R.string.pleasewait));
        mProgress.setCancelable(false);
        mProgress.show();

        mExpApp.readParams();
        mExpApp.registerUmcUpdateListener(this);
        mExpApp.checkUmcUpdate();
    }

    // Nulls the field so repeated calls do nothing.
    public void removeProgressDialog() {
        if (mProgress != null) {
            Log.d(TAG, "progress dialog dismiss..");
            mProgress.dismiss();
            mProgress = null;
        }
    }

    // Dismisses without nulling, so the same dialog object stays referenced.
    public void removePermissionDialog() {
        if (mPermissionAlertDialog != null &&
                mPermissionAlertDialog.isShowing()) {
            Log.d(TAG, "permission dialog dismiss..");
            mPermissionAlertDialog.dismiss();
        }
    }

    @Override
    public void onStatus(boolean status, int error) {
        Log.d(TAG, "onStatus : " + error);
        mExpApp.clearError();
        mExpApp.unregisterUmcUpdateListener(this);

        // Three codes count as success; the progress dialog stays up while enrollment starts.
        if (error == ExpressApp.ERROR_NONE ||
                error == ExpressApp.ERROR_NONE_NO_UPDATE ||
                error == ExpressApp.ERROR_NONE_UPDATED) {
            startNextActivity();
        } else {
            removeProgressDialog();

            Resources res = getResources();
            String resString = res.getString(R.string.incompleteTryAgain);
            // Defaults are the generic try-again text and no title.
            int titleID = 0;
            int errorMsgType = SHOW_ERROR_POP_UP;
            if (error == ExpressApp.ERROR_DEVICE_NOT_SUPPORTED) {
                resString = res.getString(R.string.deviceNotSupport);
            } else if (error == ExpressApp.ERROR_ALREADY_EXIST) {
                resString = res.getString(R.string.alreadyExist);
            } else if (error == ExpressApp.ERROR_MAX_CONTAINER) {
                ArrayList<String> knoxNames = Utils.getKnoxName(mExpApp);
                String messageString = mExpApp.getResources().getString(R.string.error_max_containers,
                        mExpApp.getResources()
                                .getString(R.string.app_name));
                String knoxVer = String.valueOf(EnterpriseKnoxManagerWrapper.getVersion());

                // For each listed older SDK version, every character '2' in the formatted message
                // is replaced with '1'.
                if (knoxVer.equalsIgnoreCase(EnterpriseKnoxManagerWrapper.KNOX_ENTERPRISE_SDK_VERSION_NONE) ||
                        knoxVer.equalsIgnoreCase(EnterpriseKnoxManagerWrapper.KNOX_ENTERPRISE_SDK_VERSION_1_0)
                        ||
                        knoxVer.equalsIgnoreCase(EnterpriseKnoxManagerWrapper.KNOX_ENTERPRISE_SDK_VERSION_1_0_1)
                        ||
                        knoxVer.equalsIgnoreCase(EnterpriseKnoxManagerWrapper.KNOX_ENTERPRISE_SDK_VERSION_1_0_2)
                        ||
                        knoxVer.equalsIgnoreCase(EnterpriseKnoxManagerWrapper.KNOX_ENTERPRISE_SDK_VERSION_1_1_0)
                        ||
                        knoxVer.equalsIgnoreCase(EnterpriseKnoxManagerWrapper.KNOX_ENTERPRISE_SDK_VERSION_1_2_0)
                        ||
                        knoxVer.equalsIgnoreCase(EnterpriseKnoxManagerWrapper.KNOX_ENTERPRISE_SDK_VERSION_2_0)
                        ||
                        knoxVer.equalsIgnoreCase(EnterpriseKnoxManagerWrapper.KNOX_ENTERPRISE_SDK_VERSION_2_1)
                        ||
                        knoxVer.equalsIgnoreCase(EnterpriseKnoxManagerWrapper.KNOX_ENTERPRISE_SDK_VERSION_2_2)
                        ||
                        knoxVer.equalsIgnoreCase(EnterpriseKnoxManagerWrapper.KNOX_ENTERPRISE_SDK_VERSION_2_3)) {
                    messageString = messageString.replace("2", "1");
                }

                // At most two names are appended; for example names A, B and C give the message, a
                // blank line, " - A", then " - B" on the next line.
                if (knoxNames.size() > 0) {
                    messageString += "\n\n - " + knoxNames.get(0);
                }
                if (knoxNames.size() > 1) {
                    messageString += "\n - " + knoxNames.get(1);
                }

                titleID = R.string.alert_title_general;
                resString = messageString;
            } else if (error == ExpressApp.ERROR_NO_NETWORK) {
                resString = res.getString(R.string.noNetwork);
            } else if (error == ExpressApp.ERROR_DEVICE_ROOTED) {
                titleID = R.string.alert_title_general;
                resString = res.getString(R.string.device_rooted,
                        res.getString(R.string.app_name));
            } else if (error == ExpressApp.ERROR_KNOX_EMM_EXISTS) {
                resString = res.getString(R.string.knox_emm_exists);
            } else if (!Utils.isDataConnectionAvailable()) {
                resString = res.getString(R.string.noNetwork);
            } else if (error == ExpressApp.ERROR_IN_GUEST_USER) {
                resString = res.getString(R.string.guestUserNotSupport);
            } else if (error == ExpressApp.ERROR_IN_PROFILE_USER) {
                resString = res.getString(R.string.profileNotSupport);
            } else if (error == ExpressApp.ERROR_NO_MEMORY) {
                titleID = R.string.unable_to_install_app;
                resString = res.getString(R.string.lowMemory);
            } else if (error == ExpressApp.ERROR_NETWORK_PINNING) {
                resString = res.getString(R.string.error_msg_server_pinning_problem);
            } else if (error == ExpressApp.ERROR_FAIL_TO_GET_PINNING_CERT) {
                resString = res.getString(R.string.error_msg_server_conn_failed);
            }
            // Posted to the main-looper handler so the dialog is built on the main thread whatever
            // thread calls onStatus; arg1 carries the title ID and obj the message.
            mHandler.sendMessage(mHandler.obtainMessage(errorMsgType, titleID, 0, resString));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d(TAG, "~~~ @onSaveInstanceState ~~~");
    }

    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Only SHOW_ERROR_POP_UP is handled; any other code is ignored.
            switch (msg.what) {
                case SHOW_ERROR_POP_UP:
                    int titleID = msg.arg1;
                    String message = (String) msg.obj;
                    showErrorDialog(titleID, message);
                    break;
            }
        }
    };

    private void startMyKNOXContainer() {

        try {
            // Start the main activity of MyKNOX container as a new task.
            Log.i(TAG, "send intent ACTION_START_MYKNOX start");
            Intent intent = new Intent();
            // The launching intent travels along as EXTRA_INTENT.
            intent.putExtra(Intent.EXTRA_INTENT, getIntent());
            intent.setAction(WelcomeActivity.INTENT_ENTER_KNOX_CONTAINER);
            // Restricting the package limits the action to a single target app.
            intent.setPackage("com.sec.knox.switcher");
            // NEW_TASK is needed because the start goes through the application context rather
            // than an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getApplicationContext().startActivity(intent);
            // Set only when startActivity did not throw.
            ExpressApp.isSendIntentEnterKnoxMode = true;
        } catch (ActivityNotFoundException e) {
            // If no activity handles the action, the exception is printed and the activity still
            // finishes, leaving nothing on screen.
            e.printStackTrace();
        }

        // Finish this activity.
        finish();
    }
}
