/*
 * Adapts a 915-series palm device to JXPalmDevice by forwarding calls to the static methods of
 * JXPalm915Device, through one shared instance from getInstance. isOpen reports the result of the
 * last openDevice or closeDevice, and setLED does nothing and returns 0.
 */
package com.lorbelor.device.android;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import com.lorbelor.device.JXPalm915Device;
import com.lorbelor.device.JXPalmDevice;

/**
 * @Description 匹配915产品的设备类
 */
public class JXNative915Device extends JXPalmDevice  {
    private boolean opened = false;
    public static JXPalmDevice getInstance() {
        synchronized (JXAndroid915Device.class) {
            if (sPalmDevice == null) {
                sPalmDevice = new JXNative915Device();
            }
        }
        return sPalmDevice;
    }



    @Override
    public int init() {
        return JXPalm915Device.init();
    }

    @Override
    public int destroy() {
        return JXPalm915Device.deInit();
    }

    @Override
    public int openDevice(Context context, UsbDevice usbDevice) {
        // opened is true only when the return is 0. The context and USB device are ignored.
        int ret = JXPalm915Device.openDevice();
        opened = ret == 0;
        return ret;
    }

    @Override
    public int closeDevice() {
        opened = false;
        return JXPalm915Device.closeDevice();
    }

    @Override
    public int getDistance() {
        return JXPalm915Device.getDistance();
    }

    @Override
    public int capture(byte[] image,int length) {
        // length is not passed on; only image reaches the native capture.
        return JXPalm915Device.captureImage(image);
    }

    @Override
    public int setLED(int r, int g, int b) {
        return 0;
    }

    @Override
    public boolean isOpen() {
        return opened;
    }
}
