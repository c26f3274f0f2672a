/*
 * Checks the level filter by registering two recording sinks, one at level 1 and one at level 5,
 * then comparing what each recorded for four calls.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.utilities;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class LogTest {

    /**
     * Records priority, tag and message as one space-separated line, so each dispatch can be
     * checked by string equality.
     */
    private static class RecordingLogger extends Logger {
        final List<String> lines = new ArrayList<String>();

        RecordingLogger(int level) {
            super("recording");
            setLogLevel(level);
        }

        @Override
        public void log(int priority, String tag, String message) {
            lines.add(priority + " " + tag + " " + message);
        }
    }

    @Test
    public void dispatchesEachMessageToTheLoggersWhoseLevelItReaches() {
        RecordingLogger all = new RecordingLogger(1);
        // Log's sink list is static and never cleared, so both sinks stay registered after this
        // test ends.
        RecordingLogger warnings = new RecordingLogger(5);
        Log.addLogger(all);
        Log.addLogger(warnings);

        Log.s("T", "secret");
        // A null message arrives as the text "null" at level 3, android.util.Log.DEBUG, which only
        // the level-1 sink takes.
        Log.d("T", null);
        Log.w("T", "careful");
        Log.e("T", "broken");

        assertEquals(4, all.lines.size());
        assertEquals("1 T secret", all.lines.get(0));
        assertEquals("3 T null", all.lines.get(1));
        assertEquals(2, warnings.lines.size());
        assertEquals("5 T careful", warnings.lines.get(0));
        assertEquals("6 T broken", warnings.lines.get(1));
    }
}
