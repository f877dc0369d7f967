/*
 * Holds the devices found on one JTAG cable in three lists: MAX devices, FPGA devices and all
 * devices. Each add method wraps the given map in a new DeviceInfo and appends it, so duplicates
 * are kept. The getters return the lists themselves, so a caller that modifies one changes this
 * object.
 */
package com.intel.bts;

import java.util.ArrayList;
import java.util.Map;

public class BoardInfo {
    
        
    public BoardInfo(String jCableName) {
        this.jtagCableName = jCableName;
    }

    public String getJtagCableName() {
        return jtagCableName;
    }

    public void addMaxInfo(Map devInfoMap) {
        DeviceInfo devInfo = new DeviceInfo(devInfoMap);
        this.maxInfoArray.add(devInfo);
    }

    public ArrayList<DeviceInfo> getMaxInfoArray() {
        return maxInfoArray;
    }

    public void addFpgaInfo(Map devInfoMap) {
        DeviceInfo devInfo = new DeviceInfo(devInfoMap);
        this.fpgaInfoArray.add(devInfo);
    }

    public ArrayList<DeviceInfo> getFpgaInfoArray() {
        return fpgaInfoArray;
    }

    public void addDeviceInfo(Map devInfoMap) {
        DeviceInfo devInfo = new DeviceInfo(devInfoMap);
        this.deviceInfoArray.add(devInfo);
    }

    public ArrayList<DeviceInfo> getDeviceInfoArray() {
        return deviceInfoArray;
    }

    /**
     * Searches only the all-devices list. It returns the first entry whose device index equals
     * index, or null when none does.
     */
    public DeviceInfo getDeviceInfo(int index) {
        for (DeviceInfo deviceInfo : deviceInfoArray) {
            if (deviceInfo.getDeviceIndex() == index) {
                return deviceInfo;
            }
        }
        return null;
    }

    private final String jtagCableName;
    private final ArrayList<DeviceInfo> maxInfoArray = new ArrayList();
    private final ArrayList<DeviceInfo> fpgaInfoArray = new ArrayList();
    private final ArrayList<DeviceInfo> deviceInfoArray = new ArrayList();
}
