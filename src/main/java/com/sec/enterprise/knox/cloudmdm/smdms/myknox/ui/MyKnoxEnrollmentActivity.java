/*
 * Hosts the enrollment screens and dialogs, choosing each one from an integer id that arrives in
 * an intent extra or through addFragment. Screen ids replace the fragment in the container and
 * push it on the back stack, PIN and password ids show dialog fragments, and the wait, error and
 * retry ids show plain dialogs. Static fields hold the live instance, its fragment manager and
 * context, the last requested id and params, the open dialogs, and a callback (MyKnoxManager by
 * default) that receives the user's cancel, retry and error-closed choices. onCreate sets this
 * shared state, static helpers check it for null before posting work to the UI thread, and
 * onDestroy clears it and may shut the app down.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.myknox.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import com.sec.enterprise.knox.express.R;
import com.samsung.android.knox.myknoxexpress.wrapperlibrary.SystemPropertiesWrapper;
import com.sec.enterprise.knox.cloudmdm.smdms.myknox.MyKnoxManager;
import com.sec.enterprise.knox.cloudmdm.smdms.utilities.Log;
import com.sec.enterprise.knox.cloudmdm.smdms.utilities.MovementCheck;
import com.sec.enterprise.knox.cloudmdm.smdms.utilities.Utils;
import com.sec.enterprise.knox.express.ContainerReceiver;
import com.sec.enterprise.knox.express.ExpressApp;
import com.sec.enterprise.knox.express.FinalizeFreshEnrollmentReceiver;
import com.sec.enterprise.knox.express.WelcomeActivity;

import java.util.ArrayList;

/**
 * Most state is static so that static helpers and other classes can reach the running instance,
 * and so that the last requested screen survives when the system recreates the activity.
 */
public class MyKnoxEnrollmentActivity extends Activity {
    private static final String TAG = "MyKNOX:MyKnoxEnrollmentActivity";

    /**
     * Set only on onCreate's UI branch and cleared in onDestroy; addFragmentOnUiThread uses it for
     * every transaction and dialog-fragment lookup.
     */
    private static FragmentManager mFragmentManager = null;

    /**
     * Holds this activity and is used as the context for every dialog builder; it is null before
     * onCreate's UI branch runs and after onDestroy.
     */
    private static Context mContext;

    /**
     * Keeps the cancel-confirmation or error dialog so that onDestroy can dismiss it.
     */
    private static AlertDialog mAlertDialog;

    /**
     * Progress dialog: created in onCreate, replaced by SHOW_WAIT_DIALOG, and dismissed and nulled
     * by HIDE_WAIT_DIALOG, by the application-selection screen and by onDestroy.
     */
    private static ProgressDialog mDialog;

    /**
     * The last id given to addFragment. A recreated onCreate replays it when it is a dialog id,
     * and onResume reads it to decide on the power-saver notice. It is reset to 0 by the error
     * dialog's button and by onDestroy when finishing.
     */
    private static int mFragmentTag;

    /**
     * Bundle that goes with mFragmentTag, replayed with it on recreation.
     */
    private static Bundle mFragmentParams;

    /**
     * Receives the user's decisions. onCreate and getMyKnoxUserInterfaceCallback fall back to
     * MyKnoxManager when it is null, setCoreCallback replaces it, and onDestroy clears it, so each
     * dialog button checks it for null.
     */
    private static MyKnoxUserInterfaceCallback mUserInterfaceCallback;

    /**
     * The current instance, assigned in onCreate and cleared in onDestroy; the static methods use
     * it to reach the UI thread.
     */
    private static MyKnoxEnrollmentActivity mSelfActivity = null;

    /**
     * When true, onCreate shows the UI whatever the container state or SDK level.
     */
    public static boolean isProcessNotkilled = false;

    /**
     * Intent extra key; an instance launched with it set to true finishes at once in onCreate.
     * removeRecentAppsList sets it.
     */
    static final String FINISH = "Finish";

    /**
     * The three screen classes that getDeviceScreenType can return, chosen from
     * smallestScreenWidthDp.
     */
    public static final int SCREEN_MOBILE = 0;

    public static final int SCREEN_7INCH_TABLET = 1;

    public static final int SCREEN_10INCH_TABLET = 2;

    /**
     * -1 means not yet computed; once set, getDeviceScreenType returns the cached value for the
     * rest of the process.
     */
    private static int mScreenType = -1;


