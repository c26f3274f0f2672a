/*
 * Turns requests for enrollment screens and dialogs into intents that start
 * MyKnoxEnrollmentActivity. Each intent carries an integer code for what to show and an optional
 * bundle of arguments. One instance holds the context used to start the activity.
 * initializeInstance must run before getInstance, which returns null until then. Every show and
 * hide method builds its bundle and goes through sendToActivity, while bringUiToForeground starts
 * the activity without a code.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.myknox.ui;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.sec.enterprise.knox.cloudmdm.smdms.utilities.Log;

import java.util.regex.Pattern;

/**
 * This class provides clients an entry point to the MyKnoxUserInterface program.
 */
public class MyKnoxUserInterface {

	/**
	 * Codes 200 to 203 name dialogs and 204 to 209 name screens. Each is sent under the
	 * "ui.fragment" extra.
	 */
	public static final int SHOW_WAIT_DIALOG = 200;
	public static final int HIDE_WAIT_DIALOG = 201;
	public static final int SHOW_ERROR_DIALOG = 202;
	public static final int SHOW_RETRY_DIALOG = 203;

	public static final int EULA_FRAGMENT = 204;
	public static final int EMAIL_SELECTION_FRAGMENT = 205;
	public static final int PIN_VERIFICATION_FRAGMENT = 206;
	public static final int PASSWORD_VERIFICATION_FRAGMENT = 207;
	public static final int APPLICATION_SELECTION_FRAGMENT = 208;
	public static final int WORKSPACE_CREATION_FRAGMENT = 209;

	public static final Pattern EMAIL_ADDRESS_WITHOUT_DOT_IN_DOMAIN = Pattern.compile("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[_A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*$");

	static final String INTENT_EXTRA_FRAGMENT_TYPE = "ui.fragment";
	static final String INTENT_EXTRA_FRAGMENT_BUNDLE = "ui.fragment.bundle";
	static final String INTENT_EXTRA_ERROR_TITLE = "error.title";
	static final String INTENT_EXTRA_ERROR_MESSAGE = "error.message";
	static final String INTENT_EXTRA_ERROR_BUTTON_TEXT = "error.buttonText";
	static final String INTENT_EXTRA_ERROR_SHOULD_CLOSE = "error.shouldClose";
	/**
	 * The retry title and message keys reuse the same strings as the error title and message keys.
	 */
	static final String INTENT_EXTRA_RETRY_TITLE = "error.title";
	static final String INTENT_EXTRA_RETRY_MESSAGE = "error.message";
	static final String INTENT_EXTRA_RETRY_POSITIVE_BUTTON_TEXT = "error.positiveButtonText";
	static final String INTENT_EXTRA_RETRY_NEGATIVE_BUTTON_TEXT = "error.negativeButtonText";
	static final String INTENT_EXTRA_UI_EULA_TITLES_ARRAY = "ui.eula.titles";
	static final String INTENT_EXTRA_UI_EULA_DATAS_ARRAY = "ui.eula.datas";
	static final String INTENT_EXTRA_DIALOG_MSG = "message";

	public static final String TAG = "MyKNOX:MyKnoxUserInterface";
	private Context mContext;
	/**
	 * Set once by initializeInstance and never cleared in this class.
	 */
	private static MyKnoxUserInterface mInstance = null;
	private static Object mLock = new Object();

	public static MyKnoxUserInterface getInstance() {

		return mInstance;
	}

	public static MyKnoxUserInterface initializeInstance(Context ctx) {
		// The lock makes concurrent first calls create only one instance. Later calls ignore their
		// context argument.
		synchronized (mLock) {
			if (mInstance == null) {
				mInstance = new MyKnoxUserInterface(ctx);
			}
		}
		return mInstance;
	}

	private MyKnoxUserInterface(Context ctx) {
		this.mContext = ctx;
		// Sets a static flag on the activity class each time an instance is built.
		MyKnoxEnrollmentActivity.isProcessNotkilled = true;
	}

	public void showEulaScreen() {
		Log.d(TAG, "showEulaScreen()");
		sendToActivity(EULA_FRAGMENT, null, 0);
	}

	public void showEmailSelectionScreen(String email) {
		Log.d(TAG, "showEmailSelectionScreen()");
		Bundle bundle = new Bundle();
		bundle.putString("email", email);
		sendToActivity(EMAIL_SELECTION_FRAGMENT, bundle, 0);
	}

	public void showPinVerificationScreen(String email) {
		Log.d(TAG, "showPinVerificationScreen()");
		Bundle bundle = new Bundle();
		bundle.putString("email", email);
		sendToActivity(PIN_VERIFICATION_FRAGMENT, bundle, 0);
	}

