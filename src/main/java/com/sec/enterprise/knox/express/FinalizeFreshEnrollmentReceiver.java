/*
 * Finishes a fresh enrollment when the STOP_UI broadcast arrives, and clears the saved screen
 * state on boot. onReceive acts on the error code only when a MyKnoxManager instance exists and
 * the state stored by saveCurrentScreenState reads as WORKSPACE_CREATION; the UI work is then
 * posted to a new HandlerThread. After any STOP_UI broadcast the stored state is reset to NONE and
 * the receiver component is disabled, so enableReceiver must be called again before another
 * enrollment can be finalized. Screen state lives in the private MYKNOX_SCREEN preferences under
 * the key screenState, which the static save and read methods share.
 */
package com.sec.enterprise.knox.express;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;

import com.sec.enterprise.knox.cloudmdm.smdms.myknox.MyKnoxManager;
import com.sec.enterprise.knox.cloudmdm.smdms.myknox.ui.MyKnoxUserInterface;
import com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.UMCAdmin;
import com.sec.enterprise.knox.cloudmdm.smdms.utilities.Log;

/*
 * Intent receiver
 * which finalizes the initial enrollment, receiving the Error Code extra of the STOP_UI broadcast.
 * On success it stops/finishes the enrollment UI, otherwise it shows an error dialog.
 */

public class FinalizeFreshEnrollmentReceiver extends BroadcastReceiver
{
	private static final String TAG = "MyKNOX:FinalizeFreshEnrollmentReceiver";
	/**
	 * Both fields are filled from the MyKnoxManager singleton just before the runnable is built,
	 * because the runnable reads them later on the worker thread.
	 */
	private MyKnoxUserInterface gUserInterface = null;
	private MyKnoxManager		gMyKnoxManager = null;
	
	public final static String STOP_UI_intentAction = "com.sec.enterprise.knox.cloudmdm.smdms.agent.STOP_UI";
	public final static String STOP_UI_EXTRA_KEY = "com.sec.enterprise.knox.cloudmdm.smdms.agent.STOP_UI.EXTRA_ERROR_CODE";	
	
