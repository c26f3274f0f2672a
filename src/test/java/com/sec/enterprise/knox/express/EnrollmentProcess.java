/*
 * Gives the enrollment tests a fresh process state and a way to play the system's part in screen
 * changes. fresh uses reflection to reset the static singletons, the screen and state fields, and
 * the observer lists the enrollment code keeps, since static state outlives a single test.
 * showScreens is called after each step to deliver the manager's pending activity starts, and it
 * hands back the activity controller to keep using.
 */
package com.sec.enterprise.knox.express;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.sec.enterprise.knox.cloudmdm.smdms.agent.AgentManager;
import com.sec.enterprise.knox.cloudmdm.smdms.core.DeviceVersionChecker;
import com.sec.enterprise.knox.cloudmdm.smdms.myknox.MyKnoxManager;
import com.sec.enterprise.knox.cloudmdm.smdms.myknox.ui.MyKnoxEnrollmentActivity;
import com.sec.enterprise.knox.cloudmdm.smdms.myknox.ui.MyKnoxUserInterface;
import com.sec.enterprise.knox.cloudmdm.smdms.security.Pinning;
import com.sec.enterprise.knox.cloudmdm.smdms.server.GSLBManager;
import com.sec.enterprise.knox.cloudmdm.smdms.server.MDMManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** What the enrollment tests share: a new process's singletons, and the screens the system shows. */
final class EnrollmentProcess {

    private EnrollmentProcess() {
    }

    /** The enrollment's process-wide singletons start as in a new process. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static void fresh() throws Exception {
        // Clears each singleton holder by its field name, so a later lookup cannot find the
        // previous test's object there.
        ReflectionHelpers.setStaticField(MyKnoxManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(MyKnoxUserInterface.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AgentManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(GSLBManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(Pinning.class, "instance", null);
        ReflectionHelpers.setStaticField(MyKnoxManager.class, "mCurrentScreen", MyKnoxManager.CurrentScreen.NONE);
        // State is a nested enum reached by its binary name and its constants are looked up by
        // name. The progress flags live on the enrollment constant itself, which as an enum
        // constant persists across tests, so they must be reset.
        Class state = Class.forName(MyKnoxManager.class.getName() + "$State");
        ReflectionHelpers.setStaticField(MyKnoxManager.class, "mState", Enum.valueOf(state, "STATE_MY_KNOX_IDLE"));
        for (String flag : new String[] {"mChallengeInProgress", "mCreationInProgress", "mEnrollmentInProgress"}) {
            ReflectionHelpers.setField(Enum.valueOf(state, "STATE_MY_KNOX_ENROLLMENT"), flag, false);
        }
        // MDMManager and DeviceVersionChecker are kept but emptied: the device is dropped and
        // observers registered by earlier tests are cleared, so those observers are not notified
        // again.
        ReflectionHelpers.setField(MDMManager.getInstance(), "device", null);
        for (Object manager : new Object[] {MDMManager.getInstance(), DeviceVersionChecker.getInstance()}) {
            ((List<?>) ReflectionHelpers.getField(manager, "observers")).clear();
        }
    }

    /**
     * Hands the manager's screen requests to the enrollment activity, as the system would, and
     * returns the activity; other started activities go to others.
     */
    static ActivityController<MyKnoxEnrollmentActivity> showScreens(Application app,
            ActivityController<MyKnoxEnrollmentActivity> ui, List<Intent> others) {
        // Idling first lets posted work issue its activity starts before they are collected.
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> started = new ArrayList<>();
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            started.add(0, next); // the newest comes first: handle them in the order they were sent
        }
        // Intents for other components go to others. An enrollment intent builds a new activity
        // when none is live or the current one is finishing; otherwise it reaches the live one as
        // a new intent.
        for (Intent next : started) {
            if (next.getComponent() == null
                    || !next.getComponent().getClassName().equals(MyKnoxEnrollmentActivity.class.getName())) {
                others.add(next);
            } else if (ui == null || ui.get().isFinishing()) {
                ui = Robolectric.buildActivity(MyKnoxEnrollmentActivity.class, next).setup();
            } else {
                ui.newIntent(next);
            }
            // Idling after each intent lets that screen run its posted work. Any starts this
            // triggers are not collected in this call; they wait for the next one.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The controller may be a new one, so callers must keep using the returned controller
        // rather than the one they passed in.
        return ui;
    }
}
