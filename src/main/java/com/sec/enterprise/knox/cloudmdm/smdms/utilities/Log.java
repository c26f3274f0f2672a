/*
 * Routes every log call through one static list of Logger sinks. Each public method picks a level,
 * and log passes the message to every registered sink whose isLoggable accepts that level. Sinks
 * are added with addLogger and nothing here removes them. The copy-on-write list lets one thread
 * log while another registers a sink.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.utilities;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's logging facade: hands each message to every registered Logger that takes its level.
 * Level 1 is sensitive data (s); 2 to 6 are the adb levels verbose to error.
 */
public final class Log {

    /**
     * Sensitive messages use level 1, below android.util.Log.VERBOSE, so a sink set to level 5 (as
     * in LogTest) never receives them.
     */
    public static final int SENSITIVE = 1;

    private static final List<Logger> sLoggers = new CopyOnWriteArrayList<Logger>();

    private Log() {
    }

    public static void addLogger(Logger logger) {
        sLoggers.add(logger);
    }

    public static void s(String tag, String msg) {
        log(SENSITIVE, tag, msg);
    }

    public static void v(String tag, String msg) {
        log(android.util.Log.VERBOSE, tag, msg);
    }

    public static void d(String tag, String msg) {
        log(android.util.Log.DEBUG, tag, msg);
    }

    public static void i(String tag, String msg) {
        log(android.util.Log.INFO, tag, msg);
    }

    public static void w(String tag, String msg) {
        log(android.util.Log.WARN, tag, msg);
    }

    public static void w(String tag, String msg, Throwable tr) {
        // The stack trace is appended after a newline into the same message, so sinks receive one
        // string.
        log(android.util.Log.WARN, tag, msg + '\n' + getStackTraceString(tr));
    }

    public static void e(String tag, String msg) {
        log(android.util.Log.ERROR, tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        log(android.util.Log.ERROR, tag, msg + '\n' + getStackTraceString(tr));
    }

    public static String getStackTraceString(Throwable tr) {
        return android.util.Log.getStackTraceString(tr);
    }

    private static void log(int level, String tag, String msg) {
        for (Logger logger : sLoggers) {
            if (logger.isLoggable(level)) {
                // String.valueOf turns a null message into the text "null", so sinks never receive
                // null; LogTest expects "3 T null".
                logger.log(level, tag, String.valueOf(msg));
            }
        }
    }
}
