package com.samsung.android.knox.myknoxexpress.interfacelibrary;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Vector;

public abstract class PackageInstallerBase {
    public static final String UNINSTALL_ACTION_BASE = "ACTION_UNINSTALL";

    protected Vector<PackageInstallerListener> listeners
            = new Vector<PackageInstallerListener>();
    /**
     * Bound to the main looper, so listeners always run on the main thread whatever thread calls
     * notifyResult.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public void addListener(PackageInstallerListener listener) {
        listeners.add(listener);
    }

    public void removeListener(PackageInstallerListener listenerToBeRemoved) {
        listeners.remove(listenerToBeRemoved);
    }

    public abstract void install(Context context, String filename);

    public abstract void remove(Context context, String filename);

    /**
     * Tells the listeners on the calling thread. The listeners told are dropped after one result,
     * so each registration gets exactly one callback; one added meanwhile stays for its own result.
     */
    protected void tellListeners(boolean bSuccess) {
        // A copy is walked, so a listener may remove itself in onResult.
        Vector<PackageInstallerListener> told = new Vector<PackageInstallerListener>(listeners);
        for (PackageInstallerListener listener: told) {
            listener.onResult(bSuccess);
        }
        listeners.removeAll(told);
    }

    public void notifyResult(final boolean bSuccess) {
        handler.post(new Runnable() {
            public void run() {
                tellListeners(bSuccess);
            }
        });
    }
}
