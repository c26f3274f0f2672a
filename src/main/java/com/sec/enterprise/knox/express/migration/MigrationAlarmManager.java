/*
 * Drives the periodic migration wakeup with one-shot exact alarms. turnOnAlarm stores the interval
 * in private preferences and schedules the first alarm. Each time the alarm fires, onReceive
 * schedules the next one from the stored interval and sends a MIGRATION_ALARM_WAKEUP broadcast to
 * MigrationReceiver, and reinitialize re-arms the cycle after a reboot. turnOffAlarm cancels the
 * pending alarm and deletes the interval. Every scheduling path builds the same PendingIntent, so
 * a new alarm replaces the pending one rather than adding a second.
 */
package com.sec.enterprise.knox.express.migration;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.sec.enterprise.knox.cloudmdm.smdms.utilities.Log;
import com.sec.enterprise.knox.express.ExpressApp;

import java.util.Date;

public class MigrationAlarmManager extends BroadcastReceiver {
	private static final String TAG = "MyKNOX:MigrationAlarmManager"; 
	private static final String MIGRATION_ALARM_SP = "MIGRATION_ALARM";
	/**
	 * Lazily created shared instance; the system builds its own instances through the no-arg
	 * constructor when the alarm fires, which works because all state lives in preferences.
	 */
	private static MigrationAlarmManager instance = null;
	
	public static MigrationAlarmManager getInstance(Context ctx){
		if(instance == null){
			instance = new MigrationAlarmManager();
		}
		return instance;
	}
	
	public MigrationAlarmManager(){
		Log.d(TAG,"@MigrationAlarmManager - no arg constructor");
	}
	//after reboot
	public void reinitialize(){
		Log.d(TAG,"@reinitialize - re init the alarm after reboot");
		Context ctx = ExpressApp.getInstance().getApplicationContext();
		SharedPreferences alarmsp = ctx.getSharedPreferences(MIGRATION_ALARM_SP, Context.MODE_PRIVATE);
		// With no stored interval, for example after turnOffAlarm, the default of 100000 ms still
		// arms an alarm about 100 seconds from now.
		long interval = alarmsp.getLong("interval", 100000);
		Log.d(TAG, "interval = "+interval);
		long currentTime = System.currentTimeMillis();
		long triggerTime = currentTime + interval;
		setAlarmTime(triggerTime);		
	}

	@Override
	public void onReceive(Context ctx, Intent intent) {
		Log.d(TAG,"---------------------------- onReceive ALARM --------------------------------------");
		
		long currentTime = System.currentTimeMillis();
		Log.d(TAG,"CURERNT TIME : "+new Date(currentTime));
		Log.d(TAG,"@onReceive - "+intent.getAction());
		
		
		Context appContext = ExpressApp.getInstance().getApplicationContext();
		SharedPreferences alarmsp = appContext.getSharedPreferences(MIGRATION_ALARM_SP, Context.MODE_PRIVATE);
		long interval = alarmsp.getLong("interval", 100000);
		Log.d(TAG, "interval = "+interval);
		long triggerTime = currentTime + interval;
		setAlarmTime(triggerTime);
		
		
		//send wakeup broadcast
		Intent wakeupintent = new Intent(ExpressApp.getInstance().getApplicationContext(), MigrationReceiver.class);
		// The explicit MigrationReceiver component plus this action let that receiver tell alarm
		// wakeups apart from its other intents.
		wakeupintent.setAction("MIGRATION_ALARM_WAKEUP");
		ExpressApp.getInstance().getApplicationContext().sendBroadcast(wakeupintent);
		
		Log.d(TAG,"@onReceive - broadcasted wakeup!");
		
		Log.d(TAG,"---------------------------- onReceive ALARM END --------------------------------------");
	}
	
	
	public void turnOnAlarm(long interval){
		Log.d(TAG,"@turnOnAlarm - interval : "+interval);
		Context ctx = ExpressApp.getInstance().getApplicationContext();
		SharedPreferences alarmsp = ctx.getSharedPreferences(MIGRATION_ALARM_SP, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = alarmsp.edit();
		// Saved with commit so that later firings and reinitialize read this interval rather than
		// the default.
		editor.putLong("interval", interval);
		editor.commit();
		
		long currentTime = System.currentTimeMillis();
		long triggerTime = currentTime + interval;
		Log.d(TAG,"CURERNT TIME : "+new Date(currentTime));
		setAlarmTime(triggerTime);		
	}

	public void turnOffAlarm(){
		Log.d(TAG,"@turnOffAlarm");
		AlarmManager mgr= (AlarmManager)ExpressApp.getInstance().getApplicationContext().getSystemService(Context.ALARM_SERVICE);
		// Cancellation works because getMigrationPI rebuilds an intent equal to the scheduled one:
		// same component, type and action.
		mgr.cancel(getMigrationPI());
		Context ctx = ExpressApp.getInstance().getApplicationContext();
		SharedPreferences alarmsp = ctx.getSharedPreferences(MIGRATION_ALARM_SP, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = alarmsp.edit();
		editor.remove("interval");
		editor.commit();		
	}
	
	private PendingIntent getMigrationPI(){		
		Intent intent = new Intent(ExpressApp.getInstance().getApplicationContext(), MigrationAlarmManager.class);
		// Type and action both count toward Intent equality, which is how the system matches this
		// PendingIntent with the one already scheduled.
		intent.setType("MIGRATION");
		intent.setAction("MIGRATION_INTENT_ACTION");
		// Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on every call, so
		// scheduling again overwrites the pending alarm.
		PendingIntent pi = PendingIntent.getBroadcast(ExpressApp.getInstance().getApplicationContext(), 0,intent, PendingIntent.FLAG_UPDATE_CURRENT);
		Log.d(TAG,"@getMigrationPI - "+pi);
		return pi;
	}	
	
	private void setAlarmTime(long time){
		Log.d(TAG,"@setAlarmTime");
		AlarmManager mgr= (AlarmManager)ExpressApp.getInstance().getApplicationContext().getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP measures against wall-clock time and wakes the device, and setExact asks for
		// delivery at that time instead of a batched, inexact one.
		mgr.setExact(AlarmManager.RTC_WAKEUP, time, getMigrationPI());
		Log.d(TAG,"@setAlarmTime - ALARM SET AT : "+new Date(time));
	}
}