	@Override
	public void onReceive(Context ctx, Intent intent) {
		Log.d(TAG, "@onReceive of FinalizeEnrollmentReceiver : " + intent.getAction());
		if( intent.getAction().equals(STOP_UI_intentAction)  )
		{
			// A STOP_UI that arrives when no workspace-creation screen is recorded, or before the
			// manager exists, takes the else branch, which only undoes the admin activation and
			// the raised process priority.
			if(MyKnoxManager.getInstance() != null && readCurrentScreenState() == MyKnoxManager.CurrentScreen.WORKSPACE_CREATION.getValue())
			{
				gUserInterface = MyKnoxManager.getInstance().getUserInterface();
				gMyKnoxManager = MyKnoxManager.getInstance();
				// -8 is the fallback when the extra is absent, and the runnable treats it like 0,
				// so a STOP_UI without an error code finishes the enrollment as a success.
				final int code = intent.getIntExtra(STOP_UI_EXTRA_KEY, -8);
				Log.d(TAG, "@onReceive of FinalizeEnrollmentReceiver -> code : " + code);
				
				// A new thread per broadcast keeps the cleanup and dialog calls off the thread
				// running onReceive; the handler is bound to that thread's looper.
				HandlerThread stopUiThread = new HandlerThread ( "STOP AND CLEAR UI THREAD" );
				stopUiThread.start();
				Handler stopUiHandler = new Handler ( stopUiThread.getLooper() );
				
				Runnable stopuirunnable = new Runnable() {
					@Override
					public void run() {
						if(code == -8 || code == 0)
						{
							Log.d(TAG, "Stopping/Clearing enrollment UI - MKEF");
							gUserInterface.cleanUp();
							gMyKnoxManager.processEnrollmentDoneMessage();
							if ( WelcomeActivity.getInstance() != null )
							{
								Log.d(TAG, "Stopping/Clearing welcome activity - MKEF");
								WelcomeActivity.getInstance().finish();
							}
						}
						else
						{
							Log.d(TAG, "Error code is not -8 or 0 -> show error dialog!");
							gUserInterface.hideWaitDialog();
							// Codes 1 and 2 show the license message, while 3 to 6 and every other
							// non-success code show the network message; for example, code 7 lands
							// in default.
							switch(code)
							{
								case 1:
									{
										gUserInterface.showErrorDialog(R.string.error_title_general, R.string.error_msg_invalid_license, R.string.ok_button, true);
									}
									break;
								case 2:
									{
										gUserInterface.showErrorDialog(R.string.error_title_general, R.string.error_msg_invalid_license, R.string.ok_button, true);
									}
									break;
								case 3:
									{
										gUserInterface.showErrorDialog(R.string.error_title_general, R.string.error_msg_network, R.string.ok_button, true);
									}
									break;
								case 4:
									{
										gUserInterface.showErrorDialog(R.string.error_title_general, R.string.error_msg_network, R.string.ok_button, true);
									}
									break;
								case 5:
									{
										gUserInterface.showErrorDialog(R.string.error_title_general, R.string.error_msg_network, R.string.ok_button, true);
									}
									break;
								case 6:
									{
										gUserInterface.showErrorDialog(R.string.error_title_general, R.string.error_msg_network, R.string.ok_button, true);
									}
									break;
								default:
									{
										gUserInterface.showErrorDialog(R.string.error_title_general, R.string.error_msg_network, R.string.ok_button, true);
									}
							}//switch(code)
						}//else
					}// run()
				};//runnable
				
				stopUiHandler.post(stopuirunnable);
				// The thread quits once the runnable has run.
				stopUiThread.quitSafely();
			}
			else
			{
				Log.d(TAG, "@onReceive - myknox manager is null, do nothing");
				UMCAdmin.deactivateUMCAdminIfNotRequired(ExpressApp.getInstance());
				GuardService.backToNormalPriority(ExpressApp.getInstance());
			}
			// This runs after both branches, so a later STOP_UI finds NONE and cannot repeat the
			// finalization, and disabling the component stops further broadcasts from reaching it.
			saveCurrentScreenState(MyKnoxManager.CurrentScreen.NONE.getValue());
			disableReceiver(ExpressApp.getInstance().getApplicationContext());
		}
		
		else if ( intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED) )
		{
			Log.d(TAG, "@onReceive of FFER - boot completed, clearing out screen state");
			// Clearing on boot keeps a state saved before a restart from making a later STOP_UI
			// look like an open workspace-creation screen.
			saveCurrentScreenState(MyKnoxManager.CurrentScreen.NONE.getValue());
		}
		else{
			Log.d(TAG, "@onReceive - stray intent!");
		}
	
	}
	
	public static void saveCurrentScreenState( int stateNumber )
	{
		Log.d(TAG, "@saveCurrentScreenState - saving state : " + stateNumber);
		SharedPreferences prefs = ExpressApp.getInstance().getApplicationContext().getSharedPreferences("MYKNOX_SCREEN", Context.MODE_PRIVATE);
		
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("screenState", stateNumber);
		// commit writes synchronously, so a readCurrentScreenState call right afterward sees the
		// new value.
		editor.commit();
		Log.d(TAG, "@saveCurrentScreenState - state saved");
	}
	
	public static int readCurrentScreenState()
	{
		Log.d(TAG, "@readCurrentScreenState - reading state...");
		SharedPreferences prefs = ExpressApp.getInstance().getApplicationContext().getSharedPreferences("MYKNOX_SCREEN", Context.MODE_PRIVATE);
		// Returns NONE if no state was ever saved.
		int stateNumber = prefs.getInt("screenState", MyKnoxManager.CurrentScreen.NONE.getValue());			
		Log.d(TAG, "@readCurrentScreenState - state read : " + stateNumber);
		return stateNumber;
	}
	
	public static void enableReceiver(Context ctx)
	{
		Log.d(TAG, "@enableReceiver");
		// DONT_KILL_APP keeps the running process alive while the component state changes;
		// enableReceiver and disableReceiver differ only in the state they set.
		ctx.getApplicationContext().getPackageManager().setComponentEnabledSetting(
				new ComponentName(ctx.getApplicationContext(), FinalizeFreshEnrollmentReceiver.class),
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);	
	}
	
	public static void disableReceiver(Context ctx)
	{
		Log.d(TAG, "@disableReceiver");
		ctx.getApplicationContext().getPackageManager().setComponentEnabledSetting(
				new ComponentName(ctx.getApplicationContext(), FinalizeFreshEnrollmentReceiver.class),
				PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
	}
	
}
