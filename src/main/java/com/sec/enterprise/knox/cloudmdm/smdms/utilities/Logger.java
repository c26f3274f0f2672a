/*
 * Base for named loggers: subclasses implement log, the shared level decides which priorities
 * pass, and flush does nothing unless overridden.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.utilities;

public abstract class Logger {

    protected int level = android.util.Log.VERBOSE;
    protected String loggerName;

    protected Logger(String name) {
        this.loggerName = name;
    }

    public void setLogLevel(int level) {
        this.level = level;
    }

    public int getLogLevel() {
        return this.level;
    }

    /**
     * True when the priority asked about is at or above the set level.
     */
    public boolean isLoggable(int whichLevel) {
        return this.level <= whichLevel;
    }

    public abstract void log(int priority, String tag, String message);

    public void flush() {
    }
}
