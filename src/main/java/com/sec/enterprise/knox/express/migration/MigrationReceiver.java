/*
 * Drives migration from system broadcasts. On a package update it checks which manager package is
 * installed and whether the container exists, then does one of four things: it starts migration at
 * STATE_TRIGGERED, deactivates and deletes the first manager package, runs the UMC update, or
 * disables itself. On boot completed or the migration alarm it resumes the MigrationEngine stage
 * matching the persisted state, or restarts or shuts down when none is saved. Each broadcast
 * starts a HandlerThread and stores its Handler in the static theMainMigrationHandler, and all
 * engine work is posted there rather than run on the main thread.
 */
package com.sec.enterprise.knox.express.migration;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;

import com.sec.enterprise.knox.cloudmdm.smdms.utilities.Log;
import com.sec.enterprise.knox.cloudmdm.smdms.utilities.Utils;
import com.sec.enterprise.knox.express.ExpressApp;

public class MigrationReceiver extends BroadcastReceiver {
	
	private static final String TAG = "MyKNOX:MigrationReceiver";
	/**
	 * Android sends this action only to the app whose own package was replaced, so it marks an
	 * update of this app.
	 */
	private static final String MIGRATION_TRIGGER_INTENT="android.intent.action.MY_PACKAGE_REPLACED";
	/**
	 * Custom action treated like boot completed: both resume migration from the persisted state.
	 */
	public static final String MIGRATION_ALARM_WAKUP_CALL = "MIGRATION_ALARM_WAKEUP";
	/**
	 * These two package names pick the update path, and the first is checked before the second.
	 */
	private static final String CENTRIFY_MYKNOX_MANAGER_PACKAGENAME="com.samsung.knoxpb.mdm";
	private static final String CHINA_MYKNOX_MANAGER_PACKAGENAME="com.sec.enterprise.knox.cloudmdm.smdms.agent.myknox";
	/**
	 * Replaced on every broadcast; runnables posted during one broadcast run in order on that
	 * broadcast's thread.
	 */
	public static Handler theMainMigrationHandler=null;