    /**
     * Action sent to the com.sec.knox.switcher package by startMyKNOXContainer.
     */
    private final String ACTION_START_MYKNOX = "com.sec.knox.action.start_myknox";
    protected void onCreate(Bundle savedInstanceState ) {
        Log.d(TAG, "onCreate : " + this);
        Log.d(TAG,
                "MyKnoxEnrollmentActivity onCreate() flags "
                        + Integer.toHexString(getIntent().getFlags()));
        if (savedInstanceState != null) {
            Log.d(TAG, "onCreate : " + savedInstanceState.toString());
        }

        // Orientation and indicator transparency are applied before super.onCreate, so the window
        // is configured before any fragment is restored.
        setRequestedOrientation(getResources().getInteger(
                R.integer.defaultOrientation));
        Utils.setIndicatorTransparency(getWindow());
        super.onCreate(savedInstanceState);
        // Assigned before branching, so even an instance that finishes at once is visible to the
        // static helpers until its onDestroy.
        mSelfActivity = this;

        // The UI is shown only if the flag is set, the container state reads 2, or the SDK is
        // below M; any other case is sent to WelcomeActivity in a cleared new task.
        if (isProcessNotkilled
                || ContainerReceiver.getCurrentState(getApplicationContext()) == 2
                || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

            /*
             * if already service stared, then check for Finish intent value. if
             * finish, then clean the Application
             */
            if (getIntent().getBooleanExtra(FINISH, false)) {
                Log.d(TAG, "Need to finish this activity");
                finish();
            } else {

                // With no current program there is nothing to enroll. This launches a copy of this
                // activity with FINISH set, kept out of recents, and finishes the current one; the
                // copy then finishes in the FINISH branch above.
                if (ExpressApp.getInstance().getCurrentProgram() == null) {
                    removeRecentAppsList(this);
                    finish();
                } else {
                    // The layout supplies R.id.fragment_container, the target of
                    // replaceFragmentWithBackstack.
                    setContentView(com.sec.enterprise.knox.express.R.layout.fragment_container);

                    mContext = this;
                    mFragmentManager = getFragmentManager();
                    // Created but not shown here, so the later dismiss calls always have a dialog
                    // to act on until something replaces or nulls it.
                    mDialog = new ProgressDialog(this);

                    /*
                     * Provision to make sure MyKnoxUserInterfaceCallback is initialized with
                     * MyKnoxManager in case there is a failure before this step.
                     */
                    if (mUserInterfaceCallback == null) {
                        mUserInterfaceCallback = MyKnoxManager.getInstance();
                    }

                    Intent launchIntent = getIntent();
                    // -1 when the extra is absent; an id that matches no case is logged and
                    // ignored by addFragmentOnUiThread.
                    int fragmentTag = launchIntent.getIntExtra(
                            MyKnoxUserInterface.INTENT_EXTRA_FRAGMENT_TYPE, -1);
                    Bundle fragmentParams = launchIntent
                            .getBundleExtra(MyKnoxUserInterface.INTENT_EXTRA_FRAGMENT_BUNDLE);
                    Log.d(TAG, "onCreate : " + fragmentTag);
                    // A fresh start takes its screen from the launch intent. A recreated activity
                    // gets its fragments back from the fragment manager, but plain dialogs are not
                    // restored, so only those are replayed from the static id and params.
                    if (savedInstanceState == null) {
                        Log.e(TAG, "savedInstanceState is null");
                        addFragment(fragmentTag, fragmentParams);
                    } else {
                        // Activity recreated from saved state: show a pending dialog again
                        if (isFragmentADialog(mFragmentTag)) {
                            Log.d(TAG, "onCreate : reload ");
                            addFragment(mFragmentTag, mFragmentParams);
                        }
                    }
                }
            }
        } else {
            Intent intent = new Intent(this, WelcomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Each intent that reaches the existing instance is routed the same way as a fresh launch,
     * with no saved-state check.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(TAG, "onNewIntent : " + this);
        int fragmentTag = intent.getIntExtra(MyKnoxUserInterface.INTENT_EXTRA_FRAGMENT_TYPE,
                -1);
        Log.d(TAG, "onNewIntent : " + fragmentTag);
        Bundle fragmentParams = intent
                .getBundleExtra(MyKnoxUserInterface.INTENT_EXTRA_FRAGMENT_BUNDLE);
        addFragment(fragmentTag, fragmentParams);
    }

    /**
     * Returns null between an instance's onDestroy and the next onCreate.
     */
    public static MyKnoxEnrollmentActivity getInstance() {
        return mSelfActivity;
    }

    /**
     * True only for the retry, error and wait ids, which are shown as plain dialogs rather than
     * fragments; HIDE_WAIT_DIALOG and all screen ids give false.
     */
    private boolean isFragmentADialog(int id) {
        boolean isDialog = false;
        switch (id) {
        case MyKnoxUserInterface.SHOW_RETRY_DIALOG:
        case MyKnoxUserInterface.SHOW_ERROR_DIALOG:
        case MyKnoxUserInterface.SHOW_WAIT_DIALOG:
            isDialog = true;
            break;
        case MyKnoxUserInterface.HIDE_WAIT_DIALOG:
            isDialog = false;
            break;
        default:
            isDialog = false;
            break;
        }
        return isDialog;
    }

    /**
     * True only for HIDE_WAIT_DIALOG. Together with isFragmentADialog, it lets onResume skip the
     * power-saver notice whenever the last request was a dialog command.
     */
    private boolean isFragmentHideDialog(int id) {
        boolean isHideDialog = false;
        switch (id) {
        case MyKnoxUserInterface.HIDE_WAIT_DIALOG:
            isHideDialog = true;
            break;
        default:
            break;
        }
        return isHideDialog;
    }


    protected void onResume() {
        super.onResume();
        Log.d(TAG, "@onCreate isEasyRemoveSupportedPlatform "
                + Utils.isEasyRemoveSupportedPlatform());
        Log.d(TAG, "@onCreate isMyKnoxContainerCreated "
                + ExpressApp.isMyKnoxContainerCreated());

        // For example, if SHOW_WAIT_DIALOG was the last request, resuming does not put the
        // power-saver dialog on top of the progress dialog. The notice is shown only on M and
        // later.
        if (!isFragmentHideDialog(mFragmentTag) && !isFragmentADialog(mFragmentTag)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Utils.checkPowerSaverMode()) {
                    Utils.showPowerSaverModeOnDialog(mSelfActivity);
                }
            }
        }

        // The handoff happens at most once per process state, because startMyKNOXContainer sets
        // isSendIntentEnterKnoxMode, which stops later resumes from sending it again.
        if (Utils.isEasyRemoveSupportedPlatform()
                && ExpressApp.isMyKnoxContainerCreated()
                && !ExpressApp.isSendIntentEnterKnoxMode) {
            Log.i(TAG, "isMyKnoxContainerCreated");
            startMyKNOXContainer();
        } else if (FinalizeFreshEnrollmentReceiver
                .readCurrentScreenState() == MyKnoxManager.CurrentScreen.WORKSPACE_CREATION
                .getValue()) {
            Log.i(TAG, "readCurrentScreenState");
            // Runs only when the handoff is not taken and the saved screen state is workspace
            // creation.
            MyKnoxManager.checkContainerSetupWizard();
        }
        Log.i(TAG,"onResume"+ getFragmentManager().getBackStackEntryCount());
    }

