/*
 * Plain holder for a data format id, a package name, an IMEI-or-MAC string and a timestamp, each
 * with a getter and setter, plus a one-line text form. Unset fields keep -1, null, null and 0.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.server.gslb;

public class KeyInfo {
	private byte dataFormatId 		= -1;
	private String packageName 		= null;
	private String IMEIorMAC        = null;
	private long timestamp          = 0;

	public byte getDataFormatId() {
	    return dataFormatId;
	}

	public void setDataFormatId(byte dataFormatId) {
	    this.dataFormatId = dataFormatId;
	}

	
	public String getPackageName() {
		return packageName;
	}
	
	public void setPackageName(String pacakgeName) {
		this.packageName = pacakgeName;
	}
	
	public String getIMEIorMAC() {
		return IMEIorMAC;
	}
	
	public void setIMEIorMAC(String iMEIorMAC) {
		IMEIorMAC = iMEIorMAC;
	}
	
	public long getTimestamp() {
		return timestamp;
	}
	
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	
	/**
	 * A fresh instance prints DataFormatID=[-1], IMEIorMAC=[null], PackageName=[null],
	 * Timestamp=[0], in that field order.
	 */
	@Override
	public String toString(){
	    return String.format("DataFormatID=[%d], IMEIorMAC=[%s], PackageName=[%s], " +
                "Timestamp=[%d]", getDataFormatId(), getIMEIorMAC(), getPackageName(), 
                getTimestamp());
	}
}
