// Stand-in for the vendor's device class com.sec.enterprise.AppIdentity, with only the members
// the app and the stand-in ApplicationPolicy use. Not the vendor's code.
package com.sec.enterprise;

public class AppIdentity {

    private String mPackageName;
    private String mSignature;

    public AppIdentity() {
    }

    public AppIdentity(String packageName, String signature) {
        mPackageName = packageName;
        mSignature = signature;
    }

    public void setPackageName(String packageName) {
        mPackageName = packageName;
    }

    public String getPackageName() {
        return mPackageName;
    }
}
