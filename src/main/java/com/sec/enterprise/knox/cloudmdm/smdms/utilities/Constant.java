/*
 * Holds one string key and five numeric effect settings as static final constants, which the
 * compiler inlines into callers, so changing one means recompiling them.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.utilities;

public class Constant {
	
    public final static String SHOW_BUTTON_BACKGROUND = "show_button_background";
       
    public final static int VI_EFFECT_START_DELAY       = 100;
    public final static int VI_EFFECT_DURATION          = 800;
    public final static float VI_EFFECT_START_ALPHA     = 0.0f;
    public final static float VI_EFFECT_MOVEUP_DISTANCE = 60.0f;
    public final static int VI_EFFECT_FADEINOUT_DURATION = 50;
    
    
}
