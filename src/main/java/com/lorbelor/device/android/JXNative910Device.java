/*
 * Adapts a 910-series palm device to JXPalmDevice by forwarding calls to the static methods of
 * JXPalm910Device, through one shared instance from getInstance. capture keeps a capture session
 * warm: it calls initCaptureEnv only when mCaptureStop is true, then clears the flag and arms a
 * 300 ms timer on the main looper that sets the flag again. Captures less than 300 ms apart
 * therefore reuse the environment, and a longer gap makes the next capture set it up again.
 */
package com.lorbelor.device.android;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lorbelor.device.JXPalm910Device;
import com.lorbelor.device.JXPalmDevice;

/**
 * @Description 匹配910产品的设备类
 */
public class JXNative910Device extends JXPalmDevice  {
    /**
     * Set by a successful openDevice and cleared by closeDevice.
     */
    private boolean opened = false;
    /**
     * True before the first capture and again after 300 ms with no capture. The main-thread
     * handler sets it and capture clears it.
     */
    private boolean mCaptureStop = true;
    private Handler mHandler = null;
    private final int MSG_CAPTURE_TIME_OUT = 2001;
    private JXNative910Device(){
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_CAPTURE_TIME_OUT:
                        mCaptureStop = true;
                        break;
                }
            }
        };
    }
    public static JXPalmDevice getInstance() {
        // Creates the instance once and stores it in the inherited static sPalmDevice, which
        // getInstance then returns on every call.
        synchronized (JXAndroid915Device.class) {
            if (sPalmDevice == null) {
                sPalmDevice = new JXNative910Device();
            }
        }
        return sPalmDevice;
    }

    @Override
    public int init() {
        return JXPalm910Device.init();
    }

    @Override
    public int destroy() {
        return JXPalm910Device.deInit();
    }

    @Override
    public int openDevice(Context context, UsbDevice usbDevice) {
        int ret =  JXPalm910Device.openDevice();
        opened = ret == 0;
        // Exposure mode 1 is set whether or not the open succeeded. The context and USB device are
        // not used.
        JXPalm910Device.setExposureMode(1);
        return ret;
    }

    @Override
    public int closeDevice() {
        opened = false;
        return JXPalm910Device.closeDevice();
    }

    @Override
    public int getDistance() {
        return JXPalm910Device.getDistance();
    }

    @Override
    public int capture(byte[] image,int length) {
        if (mCaptureStop) {
            JXPalm910Device.initCaptureEnv();
        }
        mCaptureStop = false;
        // Removing the pending timeout before posting it again restarts the 300 ms window on each
        // call. length is not passed on.
        mHandler.removeMessages(MSG_CAPTURE_TIME_OUT);
        mHandler.sendEmptyMessageDelayed(MSG_CAPTURE_TIME_OUT,300);
        return JXPalm910Device.captureImage(image);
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
