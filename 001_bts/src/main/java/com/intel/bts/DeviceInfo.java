/*
 * Holds one device's service path, cable name, device name and index, read from a map keyed by
 * SERVICE_PATH, JTAG_CABLE_NAME and DEVICE_NAME. A missing key keeps the default "" or 0.
 * imageType is set by the caller and starts at 0.
 */
package com.intel.bts;

import java.util.Map;

public class DeviceInfo {
	private String jtagCableName = "";
	private String deviceName = "";
	private String servicePath = "";
	private int deviceIndex = 0;
	private int imageType = 0;

	@SuppressWarnings("rawtypes")
	public DeviceInfo(Map devInfoMap) {
		if(devInfoMap.containsKey("SERVICE_PATH")) {
			servicePath = devInfoMap.get("SERVICE_PATH").toString().trim();
		}
		if(devInfoMap.containsKey("JTAG_CABLE_NAME")) {
			jtagCableName = devInfoMap.get("JTAG_CABLE_NAME").toString().trim();
		}		
		if(devInfoMap.containsKey("DEVICE_NAME")) {
			deviceName = devInfoMap.get("DEVICE_NAME").toString().trim();	
			try {
			// Takes the digits between "@" and "#", e.g. "dev@2#x" gives 2. Without that pattern
			// replaceAll returns the whole name, decode throws, and the index stays 0.
			deviceIndex = Integer.decode(deviceName.replaceAll(".*\\@(\\d+)\\#.*","$1"));
			} 
			catch (NumberFormatException ex) {
				AppMain.myLogger.severe(ex.toString());
			}
		}
	}
	public String getJtagCableName() {
		return jtagCableName;
	}
	public String getDeviceName() {
		return deviceName;
	}
	public int getDeviceIndex() {
		return deviceIndex;
	}
	public String getServicePath() {
		return servicePath;
	}
	public void setImageType(int type) {
		imageType = type;
	}
	public int getImageType() {
		return imageType;
	}
}
