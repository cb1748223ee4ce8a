/*
 * Holds the outcome of checkUSBPermission: retVal 0 with the permitted device, or -2 with device
 * left null when permission was refused.
 */
package com.lorbelor.device;

import android.hardware.usb.UsbDevice;

public class UsbCheckResult {
    private int retVal;
    
    private UsbDevice device;
    
    public int getRetVal() {
        return retVal;
    }

    public void setRetVal(int retVal) {
        this.retVal = retVal;
    }

    public UsbDevice getDevice() {
        return device;
    }

    public void setDevice(UsbDevice device) {
        this.device = device;
    }
}
