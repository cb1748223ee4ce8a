/*
 * Receives JXPalmUSBManager's permission-check outcome, plus plug-in and removal events for
 * matching palm devices.
 */
package com.lorbelor.device;

import android.hardware.usb.UsbDevice;

public interface JXPalmUSBManagerListener {
    void onCheckPermission(int retVal, UsbDevice usbDevice);
    void onUSBArrived(UsbDevice usbDevice);
    void onUSBRemoved(UsbDevice usbDevice);
}
