package com.samsung.android.knox.myknoxexpress.interfacelibrary;

public interface PackageInstallerListener {
    /**
     * Runs on the main thread once; the listener is then unregistered.
     */
    abstract void onResult(boolean bSuccess);
}
