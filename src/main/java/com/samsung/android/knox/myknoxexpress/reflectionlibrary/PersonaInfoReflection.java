package com.samsung.android.knox.myknoxexpress.reflectionlibrary;

public class PersonaInfoReflection extends AbstractBaseReflection {

    @Override
    protected String getBaseClassName() {
        return "android.content.pm.PersonaInfo";
    }

    /**
     * A null field value reads as false; a non-null value must be a Boolean or the unboxing cast
     * throws.
     */
    public boolean getIsBBCContainer(Object obj){
    	Object ret = getNormalValue(obj, "isBBCContainer");
    	return ret!=null && ((boolean) ret);
    }
    
    public boolean getIsSecureFolder(Object obj){
    	Object ret = getNormalValue(obj, "isSecureFolder");
    	return ret!=null && ((boolean) ret);
    }
    
    /**
     * Returns null when the reflective getType call yields null.
     */
    public String getType(Object obj) {
    	return (String) invokeNormalMethod(obj, "getType");
    }
}
