package com.samsung.android.knox.myknoxexpress.interfacelibrary;

/**
 * Implementations supply device and build properties, so callers depend only on this interface.
 */
public interface SystemPropertiesInterface{
	String getCountryCode();
	String getBuildType();
	String getCountryIso();
	String getModel();
	String getChipName();
	String getTimaVersion();
	String getPDAversion();
	String getDeviceSerialNumber();
	String getSalesCode();
	String getBuildRelease();
	String getProductName();
	boolean isProductDev();

}
