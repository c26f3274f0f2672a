// Stand-in for the vendor's device class com.sec.enterprise.knox.container.KnoxContainerManager,
// with only the members the app calls. Not the vendor's code.
package com.sec.enterprise.knox.container;

import java.util.ArrayList;
import java.util.List;

public class KnoxContainerManager {

    /** Device state: the container types the device offers; one, so containers are supported. */
    public static final ArrayList<KnoxConfigurationType> configurationTypes = new ArrayList<>();

    static {
        configurationTypes.add(new KnoxConfigurationType());
    }

    public static List<KnoxConfigurationType> getConfigurationTypes() {
        return configurationTypes;
    }
}
