/*
 * Answers two kinds of request from a JS agent: device location lookups, and package install or
 * uninstall that block the caller until done. In GET_LAST mode, getLocation walks a chain of
 * cached-fix fallbacks. In GET_UPDATE mode, it seeds the result with that cached fix, then listens
 * for fresh fixes on a dedicated HandlerThread while the caller waits on a ConditionVariable. The
 * wait ends after ten fixes, when both tracked providers are disabled, on a failure, or after 30
 * seconds. The listener, cv, bestLocation and updateCount are instance fields shared between the
 * calling thread and that location thread. Install and uninstall hand the work to
 * PackageInstallerWrapper, then wait on its listener object until it reports finished.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.myknox;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;

import com.samsung.android.knox.myknoxexpress.wrapperlibrary.PackageInstallerWrapper;
import com.sec.enterprise.knox.cloudmdm.smdms.utilities.Log;

import java.io.File;
import java.util.HashSet;
import java.util.List;

public class MyKnoxService {
	private Context mContext = null;
	private static final String TAG =  "MyKNOX:UMCJSAgent:MyKnoxService";
	
	/**
	 * Mode strings are compared with equals, so any other value yields null, and a null mode
	 * throws NullPointerException at the first comparison.
	 */
	private static final String GET_LAST = "GET_LAST";
	private static final String GET_UPDATE = "GET_UPDATE";
	/**
	 * Reset at the start of each GET_UPDATE call; it counts fixes from all registered providers
	 * together, not per provider.
	 */
	private int updateCount=0;
	private LocationListener locationListener = null;
	private LocationManager locationManager = null;
	/**
	 * A new closed instance is made for each GET_UPDATE call; the listener, the update runnable,
	 * the timeout and getLastKnownLocation may each open it to wake the caller.
	 */
	private ConditionVariable cv = null;
	/**
	 * Written on the location thread and read by the caller only after the wait ends.
	 */
	private Location bestLocation = null;
	
	public MyKnoxService(Context ctx) {
		// Holds the application context rather than the one passed in.
		mContext = ctx.getApplicationContext();
		
		locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		// A null manager is only logged; a later GET_UPDATE then throws inside the provider-check
		// try below and returns null.
		if (locationManager == null) {
			Log.d(TAG, "locationManager == NULL!");
		} else {
			Log.d(TAG, "locationManager NOT NULL :)");			
		}
	}
	
	public Location getLocation(String mode) {
		Location res = null;

		Log.d(TAG, "@getLocation - MODE : "+mode);

		if (mode.equals(GET_LAST)) {
			res = getLastKnownLocation();
		} else if (mode.equals(GET_UPDATE)) {
			logCurrentThreadInfo(TAG);
			
			// Cleared so an earlier call's fix is not left in the field for this call.
			bestLocation = null;
			
			final long TIMEOUT = 30 * 1000;  //30 second timeout

			// These checks are only logged, but any Throwable here, such as a null manager, ends
			// the call with null before any thread is started.
			try {
				Log.d(TAG, "PROVIDER : network enabled :"
						+ locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));

				Log.d(TAG, "PROVIDER : gps enabled :"
						+ locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));

				Log.d(TAG, "PROVIDER : passive enabled :"
						+ locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER));

			} catch (Throwable e) {
				Log.d(TAG, "@getLocation - exception caught : "+e.getMessage());
				e.printStackTrace();	
				return null;
			} 

			updateCount = 0;
			// Starts as network and gps whatever their real state, and is changed only by the
			// enable and disable callbacks; passive is never tracked, so disabling it never
			// empties the set.
			final HashSet<String> enabledProvidersLiveList = new HashSet<String>();
			enabledProvidersLiveList.add(LocationManager.NETWORK_PROVIDER);
			enabledProvidersLiveList.add(LocationManager.GPS_PROVIDER);

			// Define a listener that responds to location updates
			locationListener = new LocationListener() {
				public void onLocationChanged(Location location) {
					logCurrentThreadInfo(TAG);
					
					// Called when a new location is found by one of the requested providers.
					updateCount++;
					Log.d(TAG, "COUNT : "+updateCount);
					float accuracyOfBest =0f;
					
					// Accuracy is a radius in meters, so smaller is better; with a best of 20 m, a
					// new 35 m fix is ignored and a 12 m fix replaces it.
					if(bestLocation == null || updateCount == 1){
						accuracyOfBest = Float.MAX_VALUE;
					}else{
						accuracyOfBest = bestLocation.getAccuracy();
					}
					
					// the first fresh fix replaces the last known one; then keep the most
					// accurate fresh fix seen so far
					if(location.getAccuracy() < accuracyOfBest){
						Log.d(TAG, "Got better accuracy!!! --> "+location.getAccuracy()+" vs "+accuracyOfBest);
						bestLocation=location;
					}
					
					// The tenth fix from any mix of providers ends listening; for example, 6
					// network and 4 gps fixes are enough.
					if (updateCount >= 10) {
						Log.d(TAG, "STOP LISTENING~~~~~~~~~~~~");
						try {
							locationManager.removeUpdates(this);
						} catch (java.lang.SecurityException e) {
							Log.e(TAG, "onLocationChanged failed to get Location Permission so it cannot update");
						}
						Log.d(TAG, "OPENING CV~~~~~~~~~~~~");
						// ConditionVariable stays open once opened, so a later open from the
						// timeout does no harm.
						cv.open();
					}
				}

				public void onStatusChanged(String provider, int status, Bundle extras) {
					Log.d(TAG, "@onStatusChanged - " + provider + ", status - "+status);
				}

				public void onProviderEnabled(String provider) {
					Log.d(TAG, "@onProviderEnabled - " + provider);
					enabledProvidersLiveList.add(provider);
				}

				public void onProviderDisabled(String provider) {
					Log.d(TAG, "@onProviderDisabled - " + provider);
					enabledProvidersLiveList.remove(provider);
					// Reached only when both network and gps have been reported disabled during
					// listening; the caller then gets whatever bestLocation holds.
					if (enabledProvidersLiveList.size() == 0) {
						Log.d(TAG, "STOP LISTENING~~~~~~~~~~~~ providers actively disabled during updates");
						try {
							locationManager.removeUpdates(this);

						} catch (java.lang.SecurityException e) {
							Log.e(TAG, "onProviderDisabled failed to get Location Permission so it cannot update");
						}
						Log.d(TAG, "OPENING CV~~~~~~~~~~~~");
						cv.open();
					}
				}
			};
            
			// The request is made from this thread because requestLocationUpdates without a Looper
			// argument delivers callbacks on the calling thread's Looper, and the caller thread
			// will be blocked on cv.
			HandlerThread locationThread = new HandlerThread("MYKNOX LOCATION THREAD");
			locationThread.start();
			// Exceptions escaping work on this thread are only logged.
			locationThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
				
				@Override
				public void uncaughtException(Thread thread, Throwable e) {
					Log.d(TAG, "MYKNOX LOCATION THREAD unexpected exception! : "+e.getMessage());
				}
			});
   
			// Assigned before any runnable is posted, because the runnables read the field when
			// they run and must open the instance the caller blocks on.
			cv = new ConditionVariable(false);
			Handler locationHandler = new Handler(locationThread.getLooper());
			
			Runnable update = new Runnable() {
				public void run() {
					boolean atLeastOneIsAvailable = false;
					try {
						Log.d(TAG, "Getting the device location.................");
						
						// Seeding here means a timeout with no fresh fix still returns the cached
						// fix, or null if none exists.
						bestLocation = getLastKnownLocation(); //get the last known
						
						if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) || locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
							if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
								// Zero minimum time and distance deliver every fix, so ten updates
								// can arrive quickly.
								locationManager.requestLocationUpdates(
										LocationManager.NETWORK_PROVIDER, 0L, 0F,
										locationListener);
								atLeastOneIsAvailable = true;
							}

							if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
								locationManager.requestLocationUpdates(
										LocationManager.GPS_PROVIDER, 0L, 0F,
										locationListener);
								atLeastOneIsAvailable = true;
							}
							// Passive is requested only inside this branch, that is, only when
							// network or gps is enabled.
							if (locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
								locationManager.requestLocationUpdates(
										LocationManager.PASSIVE_PROVIDER, 0L, 0F,
										locationListener);
								atLeastOneIsAvailable = true;
							} 

							if (atLeastOneIsAvailable == false) {
								Log.d(TAG, "NONE OF THE PROVIDERS ARE AVAILABLE!");
								cv.open();
							}

						} else {
							Log.d(TAG, "Providers are not enabled. Stop listening for update");
							// Opens at once, so the caller gets only the seeded cached fix.
							cv.open();
						}
					} catch (java.lang.SecurityException e) {
						Log.e(TAG, "failed to get Location Permission");
						cv.open();
					} catch (Throwable e) {
						Log.d(TAG, "Exception caught at MYKNOX LOCATION THREAD : "+e.getMessage());
						e.printStackTrace();
						cv.open();
					}
				}
			};
			locationHandler.post(update);
	           
			// Runs on the location thread 30000 ms after posting unless it is removed first.
			Runnable timeout = new Runnable() {

				@Override
				public void run() {
					logCurrentThreadInfo(TAG);
					Log.d(TAG, "GET LOCATION TIMEOUT!");
					try {
						// Removing updates here stops further fixes from changing bestLocation
						// after the caller is released.
						locationManager.removeUpdates(locationListener);
					} catch (java.lang.SecurityException e) {
						Log.e(TAG, "failed to get Location Permission");
						cv.open();
					} catch (Throwable e) {
						Log.d(TAG, "GET LOCATION TIMEOUT! - exception when removeUpdates : "+e.getMessage());
						e.printStackTrace();
					}
					cv.open();
				}
			};
			
			//set the timeout runnable code
			locationHandler.postDelayed(timeout, TIMEOUT);

			//block until updates finish or the timeout occurs
			cv.block();
			// If cv opened early, this drops the pending timeout; quitting then ends the thread's
			// Looper.
			locationHandler.removeCallbacks(timeout);
			//if the cv opens before the timeout, remove the timeout code
			locationThread.quit();
			
			//finally set the result
			res = bestLocation;
			
		} else {
			Log.d(TAG,"@getLocation - unknown mode");
		}

		return res;
	}

	
	/**
	 * Tries each source in turn and returns the first non-null fix, or null if all fail or an
	 * exception is caught. getBestProvider with enabledOnly true returns null when no enabled
	 * provider fits, and each such step is then skipped. On SecurityException it also opens cv
	 * when one exists, which can release a caller blocked in GET_UPDATE.
	 */
	private Location getLastKnownLocation() {
		//tries several provider criteria, then the GPS and network providers, then every enabled provider
		Location loc = null;
		try {
			Log.d(TAG, "@getLastKnownLocation");
			LocationManager lmg = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
			Log.d(TAG, "Printing the currently enabled providers");
			// Read once; the same list drives the final loop over every enabled provider.
			List<String> currentlyEnabledproviders = lmg.getProviders(true);

			for (String prov : currentlyEnabledproviders) {
				Log.d(TAG, "prov : "+prov);
			}

			Criteria criteria = new Criteria();
			criteria.setAccuracy(Criteria.ACCURACY_FINE);
			criteria.setPowerRequirement(Criteria.POWER_LOW);
			criteria.setAltitudeRequired(false);
			criteria.setBearingRequired(false);
			criteria.setSpeedRequired(false);
			criteria.setCostAllowed(true);
			String provider = lmg.getBestProvider(criteria, true);
			Log.d(TAG, "@getLastKnownLocation - best provider with criteria 1: "+provider);
			if(provider!= null){
				loc = lmg.getLastKnownLocation(provider);
			}
			if (loc == null) {
				Log.d(TAG, "@getLastKnownLocation - attempt with criteria 2");
				Criteria criteria1 = new Criteria();
				criteria1.setAccuracy(Criteria.ACCURACY_FINE);
				criteria1.setPowerRequirement(Criteria.POWER_LOW);
				criteria1.setAltitudeRequired(false);
				criteria1.setBearingRequired(false);
				criteria1.setCostAllowed(false);
				provider = lmg.getBestProvider(criteria1, true);
				Log.d(TAG, "@getLastKnownLocation - best provider with criteria 2: "+provider);


				// Only this step rejects the passive provider.
				if (provider != null && !provider.equalsIgnoreCase("passive")) {
					loc = lmg.getLastKnownLocation(provider);
				}
			}
			if (loc == null) {
				Log.d(TAG, "@getLastKnownLocation - attempt with criteria 3");

				Criteria criteria1 = new Criteria();
				criteria1.setAccuracy(Criteria.ACCURACY_COARSE);
				criteria1.setPowerRequirement(Criteria.POWER_MEDIUM);
				criteria1.setAltitudeRequired(false);
				criteria1.setBearingRequired(false);
				criteria1.setSpeedRequired(false);
				criteria1.setCostAllowed(true);
				provider = lmg.getBestProvider(criteria1, true);
				Log.d(TAG, "@getLastKnownLocation - best provider with criteria 3: "+provider);


				if (provider != null)
					loc = lmg.getLastKnownLocation(provider);
			}
			if (loc == null) {
				Log.d(TAG, "@getLastKnownLocation - attempt with criteria 4");
				Criteria criteria1 = new Criteria();
				criteria1.setAccuracy(Criteria.ACCURACY_FINE);
				criteria1.setPowerRequirement(Criteria.POWER_HIGH);
				criteria1.setAltitudeRequired(false);
				criteria1.setBearingRequired(false);
				criteria1.setSpeedRequired(false);
				criteria1.setCostAllowed(true);
				provider = lmg.getBestProvider(criteria1, true);
				Log.d(TAG, "@getLastKnownLocation - best provider with criteria 4: "+provider);


				if (provider != null)
					loc = lmg.getLastKnownLocation(provider);
			}

			// GPS and network are asked directly by name, even if the criteria steps did not
			// choose them.
			if (loc == null) {
				Log.d(TAG, "@getLastKnownLocation - attempt with GPS provider");

				loc = lmg.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			}

			if (loc == null) {
				Log.d(TAG, "@getLastKnownLocation - attempt with NETWORK provider");
				loc = lmg.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}

			if (loc == null) {
				// Providers are tried in the order the manager listed them; the first non-null fix
				// stops the loop.
				for (String prov : currentlyEnabledproviders) {
					Log.d(TAG, "try enabled prov : "+prov);
					loc = lmg.getLastKnownLocation(prov);

					if (loc != null) {
						break;
					}
				}
			}

			if (loc == null) {
				Log.d(TAG, "@getLastKnownLocation - fail to get last known location");
			}
		}  catch (java.lang.SecurityException e) {
			Log.e(TAG, "@getLastKnownLocation - failed to get Location Permission");
			if (cv != null) {
				cv.open();
			}
		} catch (Throwable e) {
			Log.d(TAG, "@getLastKnownLocation - exception caught ! "+e.getMessage());
			e.printStackTrace();
		}

		return loc;
	}
	
	// For debugging
	private static void logCurrentThreadInfo(String tag) {
		Log.d(tag, "============================ Printing the current thread info ============================");
		Log.d(tag, "Below log is running in the thread id : "+Thread.currentThread().getId());
		Log.d(tag, "Below log is running in the thread name : "+Thread.currentThread().getName());
		Log.d(tag, "Priority : "+Thread.currentThread().getPriority());
		Log.d(tag, "============================ ================================ ============================");
	}
	
	
	
	// ********** MY KNOX INSTALLATION & UNINSTALLATION **********
	public boolean remoteInstallForJSAgent(String path) {
		// Returns true only when the file exists and the installer listener reports success.
		Log.d(TAG, "@remoteInstallForJSAgent - path : "+path);
		
		boolean installResult = false;
				
		if (installPackage(mContext, path)) {
			installResult = true;
		}
		
		Log.d(TAG, "@remoteInstallForJSAgent - result = "+installResult);
		return installResult;		
	}
	
	/**
	 * Returns the result reported by the installer listener once removal finishes, blocking the
	 * caller until then.
	 */
	public boolean remoteUninstallForJSAgent(String packageName) {
		Log.d(TAG, "@remoteUninstallForJSAgent");
		boolean res = false;
		
		res = deletePackage(mContext, packageName);		

		Log.d(TAG, "@remoteUninstallForJSAgent - res = "+res);
		return res ;
	}
	
	/**
	 * Starts removal through PackageInstallerWrapper, then waits on the listener's monitor until
	 * obs.finished is true.
	 */
	private boolean deletePackage(Context context, String packageName) {
		Log.d(TAG, "@deletePackage - "+packageName);
		PackageInstallerWrapper.PackageInstallerListenerImpl obs = new PackageInstallerWrapper().new PackageInstallerListenerImpl();
		PackageInstallerWrapper.remove(context, packageName, obs);
		
		// Holding obs's lock is required to call wait; the loop rechecks finished after every
		// wake-up, keeps waiting after an interrupt, and has no timeout.
		synchronized(obs) {
			while(!obs.finished) {
				try {
					obs.wait();
				} catch(InterruptedException e) {
				}
			}
		}
		Log.d(TAG, "@deletePackage - DONE! - "+obs.result);
		return obs.result;
	}
	
	/**
	 * Returns false without calling the installer when no file exists at the path.
	 */
	private boolean installPackage(Context context, String path) {
	    boolean result = false;
	    Log.d(TAG, "@installPackage - "+path);
	    
	   File fp = new File(path);
	    if (fp.exists()) {
	      // Passing false for ownerOnly makes the file executable and readable by all users, not
	      // just the owner, before its path is handed to the installer.
	      fp.setExecutable(true, false);
	      fp.setReadable(true, false);
	      
	      PackageInstallerWrapper.PackageInstallerListenerImpl obs = new PackageInstallerWrapper().new PackageInstallerListenerImpl();  	
	      PackageInstallerWrapper.install(mContext, path, obs);
	      
	      // Same wait as in deletePackage: the loop repeats until finished is set, ignores
	      // interrupts, and has no timeout.
	      synchronized(obs) {
	        while(!obs.finished) {
	          try {
	            obs.wait();
	          } catch(InterruptedException e) {
	          }
	        }
	      }
	      Log.d(TAG, "@installPackage - DONE! - "+obs.result);
	      result = obs.result;
	    } 
		return result;
	  }
	
	
}
