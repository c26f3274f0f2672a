/*
 * Keeps the app process at raised priority during enrollment by pairing a started, unbound service
 * with a foreground flag on the current process. increaseProcessPriority starts the service and
 * then marks the process foreground, and backToNormalPriority stops it and clears the flag, so the
 * two calls are meant to be made in matching pairs.
 */
package com.sec.enterprise.knox.express;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.samsung.android.knox.myknoxexpress.wrapperlibrary.ActivityManagerWrapper;
import com.sec.enterprise.knox.cloudmdm.smdms.utilities.Log;

/*
 * GuardService Service:
 * service to keep the system from killing the app during enrollment
 */
public class GuardService extends Service{

	private static final String TAG = "MyKNOX:GuardService";
	private GuardService gService;
	
	@Override
	public void onCreate() {
		Log.d(TAG, "@GuardService oncreate()");
		gService = this;
		if(gService == null){
			Log.d(TAG, "@GuardService oncreate -> instance null!!");
		}
	}// onCreate()

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}//onBind

	@Override
    public int onStartCommand(Intent intent, int flags, int startid)
    {
		Log.d(TAG, "@GuardService onStartCommand()");

        // START_NOT_STICKY means the system does not restart the service on its own after killing
        // it, so the guard lasts only until that happens or until stopService.
        return START_NOT_STICKY;
    }
	
	@Override
	public void onDestroy() {
		Log.d(TAG, "@GuardService onDestroy()");
		super.onDestroy();
	}//onDestroy
	
	private static void startService(Context ctx)
	{
		Intent serviceIntent = new Intent(ctx, GuardService.class);
		ComponentName startedService = ctx.getApplicationContext().startService(serviceIntent);
		Log.d(TAG, "@GuardService - startService Result = " + startedService);
	}
	
	private static void stopService(Context ctx)
	{
		Intent serviceIntent = new Intent(ctx, GuardService.class);
		boolean stopped = ctx.getApplicationContext().stopService(serviceIntent);
		Log.d(TAG, "@GuardService - stopService Result = " + stopped);	
	}
	
	public static void increaseProcessPriority(Context ctx)
	{
		startService(ctx);
		setProcessForeground(true, ctx);
	}
	
	public static void backToNormalPriority(Context ctx)
	{
		stopService(ctx);
		setProcessForeground(false, ctx);		
		
	}

	/**
	 * The same static binder is passed both when setting and when clearing the foreground flag, so
	 * the two calls hand over the identical token object.
	 */
	public final static IBinder foregroundToken = new Binder();
	
	public static void setProcessForeground(boolean isForeGround, Context ctx)
	{
		Log.d(TAG, "@setProcessForeground - isForeGround : " + isForeGround);
		ActivityManagerWrapper.setProcessForeground(foregroundToken, android.os.Process.myPid(), isForeGround, ctx);
	}
	
}