	public void showPasswordVerificationScreen(String email, String mdmUrl) {
		Log.d(TAG, "showPasswordVerificationScreen()");
		Bundle bundle = new Bundle();
		bundle.putString("email", email);
		bundle.putString("mdmUrl", mdmUrl);
		sendToActivity(PASSWORD_VERIFICATION_FRAGMENT, bundle, 0);
	}

	public void showApplicationSelectionScreen() {
		Log.d(TAG, "showApplicationSelectionScreen()");
		sendToActivity(APPLICATION_SELECTION_FRAGMENT, null, 0);
	}

	public void showWorkspaceCreationScreen() {
		Log.d(TAG, "showWorkspaceCreationScreen()");
		sendToActivity(WORKSPACE_CREATION_FRAGMENT, null, 0);
	}

	public void showWaitDialog(String msg) {
		Log.d(TAG, "showWaitDialog()");
		Bundle bundle = new Bundle();
		bundle.putString(INTENT_EXTRA_DIALOG_MSG, msg);
		sendToActivity(SHOW_WAIT_DIALOG, bundle, 0);
	}

	public void hideWaitDialog() {
		Log.d(TAG, "hideWaitDialog()");
		sendToActivity(HIDE_WAIT_DIALOG, null, 0);
	}

	/**
	 * All four values go into the bundle. shouldCloseUi is stored under "error.shouldClose".
	 */
	public void showErrorDialog(int title, int msg, int positiveButton, boolean shouldCloseUi) {
		Log.d(TAG, "showErrorDialog()");
		Bundle bundle = new Bundle();
		bundle.putInt(INTENT_EXTRA_ERROR_TITLE, title);
		bundle.putInt(INTENT_EXTRA_ERROR_MESSAGE, msg);
		bundle.putInt(INTENT_EXTRA_ERROR_BUTTON_TEXT, positiveButton);
		bundle.putBoolean(INTENT_EXTRA_ERROR_SHOULD_CLOSE, shouldCloseUi);
		sendToActivity(SHOW_ERROR_DIALOG, bundle, 0);
	}

	public void showRetryDialog(int title, int msg, int positiveButton, int negativeButton) {

		Bundle bundle = new Bundle();
		bundle.putInt(INTENT_EXTRA_RETRY_TITLE, title);
		bundle.putInt(INTENT_EXTRA_RETRY_MESSAGE, msg);
		bundle.putInt(INTENT_EXTRA_RETRY_POSITIVE_BUTTON_TEXT, positiveButton);
		bundle.putInt(INTENT_EXTRA_RETRY_NEGATIVE_BUTTON_TEXT, negativeButton);
		sendToActivity(SHOW_RETRY_DIALOG, bundle, 0);
	}

	/**
	 * Brings the UI to the forefront
	 */
	public void bringUiToForeground() {
		Log.i(TAG, "bringUiToForeground");

		// No fragment-type extra is added, and an ActivityNotFoundException is not caught here.
		ComponentName cn = new ComponentName(mContext, MyKnoxEnrollmentActivity.class);
		Intent intent = new Intent();
		intent.setComponent(cn);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}

	/**
	 * Send to activity.
	 * Starts the enrollment activity with the requested fragment.
	 *
	 * @param fragmentTag
	 *            the fragmentTag which you want to be shown.
	 * @param args
	 *            the args data
	 * @param flags
	 *            flags which you want to add in your new activity
	 */

	private void sendToActivity(int fragmentTag, Bundle args, int flags) {
		try {
			ComponentName cn = new ComponentName(mContext, MyKnoxEnrollmentActivity.class);
			Intent intent = new Intent();
			intent.setComponent(cn);

			// The receiving activity reads the fragment type under "ui.fragment". The bundle is
			// added only when present, so screens without arguments carry the type alone.
			intent.putExtra(INTENT_EXTRA_FRAGMENT_TYPE, fragmentTag);
			if (args != null) intent.putExtra(INTENT_EXTRA_FRAGMENT_BUNDLE, args);
			// NEW_TASK is needed to start an activity from a context that is not an activity. The
			// flags value is OR'ed in, and every shown caller passes 0.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(flags);

			mContext.startActivity(intent);
			Log.d(TAG, "Activity Started");

		} catch (ActivityNotFoundException ex) {
			// A missing activity is logged and swallowed. Other exceptions reach the caller.
			Log.e(TAG, "Manual Enrollment Activity Not found. " + Log.getStackTraceString(ex));
		}
	}

	public void cleanUp() {
		// Delegates to the activity's static cleanup. mInstance stays set, so initializeInstance
		// afterwards returns the same object.
		MyKnoxEnrollmentActivity.cleanUp();
	}
}
