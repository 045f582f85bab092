package com.quavavo.health.bean;

/**
 * A saved device, kept as JSON in the preferences. deviceType is "JL-S1" or "JL-M12";
 * type is the Bluetooth device type.
 */
public class MyDevice {
    private int type;
    private String deviceType;
    private String deviceTypeName;
    private String deviceAddress;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getDeviceTypeName() {
        return deviceTypeName;
    }

    public void setDeviceTypeName(String deviceTypeName) {
        this.deviceTypeName = deviceTypeName;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public void setDeviceAddress(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }
}
