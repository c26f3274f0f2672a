/*
 * Handles the broadcast that acknowledges the final enrollment step of a migration. Work runs on a
 * Handler shared through a static field of MigrationReceiver, and that Handler is recreated on a
 * new HandlerThread if it is missing. A success status saves the phase-I-finished state and starts
 * the next stage with a new MigrationEngine. Any other status relaxes policy instead. Static
 * helpers switch this receiver component on or off.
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

public class FinalizeEnrollmentReceiver extends BroadcastReceiver {
    private static final String TAG = "MyKNOX:FinalizeEnrollmentReceiver"; 
    private static final String MIGRATION_FINALIZE_ACK_EXTRA_STATUS_CODE = "MIGRATION_FINALIZE_ACK_EXTRA_STATUS_CODE";
    public static final String MIGRATION_FINALIZE_ACK_ACTION = "com.sec.enterprise.knox.cloudmdm.smdms.agent.MIGRATION_FINALIZE_ACK";
    
    private static final int MIGRATION_FINALIZE_ACK_SUCCESS_CODE = 0;
    private static final int MIGRATION_FINALIZE_ACK_FAIL_CODE = 1;
        
    @Override
    public void onReceive(Context ctx, Intent intent) {
        Log.d(TAG, "@onReceive - "+intent.getAction());
        // A final copy lets the posted Runnable use the context after onReceive has returned.
        final Context thefinalctx = ctx;
        // The shared Handler can be null after the process restarts; recreating it here lets this
        // receiver post work before MigrationReceiver has set it up, and migration tasks posted to
        // one looper run one after another.
        if(MigrationReceiver.theMainMigrationHandler == null){
            Log.d(TAG, "@onReceive - main migration Thread is null, recreating...");
            HandlerThread newthread = new HandlerThread("MKEF migration thread");
            newthread.start();
            MigrationReceiver.theMainMigrationHandler = new Handler(newthread.getLooper());
        }//endif null no main migration thread      
        
      //finalize enrollment acknowledgement receiver
        if (intent.getAction().equals(MIGRATION_FINALIZE_ACK_ACTION)) {
            // A broadcast with no status extra defaults to the success code 0 and so takes the
            // success path.
            final int code = intent.getIntExtra(MIGRATION_FINALIZE_ACK_EXTRA_STATUS_CODE, MIGRATION_FINALIZE_ACK_SUCCESS_CODE);
            Log.d(TAG, "@onReceive[finalize enrollment receiver], result code = " + code);
            // Posting moves the state change and engine work off the main thread, so onReceive
            // returns at once.
            MigrationReceiver.theMainMigrationHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if(code == MIGRATION_FINALIZE_ACK_SUCCESS_CODE)
                    {	
                        
                        MigrationEngine.saveStateNumberToPersistent(thefinalctx, MigrationEngine.STATE_PHASE_I_FINISHED);
                        MigrationEngine engine = new MigrationEngine(thefinalctx);                             
                        engine.executeStage3PhaseIFinished();
                    }
                    else
                    {                        
                        Log.d(TAG, "finalize enrollment failed, relaxing policy...");  
                        // Any non-zero code reaches this branch, not only the fail code 1.
                        MigrationEngine.relaxPolicy();
                    }
                }
            });                 
        } 
        else {
            Log.d(TAG, "@onReceive - stray intent!");            
        }        
    }//end onReceive
    
    /**
     * Enables the receiver's component so it starts receiving its broadcasts; DONT_KILL_APP keeps
     * the running process alive through the change.
     */
    public static void enableFinalizeEnrollmentReceiver(Context ctx)
    {
        Log.d(TAG, "@enableFinalizeEnrollmentReceiver");
        ComponentName comp = new ComponentName(ctx.getApplicationContext(),
                FinalizeEnrollmentReceiver.class);
        PackageManager pm = ctx.getApplicationContext().getPackageManager();
        int status = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
        int flags = PackageManager.DONT_KILL_APP;
        pm.setComponentEnabledSetting(comp, status, flags);
    }
    /**
     * Disables the component so the acknowledgement broadcast no longer reaches it, again without
     * killing the app.
     */
    public static void disableFinalizeEnrollmentReceiver(Context ctx)
    {
        Log.d(TAG, "@disableFinalizeEnrollmentReceiver");
        ComponentName comp = new ComponentName(ctx.getApplicationContext(),
                FinalizeEnrollmentReceiver.class);
        PackageManager pm = ctx.getApplicationContext().getPackageManager();
        int status = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        int flags = PackageManager.DONT_KILL_APP;
        pm.setComponentEnabledSetting(comp, status, flags);              
    }
}
