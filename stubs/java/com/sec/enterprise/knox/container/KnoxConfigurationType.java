// Stand-in for the vendor's device class com.sec.enterprise.knox.container.KnoxConfigurationType;
// the app only counts them.
package com.sec.enterprise.knox.container;

public class KnoxConfigurationType {
}
