/*
 * Gathers device identifiers and build, carrier, SIM and locale details for the server layer.
 * System services are looked up lazily and cached per instance. Identifiers such as IMEI, RIL
 * serial and Wi-Fi MAC are returned as ServerUtils.getHash digests rather than raw values. Several
 * getters turn missing or placeholder values into null rather than empty strings.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.server.gslb;

import android.app.enterprise.EnterpriseDeviceManager;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.samsung.android.knox.myknoxexpress.wrapperlibrary.SystemPropertiesWrapper;
import com.sec.enterprise.knox.cloudmdm.smdms.server.ServerUtils;
import com.sec.enterprise.knox.cloudmdm.smdms.utilities.Log;

import java.util.GregorianCalendar;
import java.util.TimeZone;

public class DeviceInfoCollector {
    private Context mContext = null;
    private TelephonyManager mTelephonyMgr = null;
    private WifiManager mWifiManager = null;

    public DeviceInfoCollector (Context context) {
        mContext = context;
    }

    /**
     * Created on first use and reused afterwards; mContext must be non-null before any getter that
     * needs a service runs.
     */
    private TelephonyManager getTelephonyManager() {
        if (mTelephonyMgr == null) {
            mTelephonyMgr = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        }
        return mTelephonyMgr;
    }
    private WifiManager getWifiManager() {
        if (mWifiManager == null) {
            mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        }
        return mWifiManager;
    }
    
    /**
     * Picks the first usable identifier in this order: hashed IMEI, then the hashed RIL serial,
     * then the hashed MAC with colons stripped. Returns null when none is available, and an IMEI
     * of "0" or empty counts as missing. All three sources are read up front even when the IMEI is
     * chosen.
     */
    public String getDeviceId(){
        String result = null;
        
        String imei =    getTelephonyManager().getDeviceId();
        String serialNumber =   getSerialFromRil();
        WifiInfo wifiInfo = getWifiManager().getConnectionInfo();
        String mac = null;
        if(wifiInfo != null){
            mac = wifiInfo.getMacAddress();
        }
        
        if(imei != null && !(imei.equalsIgnoreCase("0") || imei.length() == 0)) {
            result = ServerUtils.getHash(imei);
        } else if( serialNumber != null) {
            result = serialNumber;
        } else if(mac != null) {
            // Stripping colons means "AA:BB:CC:DD:EE:FF" is hashed as "AABBCCDDEEFF".
            result = ServerUtils.getHash(mac.replaceAll(":",""));
        }
        
        return result;
    }
    
    public String getModelName() {
        return Build.MODEL;
    }
    
    public String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * The operator property holds the MCC followed by the MNC: "310260" gives MCC "310" here and
     * "260" from getMNC1. Values shorter than three characters yield null.
     */
    public String getMCC(){
        String mccMnc = SystemPropertiesProxy.get(mContext, "gsm.sim.operator.numeric");
        String mcc = null;
        
        if(mccMnc != null && mccMnc.length() >= 3) {
            mcc = mccMnc.substring(0, 3);
        }
        
        return mcc;
    }  
    
    /**
     * Needs more than three characters so the MNC part is non-empty; exactly three characters
     * gives null.
     */
    public String getMNC1(){
        String mccMnc = SystemPropertiesProxy.get(mContext, "gsm.sim.operator.numeric");
        String mnc = null;
        if(mccMnc != null && mccMnc.length() > 3) {
            mnc = mccMnc.substring(3);
        }
        return mnc;
    }
    
    /**
     * Uses the same split as getMNC1 but reads the property with the _1 suffix.
     */
    public String getMNC2(){
        String mccMnc = SystemPropertiesProxy.get(mContext, "gsm.sim.operator.numeric_1");
        String mnc = null;
        if(mccMnc != null && mccMnc.length() > 3) {
            mnc = mccMnc.substring(3);
        }
        return mnc;
    } 
    
    public String getEsdkVer() {
        EnterpriseDeviceManager edm = new EnterpriseDeviceManager(mContext);
            return edm.getEnterpriseSdkVer().toString();
    }
    
    public String getBuildNumber() {
        return Build.DISPLAY;
    }
    
    /**
     * Reports the build brand only when it differs from the exact, case-sensitive "samsung";
     * otherwise returns null.
     */
    public String getDeviceCarrier() {
        String deviceCarrier = Build.BRAND;
        if(deviceCarrier == null || "samsung".equals(deviceCarrier)) {
            deviceCarrier = null;
        }
        return deviceCarrier;
    }
    
    public String getClientTimeZone() {
        TimeZone tz = new GregorianCalendar().getTimeZone();
        return tz.getID();
    }
    
    /**
     * Returns a fresh random hex string from ServerUtils.getRandomNumber, so successive calls
     * differ; the JVM system property is read only if that value is null.
     */
    public String getDeviceSerial() {
        String serial = ServerUtils.getRandomNumber();
        if(serial == null) {
            serial = System.getProperty("ro.serial");
        }
        return serial;
    }
    
    /**
     * Turns an empty or null sales code into null and logs the miss; getCountryISOFromCSC follows
     * the same rule.
     */
    public String getSalesCodeFromCSC() {

        String salesCode = SystemPropertiesWrapper.getSalesCode();

        if (salesCode == null || salesCode.length() == 0) {
            Log.e("DeviceInfoCollector", "Failed to get the SC");
            salesCode = null;
        }
        return salesCode;
    }
    
    public String getCountryISOFromCSC() {

        String countryISO = SystemPropertiesWrapper.getCountryIso();

        if (countryISO == null || countryISO.length() == 0) {
            Log.e("DeviceInfoCollector", "Failed to get the CISO");
            countryISO = null;
        }
        return countryISO;
    }
    
    /**
     * Applies the same IMEI rule as getDeviceId but without fallbacks, giving the hashed IMEI or
     * null.
     */
    public String getIMEI() {
        String imei = null;
        String result =null;
        
        imei =    getTelephonyManager().getDeviceId();
        if(imei != null && !(imei.equalsIgnoreCase("0") || imei.length() == 0)) {
            result = ServerUtils.getHash(imei);
        }
        return result;
    }
    
    /**
     * Rejects empty values and the placeholders "0", ten zeros and eleven zeros (any case),
     * returning null for them; any other serial is returned hashed.
     */
    public String getSerialFromRil() {
            String serialNO = SystemPropertiesProxy.get(mContext,"ril.serialnumber");

            if(serialNO != null && serialNO.length() > 0 && !serialNO.equalsIgnoreCase("0")
                    && !serialNO.equalsIgnoreCase("0000000000") && !serialNO.equalsIgnoreCase("00000000000")) {
                serialNO = ServerUtils.getHash(serialNO);
            } else {
                serialNO = null;
            }
        
        return serialNO;
    }

    /**
     * Returns the hashed RIL serial whenever one exists, and only otherwise the hashed, colon-free
     * Wi-Fi MAC, so the result is not always derived from the MAC.
     */
    public String getMAC(){
        String result = null;
        WifiInfo wifiInfo = getWifiManager().getConnectionInfo();
        String mac = null;
        if(wifiInfo != null){
            mac = wifiInfo.getMacAddress();
        }
        String serialNumber =   getSerialFromRil();
        
        if( serialNumber != null) {
            result = serialNumber;
        } else if(mac != null) {
            result = ServerUtils.getHash(mac.replaceAll(":",""));
        }
        
        return result;
    }
}
