/*
 * Reads the BBC and Secure Folder flags and the type of PersonaInfo objects reflectively, so
 * callers never touch those members directly.
 */
package com.samsung.android.knox.myknoxexpress.reflectionlibrary;

public class PersonaInfoReflection extends AbstractBaseReflection {

    @Override
    protected String getBaseClassName() {
        return "android.content.pm.PersonaInfo";
    }

    public boolean getIsBBCContainer(Object personaInfo){
    	Object ret = getNormalValue(personaInfo, "isBBCContainer");
    	// A null value counts as false rather than failing on unboxing.
    	return ret!=null && ((boolean) ret);
    }
    
    public boolean getIsSecureFolder(Object personaInfo){
    	Object ret = getNormalValue(personaInfo, "isSecureFolder");
    	return ret!=null && ((boolean) ret);
    }
    
    public String getType(Object personaInfo) {
    	return (String) invokeNormalMethod(personaInfo, "getType");
    }
}
