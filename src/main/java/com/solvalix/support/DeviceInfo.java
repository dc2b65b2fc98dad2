package com.solvalix.support;

public class DeviceInfo {
    /**
     * Set to stop background loads on this device.
     */
    public static boolean loadDisabled = false;
}