    /**
     * Finishes WelcomeActivity, starts the switcher package and passes this activity's launch
     * intent as EXTRA_INTENT. It marks the intent as sent and then finishes this activity.
     */
    private void startMyKNOXContainer() {

        if (WelcomeActivity.getInstance() != null) {
            Log.d(TAG, "Stopping/Clearing welcome activity - MKEF");
            WelcomeActivity.getInstance().finish();
        }

        Log.i(TAG, "send intent ACTION_START_MYKNOX start");
        Intent intent = new Intent();
        intent.putExtra(android.content.Intent.EXTRA_INTENT,
                this.getIntent());
        intent.setAction(ACTION_START_MYKNOX);
        intent.setPackage("com.sec.knox.switcher");
        // The start goes through ExpressApp rather than this activity, so NEW_TASK is added to
        // open the target in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ExpressApp.getInstance().startActivity(intent);
        ExpressApp.isSendIntentEnterKnoxMode = true;
        finish();
    }

    /**
     * Dismisses every dialog this activity may own so none outlives its window, then clears the
     * shared static state. The app is shut down only when WelcomeActivity has no instance.
     */
    @Override
    protected void onDestroy() {
        Log.i(TAG, "OnDestroy, clearing all fragments");

        // Remove progress dialog

        if (WelcomeActivity.getInstance() != null) {
            WelcomeActivity.getInstance().removeProgressDialog();
        }

        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }

        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }

        Utils.dismissAndResetAlertDialogBox();

        mFragmentManager = null;
        mContext = null;
        // 0 matches neither dialog check, so a later instance replays nothing. An instance that
        // the system recreates keeps them, so its onCreate shows the pending dialog again.
        if (isFinishing()) {
            mFragmentTag = 0;
            mFragmentParams = null;
        }
        // After this, dialog buttons that are still pending find no callback and do nothing until
        // onCreate or getMyKnoxUserInterfaceCallback restores MyKnoxManager.
        mUserInterfaceCallback = null;
        mSelfActivity = null;
        if (WelcomeActivity.getInstance() == null) {
            Log.d(TAG, "ShutDown the Application");
            ExpressApp.getInstance().shutdown();
        }

        super.onDestroy();
    }

    /**
     * Returns the cached type or computes it from smallestScreenWidthDp. For example, 800 gives
     * SCREEN_10INCH_TABLET (2), 600 gives SCREEN_7INCH_TABLET (1) and 360 gives SCREEN_MOBILE (0).
     * It returns -1 while the type is uncomputed and mContext is null.
     */
    public static int getDeviceScreenType() {
        if (mScreenType > -1 || mContext == null)
            return mScreenType;

        int minDimension = mContext.getResources().getConfiguration().smallestScreenWidthDp;

        if (minDimension >= 720) {
            mScreenType = SCREEN_10INCH_TABLET;
        } else if (minDimension >= 600) {
            mScreenType = SCREEN_7INCH_TABLET;
        } else {
            mScreenType = SCREEN_MOBILE;
        }
        return mScreenType;
    }

    /**
     * With needPopUp false, it tells the callback directly and does nothing if the callback is
     * null. Otherwise it asks for confirmation first through showUserCloseDialog.
     */
    public void onUserCancelEnrollment(boolean needPopUp) {
        if(!needPopUp) {
               if(mUserInterfaceCallback != null)
                       mUserInterfaceCallback.onUserCancelEnrollment();
           }
           else {
               showUserCloseDialog();
           }

    }

    /**
     * The dialog cannot be cancelled, so the user must pick a button. OK notifies the callback and
     * then calls cleanUp, and does both only when a callback exists. The negative button only
     * dismisses the dialog.
     */
    private void showUserCloseDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this,
                AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setTitle(com.sec.enterprise.knox.express.R.string.notice)
                .setMessage(R.string.mk_cancel_setup_message)
                .setCancelable(false)
                .setPositiveButton(com.sec.enterprise.knox.express.R.string.ok_button,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (mUserInterfaceCallback != null) {
                                    Log.d(TAG, "Activity: onUserCancelEnrollment()");
                                    mUserInterfaceCallback.onUserCancelEnrollment();
                                    MyKnoxEnrollmentActivity.cleanUp();
                                }
                            }
                        })
                .setNegativeButton(R.string.mk_cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int whichButton) {
                            }
                        });

        mAlertDialog = builder.create();
        mAlertDialog.show();
    }

    /**
     * A null or empty title falls back to the app name. The builder uses mContext, which only
     * onCreate's UI branch sets, and the dialog can be cancelled with back.
     */
    public void showMessageToUser(String message, String dialogTitle) {

        AlertDialog.Builder builder = null;
        String msgTitle = dialogTitle;
        String msg = message;
        if (msgTitle == null || msgTitle.isEmpty())
            msgTitle = getText(com.sec.enterprise.knox.express.R.string.app_name).toString();
        builder = new AlertDialog.Builder(mContext, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        builder.setTitle(msgTitle)
                .setIconAttribute(android.R.attr.alertDialogIcon)
                .setMessage(msg)
                .setCancelable(true)
                .setPositiveButton(com.sec.enterprise.knox.express.R.string.ok_button,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });

        builder.show();
    }

    /**
     * Replaces the receiver of user decisions; onDestroy clears it again.
     */
    public static void setCoreCallback(MyKnoxUserInterfaceCallback callback) {
        mUserInterfaceCallback = callback;
    }

    // Maps a fragment id to the tag used in the fragment manager
    public static String getUniqueFragmentTag(int fragmentId) {
        String tag = null;
        switch (fragmentId) {
        case MyKnoxUserInterface.EULA_FRAGMENT:
            tag = "EULA_FRAGMENT";
            break;
        case MyKnoxUserInterface.EMAIL_SELECTION_FRAGMENT:
            tag = "EMAIL_SELECTION_FRAGMENT";
            break;
        case MyKnoxUserInterface.PIN_VERIFICATION_FRAGMENT:
            tag = "PIN_VERIFICATION_FRAGMENT";
            break;
        case MyKnoxUserInterface.PASSWORD_VERIFICATION_FRAGMENT:
            tag = "PASSWORD_VERIFICATION_FRAGMENT";
            break;
        case MyKnoxUserInterface.APPLICATION_SELECTION_FRAGMENT:
            tag = "APPLICATION_SELECTION_FRAGMENT";
            break;
        case MyKnoxUserInterface.WORKSPACE_CREATION_FRAGMENT:
            tag = "WORKSPACE_CREATION_FRAGMENT";
            break;
        default:
            Log.e(TAG, "Unknown Fragment integer id");
            break;
        }
        return tag;
    }

    /**
     * The back-stack entry name equals the fragment tag, so onBackPressed can find the top
     * fragment by the entry's name. commitAllowingStateLoss lets the transaction run after
     * onSaveInstanceState without an IllegalStateException.
     */
    private void replaceFragmentWithBackstack(Fragment newFragment,
            String fragmentName) {

        mFragmentManager
                .beginTransaction()
                .addToBackStack(fragmentName)
                .replace(com.sec.enterprise.knox.express.R.id.fragment_container, newFragment, fragmentName)
                .commitAllowingStateLoss();
    }

    /**
     * Stores the id and params statically before anything else, so a recreated instance and
     * onResume see the latest request even when no instance exists to show it. The work is posted
     * to mSelfActivity's UI thread, so callers on other threads may use this method.
     */
    public void addFragment(final int fragmentTag, final Bundle fragmentParams) {

        mFragmentTag = fragmentTag;
        mFragmentParams = fragmentParams;
        if (mSelfActivity != null) {
            mSelfActivity.runOnUiThread(new Runnable() {
                public void run() {
                    addFragmentOnUiThread(fragmentTag, fragmentParams);
                }
            });
        } else
            Log.e(TAG,
                    "addFragmentOnUiThread : Activity is NULL"
                            + getUniqueFragmentTag(fragmentTag));
    }

    /**
     * Each id produces exactly one kind of output: a back-stacked screen fragment, a dialog
     * fragment, a progress dialog, or an alert dialog. Unknown ids are logged and dropped.
     */
    private void addFragmentOnUiThread(int fragmentTag, Bundle fragmentParams) {

        String fragmentName = null;
        Fragment newFragment = null;
        DialogFragment newDialogFragment = null;
        fragmentName = MyKnoxEnrollmentActivity.getUniqueFragmentTag(fragmentTag);
        Log.i(TAG, "adding fragment. id:" + fragmentTag + ",str:" + fragmentName);

        switch (fragmentTag) {
        case MyKnoxUserInterface.EULA_FRAGMENT:
            // The welcome progress dialog is removed as the EULA, the first screen, appears.
            if (WelcomeActivity.getInstance() != null) {
                WelcomeActivity.getInstance().removeProgressDialog();
            }
            newFragment = new MyKnoxEulaPromptFragment();
            break;

        case MyKnoxUserInterface.EMAIL_SELECTION_FRAGMENT:
            newFragment = new MyKnoxEmailSelectionFragment();
            break;

        // Before this screen replaces the current one, any PIN or password dialog fragment, found
        // by its tag, is dismissed along with the progress dialog, so nothing from verification
        // stays on top.
        case MyKnoxUserInterface.APPLICATION_SELECTION_FRAGMENT:
            newFragment = new MyKnoxApplicationSelectionFragment();
            newDialogFragment = (DialogFragment) mFragmentManager
                    .findFragmentByTag(MyKnoxEnrollmentActivity
                            .getUniqueFragmentTag(MyKnoxUserInterface.PIN_VERIFICATION_FRAGMENT));
            if (newDialogFragment != null) {
                newDialogFragment.dismissAllowingStateLoss();
            }
            newDialogFragment = (DialogFragment) mFragmentManager
                    .findFragmentByTag(MyKnoxEnrollmentActivity
                            .getUniqueFragmentTag(MyKnoxUserInterface.PASSWORD_VERIFICATION_FRAGMENT));
            if (newDialogFragment != null) {
                newDialogFragment.dismissAllowingStateLoss();
            }
            if (mDialog != null) {
                mDialog.dismiss();
                mDialog = null;
            }
            break;

        case MyKnoxUserInterface.PIN_VERIFICATION_FRAGMENT:
            String model = SystemPropertiesWrapper
                    .getModel();
            // Devices whose model starts with SM-G150N get a separate PIN fragment; all other
            // models get the standard one.
            if (model != null && model.startsWith("SM-G150N")) {

                if (!(newDialogFragment instanceof MyKnoxPinG150Fragment))
                    newDialogFragment = new MyKnoxPinG150Fragment();
            } else {
                if (!(newDialogFragment instanceof MyKnoxPinFragment))
                    newDialogFragment = new MyKnoxPinFragment();
            }
            // The PIN dialog cannot be cancelled and is shown under its unique tag, which lets the
            // application-selection case find and dismiss it later.
            if (newDialogFragment != null) {
                newDialogFragment.setArguments(fragmentParams);
                newDialogFragment.setShowsDialog(true);
                newDialogFragment.setCancelable(false);
                newDialogFragment.show(mFragmentManager, fragmentName);
            }
            break;

        case MyKnoxUserInterface.PASSWORD_VERIFICATION_FRAGMENT:
            // Unlike the PIN dialog, this one keeps the default cancelable setting.
            newDialogFragment = new MyKnoxPasswordFragment();
            newDialogFragment.setArguments(fragmentParams);
            newDialogFragment.setShowsDialog(true);
            newDialogFragment.show(mFragmentManager, fragmentName);
            break;

        case MyKnoxUserInterface.WORKSPACE_CREATION_FRAGMENT:
            newFragment = new MyKnoxWorkspaceCreationFragment();
            break;

        case MyKnoxUserInterface.SHOW_WAIT_DIALOG:
            // Needs a non-null params bundle holding the message. The dialog cannot be cancelled
            // and is kept in mDialog so that a later HIDE_WAIT_DIALOG can dismiss it.
            ProgressDialog pd = new ProgressDialog(mContext);
            String message = fragmentParams.getString(MyKnoxUserInterface.INTENT_EXTRA_DIALOG_MSG);
            pd.setMessage(message);
            pd.setCancelable(false);
            mDialog = pd;
            mDialog.show();
            break;

        case MyKnoxUserInterface.HIDE_WAIT_DIALOG:

            // Dismisses only a dialog that is showing; otherwise it just logs.
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
                mDialog = null;
            } else
                Log.e(TAG, "DIALOG WAS NULL");

            break;

        case MyKnoxUserInterface.SHOW_ERROR_DIALOG:
            // Title, message and button are string resource ids taken from the params; a missing
            // key reads as 0 under Bundle.getInt.
            int errorTitle = fragmentParams
                    .getInt(MyKnoxUserInterface.INTENT_EXTRA_ERROR_TITLE);
            int errorMessage = fragmentParams
                    .getInt(MyKnoxUserInterface.INTENT_EXTRA_ERROR_MESSAGE);
            int errorButton = fragmentParams
                    .getInt(MyKnoxUserInterface.INTENT_EXTRA_ERROR_BUTTON_TEXT);
            boolean shouldCloseUi = fragmentParams
                    .getBoolean(MyKnoxUserInterface.INTENT_EXTRA_ERROR_SHOULD_CLOSE);
            showErrorDialog(errorTitle, errorMessage, errorButton, shouldCloseUi);
            break;

        case MyKnoxUserInterface.SHOW_RETRY_DIALOG:
            // Same as the error case: resource ids come from the params bundle, which must not be
            // null.
            int title = fragmentParams
                    .getInt(MyKnoxUserInterface.INTENT_EXTRA_RETRY_TITLE);
            int msg = fragmentParams
                    .getInt(MyKnoxUserInterface.INTENT_EXTRA_RETRY_MESSAGE);
            int ok = fragmentParams
                    .getInt(MyKnoxUserInterface.INTENT_EXTRA_RETRY_POSITIVE_BUTTON_TEXT);
            int cancel = fragmentParams
                    .getInt(MyKnoxUserInterface.INTENT_EXTRA_RETRY_NEGATIVE_BUTTON_TEXT);
            showRetryDialog(title, msg, ok, cancel);
            break;

        default:
            Log.e(TAG, "unidentified fragment value in MyKnoxEnrollment");
            // Returns before the fragment step, but addFragment has already stored this id in
            // mFragmentTag.
            return;
        }

        // Only the screen cases set newFragment; the dialog cases have already shown their output
        // above.
        if (newFragment != null) {
            newFragment.setArguments(fragmentParams);
            replaceFragmentWithBackstack(newFragment, fragmentName);
        }
    }

    /**
     * Finishes the current instance, and on Lollipop and later also removes its task. On older
     * releases it first launches a FINISH copy kept out of recents. It does nothing when no
     * instance exists, and a NullPointerException raised during this is logged.
     */
    @SuppressLint("NewApi")
    public static void cleanUp() {
        Log.i(TAG, "Clean up called");
        Log.d(TAG, "@cleanUp()");
        try {
            if (mSelfActivity != null) {
                Log.d(TAG, "@cleanUp() - selfactivity is not null. finishing!!!!");

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    mSelfActivity.finishAndRemoveTask();
                } else {
                    removeRecentAppsList(mContext);
                    mSelfActivity.finish();
                }
            }
        } catch (NullPointerException e) {
            Log.e(TAG, "@cleanUp() - selfactivity is cleanned before finishing. no error");
        }

    }

    @Override
    public void onBackPressed() {
        Log.i(TAG, "On back pressed " + getFragmentManager().getBackStackEntryCount());

        // Exactly one entry means the first screen is showing. Back then cancels enrollment with
        // no popup, reopens WelcomeActivity if it has no instance, and finishes.
        if (getFragmentManager().getBackStackEntryCount() == 1) {
            /*
             * if the back stack is one.
             */
            onUserCancelEnrollment(false);
            if (WelcomeActivity.getInstance() == null) {
                Intent intent = new Intent(this, WelcomeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }

            finish();
        } else {
            // For example, after EULA then email selection the count is 2, so back pops to the
            // EULA. When workspace creation is on top, back is ignored.
            if (getFragmentManager().getBackStackEntryCount() > 1) {
                // The older entry is read only for logging.
                FragmentManager.BackStackEntry backStackEntryOld = getFragmentManager()
                        .getBackStackEntryAt(
                                getFragmentManager().getBackStackEntryCount() - 2);
                FragmentManager.BackStackEntry backStackEntryNew = getFragmentManager()
                        .getBackStackEntryAt(
                                getFragmentManager().getBackStackEntryCount() - 1);
                Fragment currentFragment = getFragmentManager().findFragmentByTag(
                        backStackEntryNew.getName());
                Log.i(TAG, "Backstack retrieving Fragment:"
                        + backStackEntryOld.getName());
                Log.i(TAG, "Current Fragment:" + backStackEntryNew.getName());
                if (currentFragment instanceof MyKnoxWorkspaceCreationFragment) {
                    /* Disabling back button for this Fragment */
                    Log.i(TAG, "Back button disabled for this fragment");
                    return;
                }
            }
            // Also reached with an empty back stack, where the default handling runs.
            super.onBackPressed();
        }
    }

    /**
     * Makes the action bar icon transparent; does nothing without a live instance or an action
     * bar.
     */
    public static void hideTitleBarIcon() {
        if (mSelfActivity != null) {
            if (mSelfActivity.getActionBar() != null) {
                mSelfActivity.getActionBar().setIcon(
                        android.R.color.transparent);
            }
        }

    }

    /**
     * Shows the email icon in the action bar under the same null checks.
     */
    public static void showTitleBarIconEmail() {
        if (mSelfActivity != null) {
            if (mSelfActivity.getActionBar() != null) {
                mSelfActivity.getActionBar().setIcon(
                        com.sec.enterprise.knox.express.R.drawable.ic_launcher_email);
            }
        }
    }

    /**
     * Posts a dialog that cannot be cancelled to the UI thread. The positive button reports true
     * to the callback and the negative reports false, and each does nothing if the callback is
     * null. It only logs when no instance exists.
     */
    private static void showRetryDialog(final int title, final int message,
            final int okButton, final int noButton) {
        Log.i(TAG, "showRetryDialog");
        if (mSelfActivity != null) {
            Log.i(TAG, "runOnUiThread");
            mSelfActivity.runOnUiThread(new Runnable() {
                public void run() {

                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            mContext);
                    builder.setTitle(title);

                    if (message == R.string.mk_software_update_required) {
                        builder.setMessage(message);
                    } else {
                        builder.setMessage(message);
                    }
                    builder.setCancelable(false)
                            .setPositiveButton(okButton,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(
                                                DialogInterface dialog, int which) {
                                            if (mUserInterfaceCallback != null) {
                                                mUserInterfaceCallback
                                                        .onRetryDialogResult(true);
                                            }
                                        }
                                    });
                    builder.setNegativeButton(noButton,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(
                                        DialogInterface dialog, int which) {
                                    if (mUserInterfaceCallback != null) {
                                        mUserInterfaceCallback
                                                .onRetryDialogResult(false);
                                    }
                                }
                            });
                    builder.show();
                }
            });

        }
        else
            Log.e(TAG, "addFragmentOnUiThread : Activity is NULL");
    }

    /**
     * Posts a dialog that cannot be cancelled to the UI thread, building special messages for two
     * resource ids. Its button may close the whole UI, and it always clears mFragmentTag so the
     * error is no longer replayed.
     */
    private static void showErrorDialog(final int title, final int message,
            final int okbutton, final boolean shouldCloseUi) {
        Log.i(TAG, "Show error Dialog");
        if (mSelfActivity != null) {
            mSelfActivity.runOnUiThread(new Runnable() {
                public void run() {

                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            mContext);
                    builder.setTitle(title);

                    // The max-containers text is formatted with the app name and then lists up to
                    // two names from Utils.getKnoxName. For example, names A and B append "\n\n -
                    // A\n - B", and any further names are not shown.
                    if (message == R.string.error_max_containers) {
                        ArrayList<String> knoxNames = Utils.getKnoxName(mContext);
                        String messageString = mContext.getResources().getString(
                                R.string.error_max_containers,
                                mContext.getResources().getString(com.sec.enterprise.knox.express.R.string.app_name));
                        if (knoxNames.size() > 0)
                            messageString += "\n\n - " + knoxNames.get(0);
                        if (knoxNames.size() > 1)
                            messageString += "\n - " + knoxNames.get(1);

                        builder.setMessage(messageString);
                    } else {
                        builder.setMessage(message);
                    }
                    // This message is rendered from HTML that has the contact link inserted,
                    // replacing the text set above.
                    if (message == com.sec.enterprise.knox.express.R.string.alert_not_yet_supported) {
                        builder.setMessage(Html.fromHtml(mContext.getString(com.sec.enterprise.knox.express.R.string.alert_not_yet_supported, mContext.getString(com.sec.enterprise.knox.express.R.string.contact_link))));
                    }
                    builder.setCancelable(false);

                    builder.setPositiveButton(okbutton,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    // When closing is requested, the callback is told first and
                                    // then cleanUp finishes the activity.
                                    if ((shouldCloseUi)) {
                                        Log.e(TAG,
                                                "shouldCloseUI is true, from the caller of ShowErrorDialog. Program exiting");
                                        if (mUserInterfaceCallback != null) {
                                            mUserInterfaceCallback
                                                    .onErrorDialogUiClosed();
                                        }
                                        MyKnoxEnrollmentActivity.cleanUp();
                                    }
                                    // Clearing the id stops a recreated onCreate from showing the
                                    // error again and lets onResume show the power-saver notice.
                                    mFragmentTag = 0;
                                }
                            });
                    mAlertDialog = builder.create();
                    mAlertDialog.show();
                    // The message view is looked up after show(), once the dialog's views exist.
                    // The movement method set here lets the HTML link respond to taps.
                    if (message == com.sec.enterprise.knox.express.R.string.alert_not_yet_supported) {
                        TextView tv = (TextView) mAlertDialog.findViewById(android.R.id.message);
                        tv.setMovementMethod(MovementCheck.getInstance());
                        tv.setLinksClickable(true);
                    }
                }

            });

        }
        else
            Log.e(TAG, "addFragmentOnUiThread : Activity is NULL");
    }

    @Override
    protected void onStop() {
            super.onStop();
            Log.d(TAG, "onStop()");
    }

    /**
     * Launches another instance of this activity with FINISH set and kept out of recents. When
     * onCreate's first condition holds, that instance finishes at once.
     */
    private final static void removeRecentAppsList(Context context) {
        Log.i(TAG, "Launching exclude from recents");
        Intent intent = new Intent();
        intent.setClass(context, MyKnoxEnrollmentActivity.class);
        intent.putExtra(FINISH, true);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivity(intent);
    }

    /**
     * Lazily falls back to MyKnoxManager, so callers never see a null callback.
     */
    public MyKnoxUserInterfaceCallback getMyKnoxUserInterfaceCallback()
    {
        if(mUserInterfaceCallback == null){
            mUserInterfaceCallback = MyKnoxManager.getInstance();
        }
        return mUserInterfaceCallback;
    }
}
