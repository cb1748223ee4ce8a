/*
 * Mutable holder pairing an int return value with a USB device; they read as 0 and null until set.
 */
package com.lorbelor.palm;

import android.hardware.usb.UsbDevice;

public class UsbCheckResult {
    private int  retVal;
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
