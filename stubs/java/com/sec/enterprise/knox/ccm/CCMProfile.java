// Stand-in for the vendor's device class com.sec.enterprise.knox.ccm.CCMProfile, with only the
// members the app uses. Not the vendor's code.
package com.sec.enterprise.knox.ccm;

import java.util.List;

public class CCMProfile {
    public List<String> packageList;
}
