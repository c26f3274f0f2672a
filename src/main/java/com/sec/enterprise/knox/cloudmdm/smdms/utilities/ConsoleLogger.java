package com.sec.enterprise.knox.cloudmdm.smdms.utilities;

public class ConsoleLogger extends Logger {
	
	private static final boolean LOG_SENSITIVE_DATA = false;

	public ConsoleLogger(String loggerName) {
		super(loggerName);
	}

	/**
	 * Level 1 is never logged, even when the threshold would allow it. Other levels pass when they
	 * are at or above the configured level.
	 */
	@Override
	public boolean isLoggable(int lvl) {
		return level <= lvl && lvl != Log.SENSITIVE;
	}

	/**
	 * Maps the Knox level 1 to the ADB VERBOSE level; other levels are
	 * passed through unchanged.
	 * 
	 * @return adb logging level for the given Knox level
	 */
	public int getAdbLoggingLevel(int level) {
		return level == Log.SENSITIVE ? 
				android.util.Log.VERBOSE : level;
	}
	
	@Override
	public void log(int level, String tag, String msg) {
		if (isLoggable(level)) {
			android.util.Log.println(getAdbLoggingLevel(level), tag, msg);
		}
	}
	
}
