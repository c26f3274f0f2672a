/*
 * Starts enrollment on its own HandlerThread so the caller returns at once. The posted task raises
 * process priority, then reads the stored program name and two stored URLs and passes them to
 * ExpressApp.startEnrollmentNoUMC. Any uncaught exception on that thread shows an error toast and
 * shuts the app down.
 */
package com.sec.enterprise.knox.express;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.widget.Toast;

import com.sec.enterprise.knox.cloudmdm.smdms.server.GSLBManager;
import com.sec.enterprise.knox.cloudmdm.smdms.utilities.Log;

public class ExpressToEnrollmentBridge {
    
    private static final String TAG = "MyKNOX:ExpressToEnrollmentBridge";
    
    public static boolean startEnrollmentInNewThread(Context context) {
        Log.d(TAG, "@startEnrollmentInNewThread");
        // Both the task and the exception handler capture only the application context.
        final Context expressAppContext = context.getApplicationContext();

        Log.d(TAG, "@startEnrollmentInNewThread - creating handlerthread");
        HandlerThread enrollmentThread = new HandlerThread("######## MYKNOX enrollment thread ########");
        enrollmentThread.start();

        // The handler is set after start(), but the task is posted after this call and runs on
        // this thread's looper, so its exceptions reach this handler.
        enrollmentThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

            @Override
            public void uncaughtException(Thread thread, Throwable e) {

                Log.d(TAG, "@uncaughtException of startEnrollmentInNewThread");
                e.printStackTrace();
                Log.w(TAG, "Cannot proceed with Enrollment");
                
                Toast.makeText(expressAppContext, expressAppContext.getString(R.string.error_msg_unknown), Toast.LENGTH_LONG).show();
                ExpressApp.getInstance().shutdown();
            }
        });

        Handler theHandler = new Handler(enrollmentThread.getLooper());
        theHandler.post(new Runnable() {

            @Override
            public void run() {
                GuardService.increaseProcessPriority(expressAppContext);
                _startEnrollment(expressAppContext);
            }
        });

        // Always true; whether the enrollment itself succeeds is not reported here.
        return true;
    }

    
    private static void _startEnrollment(Context appContext) {

        Log.d(TAG, "@_startEnrollment <<<start>>>");

        String progName = GSLBManager.getStoredUrl(appContext, "program");
        // Only MY_KNOX and MMD are kept: e.g. a stored FOO is dropped and, like a missing value,
        // becomes MY_KNOX.
        if (progName != null && progName.length() > 0 && (!progName.equals("MY_KNOX")) && (!progName.equals("MMD"))) {
            progName = null;
        }

        if (progName == null) {
            // default case
            progName = "MY_KNOX"; // MY_KNOX or MMD
        }

        // The URLs are passed on as read, with no null check here.
        String updateUrl = GSLBManager.getStoredUrl(appContext, "umc-cdn");
        String quickstartUrl = GSLBManager.getStoredUrl(appContext, "segp-api");

        Log.d(TAG, "@_startEnrollment - progName - " + progName);
        Log.d(TAG, "@_startEnrollment - updateUrl - " + updateUrl);
        Log.d(TAG, "@_startEnrollment - quickstartUrl - " + quickstartUrl);

        ExpressApp.getInstance().startEnrollmentNoUMC(progName, updateUrl, quickstartUrl);

        Log.d(TAG, "@_startEnrollment <<<end>>>");
    }
}
