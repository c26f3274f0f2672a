/*
 * Installs an APK through the platform PackageInstaller session API, removes packages through a
 * reflection helper, and reports outcomes to the listener methods of PackageInstallerBase. install
 * runs three steps in a fixed order: createSession makes a full-install session and registers
 * mSessionCallback, writeSession streams the file into it, and commitSession submits it. The
 * install result comes back later, when the callback's onFinished passes the success flag to
 * notifyResult on the main thread. remove has no such callback; instead, a background thread
 * reports success after a three-second wait.
 */
package com.samsung.android.knox.myknoxexpress.selibrary;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.samsung.android.knox.myknoxexpress.interfacelibrary.PackageInstallerBase;
import com.samsung.android.knox.myknoxexpress.reflectionlibrary.ReflectionContainer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@SuppressLint("NewApi")
public class SePackageInstaller extends PackageInstallerBase {
    private static final String TAG = "MyKnox:";
    private static final String TAG_NAME = "SePackageInstaller:";

    /**
     * Lifecycle handler registered in createSession. Only onFinished passes a result onward; the
     * other overrides just log, and none compares sessionId with the id that install created.
     */
    PackageInstaller.SessionCallback mSessionCallback = new PackageInstaller.SessionCallback() {
        @Override
        public void onCreated(int sessionId) {
            Log.d(TAG, TAG_NAME + "sessionCallback onCreated notifyResult i:" + sessionId);
        }

        @Override
        public void onBadgingChanged(int sessionId) {
            Log.d(TAG, TAG_NAME + "sessionCallback onBadgingChanged notifyResult i:" + sessionId);
        }

        @Override
        public void onActiveChanged(int sessionId, boolean active) {
            Log.d(TAG, TAG_NAME + "sessionCallback onActiveChanged notifyResult i:" + sessionId + " result:" + active);
        }

        @Override
        public void onProgressChanged(int sessionId, float progress) {
            Log.d(TAG, TAG_NAME + "sessionCallback onProgressChanged notifyResult i:" + sessionId + " v:" + progress);
        }

        @Override
        public void onFinished(int sessionId, boolean success) {
            Log.d(TAG, TAG_NAME + "sessionCallback onFinished notifyResult i:" + sessionId + " result:" + success);
            notifyResult(success);
        }
    };

    /**
     * Each step takes the id from createSession. If creation failed, the id is -1 and the later
     * openSession calls fail; those failures are caught and logged, and commitSession then skips
     * the commit because its session stays null.
     */
    @Override
    public void install(Context context, String path) {
        Log.d(TAG, "install apk path:" + path);
        PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();
        int id = createSession(packageInstaller);
        writeSession(id, path, packageInstaller);
        commitSession(id, context, packageInstaller);
    }

    @Override
    public void remove(Context context, String packageName) {
        Log.d(TAG, TAG_NAME + "start to remove package:" + packageName);
        PackageManager packageManager = context.getPackageManager();
        ReflectionContainer.getPackageManagerReflection().deletePackage(packageManager, packageName, 0);

        // Report success to the listeners after a fixed delay
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // The wait is on the anonymous Runnable's own monitor, which nothing notifies, so
                // it lasts the full 3000 ms unless the thread is interrupted.
                synchronized (this) {
                    try {
                        this.wait(3000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Runs after a normal wait and after an interrupt alike, and does not depend on
                // what deletePackage did.
                tellListeners(true);
            }
        });
        t.start();
    }

    private int createSession(PackageInstaller packageInstaller) {
        Log.d(TAG, TAG_NAME + "createSession start");
        // A full install replaces all existing APKs for the app rather than adding splits to it,
        // and the internal-only location keeps the install on internal storage.
        PackageInstaller.SessionParams sessionParams = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        sessionParams.setInstallLocation(PackageInfo.INSTALL_LOCATION_INTERNAL_ONLY);
        // Stays -1 if any of the catch blocks below runs, and install then passes that value on.
        int sessionId = -1;
        try {
            sessionId = packageInstaller.createSession(sessionParams);
        } catch (IOException e) {
            Log.e(TAG, TAG_NAME + "createSession failed IOException:" + e);
        } catch (Exception e) {
            Log.e(TAG, TAG_NAME + "createSession failed Exception:" + e);
        } catch (Error e) {
            Log.e(TAG, TAG_NAME + "createSession failed Error:" + e);
        }
        Log.d(TAG, TAG_NAME + "createSession sessionId:" + sessionId);

        // Runs even when creation failed, and again on every install call, so the earlier
        // registration is dropped first and the callback stays registered once.
        packageInstaller.unregisterSessionCallback(mSessionCallback);
        // The main-looper Handler makes every callback method, including the notifyResult call in
        // onFinished, run on the main thread.
        packageInstaller.registerSessionCallback(mSessionCallback, new Handler(Looper.getMainLooper()));
        return sessionId;
    }

