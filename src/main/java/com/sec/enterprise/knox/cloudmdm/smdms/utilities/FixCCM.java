/*
 * Checks once whether this device needs a bundled service APK and, if it does, installs that APK
 * from the app's assets and binds to the service. PatchCCM starts a thread that reads the
 * application context, Build.MODEL and the chip name from SystemPropertiesWrapper. needPatch
 * answers true only on API 21 or 22, when the chip name belongs to one of three families and the
 * model is in that family's list. A SharedPreferences file named after TAG holds a flag that, once
 * set to 1, makes later calls skip both the check and the install. The install path copies the
 * asset into the data directory, installs it through PackageInstallerWrapper and waits for the
 * result, binds the service, sets the flag and deletes the copy.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.utilities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import com.samsung.android.knox.myknoxexpress.wrapperlibrary.PackageInstallerWrapper;
import com.samsung.android.knox.myknoxexpress.wrapperlibrary.SystemPropertiesWrapper;
import com.sec.enterprise.knox.cloudmdm.smdms.install.InstallManager;
import com.sec.enterprise.knox.express.ExpressApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class FixCCM {

	/**
	 * Model strings for each chip family, filled by the constructor and matched exactly with
	 * equals, so case and suffix must match Build.MODEL.
	 */
	private List<String> MSM8974PROModelList;
	private List<String> MSM8974ModelList;
	private List<String> APQ8084ModelList;
	private static final String TAG = "FixCCM";
	/**
	 * Preference key for the done flag; the stored value 1 means done, and any other value, or no
	 * value, means not done.
	 */
	private String CCMPatchStatus;

	public FixCCM() {
		MSM8974PROModelList = new ArrayList<String>();
		MSM8974ModelList = new ArrayList<String>();
		APQ8084ModelList = new ArrayList<String>();
		CCMPatchStatus = "CCMPatchStatus";

		MSM8974PROModelList.add("SM-G9006W");
		MSM8974PROModelList.add("SM-G900K");
		MSM8974PROModelList.add("SM-G900L");
		MSM8974PROModelList.add("SM-G900S");
		MSM8974PROModelList.add("SM-G900P");
		MSM8974PROModelList.add("SM-G900V");
		MSM8974PROModelList.add("SM-G9009D");
		MSM8974PROModelList.add("SM-G900I");
		MSM8974PROModelList.add("SM-G9009W");
		MSM8974PROModelList.add("SM-G900MD");
		MSM8974PROModelList.add("SM-G900FD");
		MSM8974PROModelList.add("SM-G9008W");
		MSM8974PROModelList.add("SM-G900FQ");
		MSM8974PROModelList.add("SM-G900M");
		MSM8974PROModelList.add("SM-G900F");
		MSM8974PROModelList.add("SM-G9008V");
		MSM8974PROModelList.add("SM-G9006V");

		MSM8974ModelList.add("SM-N9009");
		MSM8974ModelList.add("SM-N9002");
		MSM8974ModelList.add("SM-N9006");
		MSM8974ModelList.add("SM-N9008");
		MSM8974ModelList.add("SM-N9006");
		MSM8974ModelList.add("SM-N9007");
		MSM8974ModelList.add("SM-N9008S");
		MSM8974ModelList.add("SM-N9005");
		MSM8974ModelList.add("SM-N9008V");
		MSM8974ModelList.add("SM-N900U");
		MSM8974ModelList.add("SAMSUNG-SM-N900A");
		MSM8974ModelList.add("SM-N900K");
		MSM8974ModelList.add("SM-N900L");
		MSM8974ModelList.add("SM-N900S");
		MSM8974ModelList.add("SM-N900P");
		MSM8974ModelList.add("SM-N900R4");
		MSM8974ModelList.add("SM-N900T");
		MSM8974ModelList.add("SM-N900V");
		MSM8974ModelList.add("SM-N900W8");

		APQ8084ModelList.add("SM-G906K");
		APQ8084ModelList.add("SM-G906L");
		APQ8084ModelList.add("SM-G906S");
	}

	/**
	 * A missing key reads as 0, so a fresh install counts as not patched.
	 */
	private boolean isCCMPatched(Context ctx) {
		boolean isPatched = false;
		SharedPreferences prefs = ctx.getSharedPreferences(TAG,
				Context.MODE_PRIVATE);
		int patchStatus = prefs.getInt(CCMPatchStatus, 0);

		if (patchStatus == 1) {
			Log.d(TAG, "patched");
			isPatched = true;
		}

		return isPatched;
	}

	/**
	 * commit writes synchronously, which is acceptable because this only runs on the worker thread
	 * from PatchCCM.
	 */
	private void setCCMPatched(Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences(TAG,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(CCMPatchStatus, 1);
		editor.commit();
	}

	/**
	 * Null or empty input gives false; otherwise only the two exact names listed match.
	 */
	private boolean isMSM8974PRO(String chipsetName) {
		boolean result = false;
		if (chipsetName != null && !chipsetName.isEmpty()) {
			result = (("MSM8974PRO".equals(chipsetName)) || ("MSM8674PRO".equals(chipsetName)));
		}
		return result;
	}

	private boolean isMSM8974(String chipsetName) {
		boolean result = false;
		if (chipsetName != null && !chipsetName.isEmpty()) {
			result = (("MSM8974".equals(chipsetName)) || ("MSM8274"
					.equals(chipsetName)));
		}
		return result;
	}

	private boolean isAPQ8084(String chipsetName) {
		boolean result = false;
		if (chipsetName != null && !chipsetName.isEmpty()) {
			result = ("APQ8084".equals(chipsetName));
		}
		return result;
	}

	/**
	 * The chip name picks which model list is checked. For example, chip "MSM8274" with model
	 * "SM-N9005" on API 22 passes isMSM8974 and is found in MSM8974ModelList, so the result is
	 * true; the same device on API 23 gives false.
	 */
	private boolean needPatch(String chipsetTargetName, String modelName) {
		boolean result = false;

		if (chipsetTargetName == null || chipsetTargetName.isEmpty()
				|| modelName == null || modelName.isEmpty()) {
			Log.d(TAG, "target name is empty");
			return result;
		}

		// patch for lollipop only
		if ((Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP)
				|| (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1)) {

			if (isMSM8974PRO(chipsetTargetName)) {
				result = isMSM8974PROModel(modelName);
			} else if (isMSM8974(chipsetTargetName)) {
				result = isMSM8974Model(modelName);
			} else if (isAPQ8084(chipsetTargetName)) {
				result = isAPQ8084Model(modelName);
			}
		} else {
			Log.d(TAG, "it is not L binary");
		}

		return result;
	}

	/**
	 * Linear scan; needPatch has already rejected a null or empty model.
	 */
	private boolean isMSM8974PROModel(String modelTarget) {
		int nSize = MSM8974PROModelList.size();

		for (int i = 0; i < nSize; i++) {
			if (true == MSM8974PROModelList.get(i).equals(modelTarget)) {
				Log.d(TAG, "is MSM8974PRO Model");
				return true;
			}
		}

		return false;
	}

	private boolean isMSM8974Model(String modelTarget) {
		int nSize = MSM8974ModelList.size();

		for (int i = 0; i < nSize; i++) {
			if (true == MSM8974ModelList.get(i).equals(modelTarget)) {
				Log.d(TAG, "is MSM8974 Model");
				return true;
			}
		}

		return false;
	}

	private boolean isAPQ8084Model(String modelTarget) {
		int nSize = APQ8084ModelList.size();

		for (int i = 0; i < nSize; i++) {
			if (true == APQ8084ModelList.get(i).equals(modelTarget)) {
				Log.d(TAG, "is APQ8084 Model");
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns true only if the installer listener reports success; a null path, any exception, or
	 * a false listener result gives false.
	 */
	private boolean installApplication(Context ctx, String fixAPKPath) {

		boolean success = false;
		boolean isPackageVerifierOn = false;
		File apkFile = null;

		Log.d(TAG, "_installApplication:  apk path: " + fixAPKPath);

		if (fixAPKPath == null) {
			Log.e(TAG, "_installApplication invalied Input");
			return success;
		}

		apkFile = new File(fixAPKPath);

		PackageInstallerWrapper appInstallObj = new PackageInstallerWrapper();
		PackageInstallerWrapper.PackageInstallerListenerImpl listener = appInstallObj.new PackageInstallerListenerImpl();

		try {
			// ownerOnly false opens the file to all users for the length of the install; the
			// finally block clears these bits again.
			apkFile.setExecutable(true, false);
			apkFile.setReadable(true, false);

			// An unset value defaults to 1, so it is treated as on. It is then written as 0 here
			// and written back as 1 in finally.
			int verifierStatus = Settings.Global.getInt(
					ctx.getContentResolver(), InstallManager.PACKAGE_VERIFIER_ENABLE, 1);

			if (verifierStatus == 1) { // On
				Settings.Global.putInt(ctx.getContentResolver(),
						InstallManager.PACKAGE_VERIFIER_ENABLE, 0);
				isPackageVerifierOn = true;
			}

			PackageInstallerWrapper.install(ctx, fixAPKPath, listener);

			// Blocks until the listener sets finished; this relies on the listener notifying on
			// its own monitor. Interrupts are only logged and the loop keeps waiting.
			synchronized (listener) {
				while (listener.finished == false) {
					try {
						Log.d(TAG,
								"_installApplication:app install inprogress...");
						listener.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				Log.d(TAG, "_installApplication: " + listener.result);
				success = listener.result;
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			apkFile.setExecutable(false, false);
			apkFile.setReadable(false, false);

			if (isPackageVerifierOn == true) {
				Settings.Global.putInt(ctx.getContentResolver(),
						InstallManager.PACKAGE_VERIFIER_ENABLE, 1);
			}
		}
		return success;

	}

	/**
	 * The explicit component makes the intent go to that one package and class, and
	 * BIND_AUTO_CREATE starts the service if needed. The callbacks do nothing, so the binding is
	 * used only to bring the service up.
	 */
	private void bindService(Context ctx) {
		final Intent swIntent = new Intent(
				"com.samsung.android.gencertservice.GenCertService.startservice");

		String gencertPackageName = "com.samsung.android.gencertservice";
		String gencertClassName = "com.samsung.android.gencertservice.GenCertService";

		ComponentName cn = new ComponentName(gencertPackageName,
				gencertClassName);

		swIntent.setComponent(cn);

		final ServiceConnection connAsync = new ServiceConnection() {

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// No event processing requirements.
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// No event processing requirements.
			}
		};

		ctx.bindService(swIntent, connAsync, Context.BIND_AUTO_CREATE);

	}

	/**
	 * Copies in 1024-byte chunks until read returns -1; neither stream is closed here, so the
	 * caller closes both.
	 */
	private void extractAPK(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[1024];
		int len;
		while ((len = in.read(buf)) != -1) {
			out.write(buf, 0, len);
		}
	}

	/**
	 * Returns at once; all checks and the install run on the new thread.
	 */
	public void PatchCCM() {

		Thread thr = new Thread() {
			@Override
			public void run() {
				boolean patchNeeded = false;
				Context ctx = ExpressApp.getInstance().getApplicationContext();
				String modelName = Build.MODEL;
				String chipsetTargetName = SystemPropertiesWrapper.getChipName();

				// With no context, nothing is checked or recorded.
				if (ctx != null) {
					if (isCCMPatched(ctx)) {
						patchNeeded = false;
					} else {
						if (!needPatch(chipsetTargetName, modelName)) {
							// A device that needs no patch is also flagged, so the chip, model and
							// API checks are not repeated on later calls.
							setCCMPatched(ctx);
							patchNeeded = false;
						} else {
							patchNeeded = true;
						}
					}

					if (patchNeeded) {

						String fixAPKName = "GenCertService.apk";
						String fixAPKPath = ctx.getApplicationInfo().dataDir
								+ "/" + fixAPKName;
						Log.d(TAG, "fixCCMCert");
						if (ctx.getAssets() == null) {
							return;
						}

						InputStream in = null;
						OutputStream out = null;
						try {
							in = ctx.getAssets().open(fixAPKName);
							out = new FileOutputStream(fixAPKPath);
							extractAPK(in, out);

							// The return value is not used. The flag below is set whatever this
							// returns, and only an exception from the copy, install or bind leaves
							// it unset so a later call tries again.
							installApplication(ctx, fixAPKPath);
							bindService(ctx);
							Log.d(TAG, "done patch");
							setCCMPatched(ctx);

						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							// Deletes the extracted APK whether the install succeeded or failed.
							File temp = new File(fixAPKPath);
							if (temp != null)
								temp.delete();

							if (out != null) {
								try {
									out.close();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							if (in != null) {
								try {
									in.close();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					} else {
						Log.d(TAG, "no ccm problem");
					}

				}

			}

		};

		thr.start();
	}

}
