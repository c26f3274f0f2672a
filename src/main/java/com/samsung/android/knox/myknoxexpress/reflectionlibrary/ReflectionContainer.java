/*
 * Keeps one shared instance of each reflection wrapper and hands it out through static getters, so
 * callers across the app reuse the same wrapper. Each getter creates its instance on the first
 * call and returns that same object on every later call, and nothing ever resets it. In the code
 * here, the package installer uses the PackageManager wrapper and the persona manager uses the
 * PersonaInfo and UserManager wrappers. The activity manager adapter uses the ActivityManager
 * wrapper.
 */
package com.samsung.android.knox.myknoxexpress.reflectionlibrary;

public class ReflectionContainer {

    /**
     * Each static field stays null until its getter first runs, then keeps that instance for as
     * long as the class stays loaded.
     */
    private static PackageManagerReflection sPackageManagerReflection;
    private static ITimaServiceStubReflection sITimaServiceStubReflection;
    private static ITimaServiceReflection sITimaServiceReflection;

	private static EnterpriseLicenseManagerReflection sEnterpriseLicenseManagerReflection;
    private static EnterpriseDeviceManagerReflection sEnterpriseDeviceManagerReflection;
    private static KnoxEnterpriseLicenseManagerReflection sKnoxEnterpriseLicenseManagerReflection;
    private static UserManagerReflection sUserManagerReflection;
    private static ServiceManagerReflection sServiceManagerReflection;
    private static OpenSSLHelperReflection sOpenSSLHelperReflection;
    private static PersonaInfoReflection sPersonaInfoReflection;
    private static UserHandleReflection sUserHandleReflection;
    private static DebugReflection sDebugReflection;
    private static ActivityManagerReflection sActivityManagerReflection;
    private static NativeCryptoReflection sNativeCryptoReflection;

    /**
     * SdlPackageInstaller.install uses this wrapper. Its methods take the PackageManager as an
     * argument, so one instance serves every caller.
     */
    public static PackageManagerReflection getPackageManagerReflection() {
        if(sPackageManagerReflection == null)
            sPackageManagerReflection = new PackageManagerReflection();
        return sPackageManagerReflection;
    }

    /**
     * The stub wrapper and the service wrapper below are separate objects held in separate fields.
     */
    public static ITimaServiceStubReflection getITimaServiceStub() {
        if(sITimaServiceStubReflection == null)
            sITimaServiceStubReflection = new ITimaServiceStubReflection();
        return sITimaServiceStubReflection;
    }

    public static ITimaServiceReflection getITimaService() {
        if(sITimaServiceReflection == null)
            sITimaServiceReflection = new ITimaServiceReflection();
        return sITimaServiceReflection;
    }

    public static EnterpriseLicenseManagerReflection getEnterpriseLicenseManagerReflection() {
        if(sEnterpriseLicenseManagerReflection == null)
            sEnterpriseLicenseManagerReflection = new EnterpriseLicenseManagerReflection();
        return sEnterpriseLicenseManagerReflection;
    }

    public static EnterpriseDeviceManagerReflection getEnterpriseDeviceManagerReflection() {
        if(sEnterpriseDeviceManagerReflection == null)
            sEnterpriseDeviceManagerReflection = new EnterpriseDeviceManagerReflection();
        return sEnterpriseDeviceManagerReflection;
    }

    public static KnoxEnterpriseLicenseManagerReflection getKnoxEnterpriseLicenseManagerReflection() {
        if(sKnoxEnterpriseLicenseManagerReflection == null)
            sKnoxEnterpriseLicenseManagerReflection = new KnoxEnterpriseLicenseManagerReflection();
        return sKnoxEnterpriseLicenseManagerReflection;
    }

    /**
     * Used when collecting container names: the wrapper fetches a user's UserInfo and then reads
     * its name field.
     */
    public static UserManagerReflection getUserManagerReflection() {
    	if(sUserManagerReflection == null)
    		sUserManagerReflection = new UserManagerReflection();
        return sUserManagerReflection;
    }
    
    public static ServiceManagerReflection getServiceManagerReflection() {
    	if(sServiceManagerReflection == null)
    		sServiceManagerReflection = new ServiceManagerReflection();
        return sServiceManagerReflection;
    }
    
    /**
     * Returns the wrapper that fetches a private key by alias through OpenSSLHelper.
     */
    public static OpenSSLHelperReflection getOpenSSLHelperReflection() {
    	if(sOpenSSLHelperReflection == null)
    		sOpenSSLHelperReflection = new OpenSSLHelperReflection();
        return sOpenSSLHelperReflection;
    }

    /**
     * The persona manager calls this several times per persona inside its loops; the null check
     * means only the first call allocates.
     */
    public static PersonaInfoReflection getPersonaInfoReflection(){
 	   if(sPersonaInfoReflection == null)
 		   sPersonaInfoReflection = new PersonaInfoReflection();
 	   return sPersonaInfoReflection;
    }

    public static UserHandleReflection getUserHandleReflection() {
        if(sUserHandleReflection == null)
            sUserHandleReflection = new UserHandleReflection();
        return sUserHandleReflection;
    }

    public static DebugReflection getDebugReflection() {
        if(sDebugReflection == null)
            sDebugReflection = new DebugReflection();
        return sDebugReflection;
    }

    /**
     * SdlActivityManager uses this wrapper and passes it the default IActivityManager on each
     * call.
     */
    public static ActivityManagerReflection getActivityManagerReflection() {
        if(sActivityManagerReflection == null)
            sActivityManagerReflection = new ActivityManagerReflection();
        return sActivityManagerReflection;
    }

    public static NativeCryptoReflection getNativeCryptoReflection() {
        if(sNativeCryptoReflection == null)
            sNativeCryptoReflection = new NativeCryptoReflection();
        return sNativeCryptoReflection;
    }
}