	@Override
	public void onReceive(final Context ctx, final Intent intent) {
		
		// This broadcast receiver is run in main thread by default. 
		//When migration is in progress, and change management state, it may need
		//to make TIMA operation which can take a while.
		//So, it is better to make sure all migration operation run in separate thread!
		HandlerThread newthread = new HandlerThread("MKEF migration thread");
		newthread.start();
		theMainMigrationHandler = new Handler(newthread.getLooper());
		
		// this thefinalctx will be used by Migration Engine and other classes, to avoid unexpected subtle bug.
		final Context thefinalctx= ctx;
		
		//Scenario: this app package has been replaced by an update
		if(intent.getAction().equals(MIGRATION_TRIGGER_INTENT))
		{
			// A container check result of -1 means no container. With the first package and a
			// container, migration starts; with the package but no container, the package is
			// removed instead.
			if(isPackageExisted(thefinalctx, CENTRIFY_MYKNOX_MANAGER_PACKAGENAME)
					&& Utils.isMyKnoxContainerCreated(ctx)!=-1)
			{
				Log.d(TAG, "================================================================");
				Log.d(TAG, "====================== MKEF MIGRATION BEGIN. ====================");
				Log.d(TAG, "================================================================");
				theMainMigrationHandler.post(new Runnable(){

					@Override
					public void run() {
						// The state is saved before stage 1 runs, so a reboot or alarm in the
						// middle of it resumes at STATE_TRIGGERED.
						MigrationEngine.saveStateNumberToPersistent(thefinalctx, MigrationEngine.STATE_TRIGGERED);
						MigrationEngine engine = new MigrationEngine(thefinalctx);
						engine.executeStage1Triggered();
					}					
				});
			}
			else if (isPackageExisted(thefinalctx, CENTRIFY_MYKNOX_MANAGER_PACKAGENAME)
					&& Utils.isMyKnoxContainerCreated(ctx)==-1)
			{
				Log.d(TAG, "@onReceive - Centrify MyKNOXManager exist without myknox container. Migration will not happen!");
				// The receiver is disabled at once, before the posted cleanup runs.
				disableMigrationReceiver(thefinalctx);
				theMainMigrationHandler.post(new Runnable(){

					@Override
					public void run() {
						int count=0;
						//deactivate device admin
						Utils.deactivateAdminInPackage(thefinalctx, CENTRIFY_MYKNOX_MANAGER_PACKAGENAME);
						
							// Polls every 100 ms with no limit until the admin is inactive,
							// because the package is deleted only after deactivation; for example
							// five polls wait about 500 ms.
							while(Utils.isAdminActiveInPackage(thefinalctx, CENTRIFY_MYKNOX_MANAGER_PACKAGENAME) )
							{
								++count;
								try {
									Log.d(TAG, "@onReceive - deactivating centrify admin....."+ "wait[" + count + "]");
									Thread.sleep(100);
								} catch (InterruptedException e) {
									Log.d(TAG, "@onReceive - thread sleep exception : " + e.getMessage());
									e.printStackTrace();
								}
								
							}
							
						//delete the package
						Utils.deletePackage(thefinalctx, CENTRIFY_MYKNOX_MANAGER_PACKAGENAME);
					}					
				});
			}
			else if (isPackageExisted(thefinalctx, CHINA_MYKNOX_MANAGER_PACKAGENAME)) {
				//for MKM migration case
				
				theMainMigrationHandler.post(new Runnable() {
					
					@Override
					public void run() {
						
						Log.d(TAG, "@onReceive - Checking UMC Update");
						ExpressApp.getInstance().doUmcUpdate();
						
						// Disabled only after the UMC update call returns, on the worker thread.
						disableMigrationReceiver(thefinalctx);
					}
				});
				
				
			}
			else
			{
				// Neither manager package is installed, so the receiver turns itself off.
				Log.d(TAG, "@onReceive - Centrify MyKNOXManager does not exist. Migration will not happen!");
				disableMigrationReceiver(thefinalctx);
			}
			
		}
		else if(intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)
				||intent.getAction().equals(MIGRATION_ALARM_WAKUP_CALL))
		{
			// reinitialize runs on every boot, even when the in-progress check below then returns.
			if(intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
				Log.d(TAG, "@onReceive - boot completed, reinitializing the alarm");
				MigrationAlarmManager alarmManager = MigrationAlarmManager.getInstance(thefinalctx);
				alarmManager.reinitialize();
			}
			// mInProgress is a static flag in this process; while it is set, this broadcast is
			// dropped and the engine already running continues.
			if (MigrationEngine.mInProgress) {
				Log.d(TAG, "@onReceive - migration is still in progress (app is not yet killed), ignore alarm or boot complete intent");
				return;
			}

			theMainMigrationHandler.post(new Runnable(){
					
				@Override
				public void run() {
					// The default is 0 when nothing is stored; 0 or any unmatched value takes the
					// default branch.
					int lastStateBeforeReboot=MigrationEngine.readStateNumberFromPersistent(thefinalctx, 0);
					Log.d(TAG, "@onReceive - lastStateBeforeReboot = " + lastStateBeforeReboot);
					switch (lastStateBeforeReboot) {
					case MigrationEngine.STATE_TRIGGERED:
						Log.d(TAG, "Migration continuing @state --> 1");
						MigrationEngine stage1Engine	= new MigrationEngine(thefinalctx);
						stage1Engine.executeStage1Triggered();
						break;
						
					case MigrationEngine.STATE_REENROLL_DONE:
						Log.d(TAG, "Migration continuing @state --> 2");
						MigrationEngine stage2Engine	= new MigrationEngine(thefinalctx);
						stage2Engine.executeStage2ReenrollmentDone();
						break;
						
					case MigrationEngine.STATE_PHASE_I_FINISHED:
						Log.d(TAG, "Migration continuing @state --> 3");
						MigrationEngine stage3Engine	= new MigrationEngine(thefinalctx);
						stage3Engine.executeStage3PhaseIFinished();
						break;
						
					default:
						
						// With no saved state but the first package and container still present,
						// stage 1 restarts without saving STATE_TRIGGERED first.
						if(isPackageExisted(thefinalctx, CENTRIFY_MYKNOX_MANAGER_PACKAGENAME)
								&& Utils.isMyKnoxContainerCreated(thefinalctx)!=-1)
						{
							Log.d(TAG, "App data got cleared but migration has not been completed. Restart migration from the beginning!");
							MigrationEngine restartEngine	= new MigrationEngine(thefinalctx);
							restartEngine.executeStage1Triggered();	
						}
						else
						{
							// Nothing is left to migrate, so both the receiver and its alarm are
							// switched off.
							Log.d(TAG, "This is fresh installation, disable this receiver and remove alarm!");
							disableMigrationReceiver(thefinalctx);	
							MigrationAlarmManager alarmManager = MigrationAlarmManager.getInstance(thefinalctx);
							alarmManager.turnOffAlarm();
						}
						break;
					}
				}				
			});				
		}
		else
			Log.d(TAG, "@onReceive - stray intent!");
	}

	public static void enableMigrationReceiver(Context context) {
		Log.d(TAG, "@enableMigrationReceiver");
		// DONT_KILL_APP keeps the app's process running while the component state changes.
		context.getApplicationContext().getPackageManager()
				.setComponentEnabledSetting(
						new ComponentName(context.getApplicationContext(),
								MigrationReceiver.class),
						PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
						PackageManager.DONT_KILL_APP);
	}

	public static void disableMigrationReceiver(Context context) {
		Log.d(TAG, "@disableMigrationReceiver");
		context.getApplicationContext().getPackageManager()
				.setComponentEnabledSetting(
						new ComponentName(context.getApplicationContext(),
								MigrationReceiver.class),
						PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
						PackageManager.DONT_KILL_APP);
	}
	
    /**
     * Returns false only on NameNotFoundException and true whenever getPackageInfo succeeds; the
     * returned info is not used.
     */
    public static boolean isPackageExisted(Context context, String targetPackage) {

    	context = context.getApplicationContext();
        PackageManager pm = context.getPackageManager();

        try {
            pm.getPackageInfo(targetPackage, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }

        return true;
    }
	
}