    private int writeSession(int sessionId, String path, PackageInstaller packageInstaller) {
        Log.d(TAG, TAG_NAME + "writeSession sessionId:" + sessionId + " path:" + path);
        // Stays -1 when the path is not a regular file; openWrite treats -1 as an unknown length.
        long sizeBytes = -1;
        File file = new File(path);
        if (file.isFile()) {
            sizeBytes = file.length();
        }
        file.setExecutable(true);
        file.setReadable(true);
        Log.d(TAG, TAG_NAME + "writeSession sizeBytes:" + sizeBytes);

        PackageInstaller.Session session = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            session = packageInstaller.openSession(sessionId);
            in = new FileInputStream(path);
            out = session.openWrite("Name", 0, sizeBytes);
            // Copies in 64 KiB chunks: a 200,000-byte file takes three full reads of 65,536 bytes
            // and one of 3,392, after which read returns -1.
            byte[] buffer = new byte[64 * 1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // fsync makes the written bytes durable before commitSession submits the session.
            session.fsync(out);
            Log.d(TAG, TAG_NAME + "writeSession fsync done");
        } catch (IOException e) {
            Log.e(TAG, TAG_NAME + "writeSession failed IOException:" + e);
        } catch (Exception e) {
            Log.e(TAG, TAG_NAME + "writeSession failed Exception:" + e);
        } catch (Error e) {
            Log.e(TAG, TAG_NAME + "writeSession failed Error:" + e);
        } finally {
            // The streams close before the session handle. Closing the handle does not end the
            // session, which commitSession reopens by id.
            try {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
                if (session != null) {
                    session.close();
                }
            } catch (IOException e) {
                Log.e(TAG, TAG_NAME + "writeSession finally failed IOException:" + e);
            } catch (Exception e) {
                Log.e(TAG, TAG_NAME + "writeSession finally failed Exception:" + e);
            } catch (Error e) {
                Log.e(TAG, TAG_NAME + "writeSession finally failed Error:" + e);
            }
        }
        // The result is fixed at 0, and install does not read it.
        return 0;
    }

    private void commitSession(int sessionId, Context context, PackageInstaller packageInstaller) {
        Log.d(TAG, TAG_NAME + "commitSession sessionId:" + sessionId);

        PackageInstaller.Session session = null;
        try {
            try {
                session = packageInstaller.openSession(sessionId);
                Log.d(TAG, TAG_NAME + "commitSession openSession done");
            } catch (IOException e) {
                Log.e(TAG, TAG_NAME + "commitSession openSession failed IOException:" + e);
            } catch (Exception e) {
                Log.e(TAG, TAG_NAME + "commitSession openSession failed Exception:" + e);
            } catch (Error e) {
                Log.e(TAG, TAG_NAME + "commitSession openSession failed Error:" + e);
            }

            // A PendingIntent built from an empty Intent supplies the IntentSender that commit
            // requires for its status; the outcome this class acts on arrives through
            // mSessionCallback instead.
            Intent intent = new Intent();
            PendingIntent statusReceiver = PendingIntent.getActivity(context, 0, intent, 0);
            // Without an opened session nothing is committed, so a failed open ends the install
            // with only the log line.
            if (session != null && statusReceiver != null) {
                session.commit(statusReceiver.getIntentSender());
                Log.d(TAG, TAG_NAME + "commitSession session.commit done");
            }
        } finally {
            // Closes the reopened handle whether commit ran, was skipped or threw.
            if (session != null) {
                session.close();
            }
        }
    }
}
