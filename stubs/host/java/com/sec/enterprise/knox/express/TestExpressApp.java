// The host's part of the stand-in device: Robolectric starts this in place of the manifest's
// ExpressApp (its "Test" + name rule), so that the stand-in phone is set up before the app starts.
package com.sec.enterprise.knox.express;

import com.sec.enterprise.knox.express.host.StandInDevice;

public class TestExpressApp extends ExpressApp {

    private boolean phoneSetUp;

    /** A second call is the app starting again on the same phone, which keeps its state. */
    @Override
    public void onCreate() {
        if (!phoneSetUp) {
            StandInDevice.install(this);
            phoneSetUp = true;
        }
        super.onCreate();
    }

    @Override
    public void onTerminate() {
        StandInDevice.uninstall();
        super.onTerminate();
    }
}
