/*
 * Runs receivers, services and callbacks the way the device would reach them. In one test, a
 * device delete queued in PendingNetworkOperationProcessor waits while the network is down and
 * runs against StandInServer once a connectivity broadcast reports it back. The
 * NetworkEventReceiver component is enabled while the queue holds work and returns to its default
 * state afterwards. The other test checks that LicenseManager.activateLicense hands both refusal
 * codes and the cookie to its callback after the main looper is idled.
 */
package com.sec.enterprise.knox.express;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.enterprise.license.EnterpriseLicenseManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sec.enterprise.knox.cloudmdm.smdms.core.LicenseManager;
import com.sec.enterprise.knox.cloudmdm.smdms.core.NetworkEventReceiver;
import com.sec.enterprise.knox.cloudmdm.smdms.core.PendingNetworkOperationProcessor;
import com.sec.enterprise.knox.cloudmdm.smdms.security.Pinning;
import com.sec.enterprise.knox.cloudmdm.smdms.server.NetworkOperation;
import com.sec.enterprise.knox.cloudmdm.smdms.server.models.mdm.Device;
import com.sec.enterprise.knox.license.KnoxEnterpriseLicenseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.StandInServer;

/** Handlers the manifest declares, tried with the broadcasts the device sends them. */
@RunWith(RobolectricTestRunner.class)
public class HandlersTest {

    /**
     * Assigned at construction, as the Robolectric runner has the application in place by then.
     */
    private final ExpressApp app = (ExpressApp) RuntimeEnvironment.getApplication();

    @Test
    public void queuedDeviceDeleteRunsWhenTheNetworkReturns() throws Exception {
        StandInServer.start();
        try {
            // StandInServer's private static device map is read by reflection. Seeding "d1" lets
            // the test see the delete remove it.
            Map<String, ObjectNode> devices = ReflectionHelpers.getStaticField(StandInServer.class, "devices");
            devices.put("d1", new ObjectMapper().createObjectNode().put("id", "d1"));
            // Pins are saved before the operation is queued, so the later request to the server
            // has them.
            Pinning.getInstance(app).queryAndSaveCertificates();
            Device device = new Device();
            device.setId("d1");
            PendingNetworkOperationProcessor pop = PendingNetworkOperationProcessor.getInstance(app);
            // Queues a delete of device d1 with a server URL and "p1". Queuing it enables the
            // network receiver, as the next assertion checks.
            pop.addPendingNetworkOperation(NetworkOperation.DELETE_DEVICE, device, "https://api.vendor.example/mdm", "p1");
            ComponentName receiver = new ComponentName(app, NetworkEventReceiver.class);
            assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    app.getPackageManager().getComponentEnabledSetting(receiver));

            ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            // The current network info is kept so the same network can be put back later.
            NetworkInfo up = cm.getActiveNetworkInfo();
            shadowOf(cm).setActiveNetworkInfo(null);
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(Looper.getMainLooper()).idle();
            // A broadcast with no active network leaves the operation queued.
            assertFalse(pop.isPendingNetworkOperationEmpty());

            shadowOf(cm).setActiveNetworkInfo(up);
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            // Restoring the network and broadcasting again runs the queued delete, polled with
            // GetStartedTest's waitFor.
            GetStartedTest.waitFor(pop::isPendingNetworkOperationEmpty);
            assertFalse(devices.containsKey("d1"));
            // After the queue empties, d1 is gone from the server map and the receiver's setting
            // is back to default.
            assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                    app.getPackageManager().getComponentEnabledSetting(receiver));
        } finally {
            // Stops the server even when an assertion fails.
            StandInServer.stop();
        }
    }

    @Test
    public void licenceActivationRefusalReachesTheCallback() {
        List<Object> result = new ArrayList<Object>();
        // The ELM key is passed before the KLM key, while the callback's first parameter is the
        // KLM code.
        LicenseManager.activateLicense(app, "ELM-KEY", "KLM-KEY", app.getPackageName(), "1.0", "cookie",
                (klm, elm, status, permissions, pkg, cookie) -> {
                    result.add(klm);
                    result.add(elm);
                    result.add(cookie);
                });
        shadowOf(Looper.getMainLooper()).idle();

        // Three entries mean the callback ran exactly once, after idling the main looper, carrying
        // both refusal codes and the same cookie.
        assertEquals(3, result.size());
        assertEquals(KnoxEnterpriseLicenseManager.ERROR_REFUSED, result.get(0));
        assertEquals(EnterpriseLicenseManager.ERROR_REFUSED, result.get(1));
        assertEquals("cookie", result.get(2));
    }
}
