package com.sec.enterprise.knox.cloudmdm.smdms.adapterlayer;

/**
 * A utility class for Global Settings.
 *
 */
public class GlobalSettingsAdapter {
    
    /**
     * Name of the global settings key, given as a plain string.
     */
    public static String PACKAGE_VERIFIER_ENABLE = "package_verifier_enable";
}
