/*
 * Drives a USB palm-imaging device through Android's USB host API as one process-wide instance
 * behind JXPalmDevice. openDevice must run first. It takes the first interface, picks its bulk
 * endpoints and claims the interface. It then sends a control-state command and reads a 64-byte
 * config whose byte 11 becomes the distance bias. getDistance, capture, setLED and
 * getDeviceFWVersion then use vendor control transfers over the shared connection, with request
 * type 0xC0 reading from the device and 0x40 writing to it, and capture also reads the image over
 * the bulk IN endpoint.
 */
package com.lorbelor.device.android;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.lorbelor.device.JXPalmDevice;
import com.lorbelor.tool.JXImageUtil;

public class JXAndroid915Device extends JXPalmDevice {
    private final String TAG = JXAndroid915Device.class.getSimpleName();

    private final static int PVD_RAW_IMG_COLS         = 480;
    private final static int PVD_RAW_IMG_ROWS         = 640;

    private final static int PVD_CMD_GET_SINGLE_IMG   = 0x10;
    private final static int PVD_CMD_SET_IR_LED       = 0x15;
    private final static int PVD_CMD_SET_RGB_LED      = 0x17;
    private final static int PVD_CMD_GET_PALM_HEIGHT  = 0x32;
    private final static int PVD_CMD_RESET_DAT_EP     = 0x1D;
    private final static int PVD_CMD_GET_DEVICE_CFG   = 0x1E;
    private final static int PVD_CMD_GET_FW_VERSION   = 0x20;
    private final static int PVD_CMD_SET_CTL_STATE    = 0x22;


    private final int MAX_DISTANCE = 800;
    private final int MIN_DISTANCE = 30;

    /**
     * Static, so the open flag is class-wide; capture gates on it rather than on the connection,
     * and only openDevice sets it true.
     */
    private static boolean         isDeviceOpen = false;

    private int                    mTofBias = 20;
    private int                    mDeviceType = 0;
    private byte[]                 mSerialNumber;
    private byte[]                 mFvdParams;

    private static JXAndroid915Device sPalmDevice;

    private UsbManager       mUsbManager = null;
    private UsbInterface     mUsbInterface = null;
    private UsbEndpoint      mUsbEpIn;
    private UsbEndpoint      mUsbEpOut;
    private UsbDeviceConnection mUsbDeviceConnection = null;

    private JXAndroid915Device() {
    }

    /**
     * Lazily creates the single instance under the class lock, so concurrent first calls still
     * yield one object.
     */
    public static JXPalmDevice getInstance() {
        synchronized(JXAndroid915Device.class) {
            if(sPalmDevice == null) {
                sPalmDevice = new JXAndroid915Device();
            }
        }
        return sPalmDevice;
    }

    @Override
    public int init() {
        return 0;
    }

    @Override
    public int destroy() {
        return 0;
    }

    @Override
    public synchronized int openDevice(Context context, UsbDevice device) {
        this.mUsbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);

        Log.e(TAG, "getInterfaceCount " + device.getInterfaceCount());
        // The loop breaks after one pass, so only interface 0 is used and any other interfaces are
        // never examined.
        for (int i = 0;i < device.getInterfaceCount(); i ++){
            mUsbInterface = device.getInterface(i);
            Log.e(TAG, "mUsbInterface class:" + mUsbInterface.getInterfaceClass());
            break;
        }
        if (mUsbInterface == null) {
            return DEVICE_ERROR.INTERFACE_NOT_FOUND.ordinal();
        }
        // Only bulk endpoints are kept, and if several share a direction the last one seen wins;
        // only the IN endpoint is required below.
        for (int i = 0; i < mUsbInterface.getEndpointCount(); ++i) {
            final UsbEndpoint point = mUsbInterface.getEndpoint(i);
            Log.e(TAG, "mUsbInterface point " + point.getDirection() + " " + point.getType());
            if (point.getType() ==  UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (point.getDirection() == UsbConstants.USB_DIR_IN) {
                    mUsbEpIn = mUsbInterface.getEndpoint(i);
                }else {
                    mUsbEpOut = mUsbInterface.getEndpoint(i);
                }
            }
        }

        if (mUsbEpIn == null) {
            return DEVICE_ERROR.END_POINT_IN_NOT_FOUND.ordinal();
        }

        this.mUsbDeviceConnection = this.mUsbManager.openDevice(device);
        if (this.mUsbDeviceConnection == null) {
            return DEVICE_ERROR.OPEN_DEVICE_FAIL.ordinal();
        }

        // Passing true forces the claim even if a kernel driver holds the interface; on failure
        // the connection is closed and cleared so closeDevice has nothing left to release.
        if(mUsbDeviceConnection.claimInterface(mUsbInterface, true)){
            Log.e(TAG, "找到设备接口");
        }else{
            mUsbDeviceConnection.close();
            mUsbDeviceConnection = null;
            return DEVICE_ERROR.OPEN_DEVICE_FAIL.ordinal();
        }

        // Sends control state 1 in wValue with no data stage; its outcome is only logged, so
        // opening continues either way.
        setCtlState();

        // A config read that is not exactly 64 bytes aborts the open; isDeviceOpen is still false
        // here, so capture keeps refusing until a later open succeeds.
        byte[] deviceCfg = getDeviceCfg();
        if (deviceCfg == null) {
            Log.e(TAG, "获取设备参数失败");
            mUsbDeviceConnection.close();
            return DEVICE_ERROR.GET_CFG_FAIL.ordinal();
        }
        mTofBias = deviceCfg[11] & 0xff;
        isDeviceOpen = true;
        return DEVICE_ERROR.SUCCESS.ordinal();
    }

    @Override
    public synchronized int closeDevice() {
        if (mUsbDeviceConnection != null) {
            mUsbDeviceConnection.close();
            mUsbDeviceConnection = null;
        }
        isDeviceOpen = false;
        return 0;
    }

    @Override
    public synchronized int getDistance() {
        if (mUsbDeviceConnection == null) {
            return -1;
        }
        byte[] inBuff = new byte[2];
        int length = mUsbDeviceConnection.controlTransfer(0xC0, PVD_CMD_GET_PALM_HEIGHT, 0, 0, inBuff, inBuff.length, 2000);
        if (length != inBuff.length) {
            return -1;
        }
        int distance = (inBuff[0] & 0x0ff)| (inBuff[1] & 0x0ff) << 8 ;
        distance = Math.min(distance - mTofBias, MAX_DISTANCE);
        distance = Math.max(distance, MIN_DISTANCE);
        return distance;
    }

    @Override
    public synchronized int capture(byte[] buffer, int bufferSize) {

        if (!isDeviceOpen) {
            return DEVICE_ERROR.DEVICE_NOT_OPEN.ordinal();
        }
        // Resets the data endpoint, then requests one frame, both as vendor OUT commands with no
        // data; a negative result stops capture before any bulk read.
        int length = mUsbDeviceConnection.controlTransfer(0x40, PVD_CMD_RESET_DAT_EP, 0, 0, null, 0, 2000);
        if (length < 0) {
            return DEVICE_ERROR.RESET_POINT_CMD_FAIL.ordinal();
        }

        length = mUsbDeviceConnection.controlTransfer(0x40, PVD_CMD_GET_SINGLE_IMG, 0, 0, null, 0, 2000);
        if (length < 0) {
            return DEVICE_ERROR.CAPTURE_CMD_FAIL.ordinal();
        }

        RawImage915 rawImage = RawImage915.obtain();

        // The whole frame must arrive in one bulk read of exactly bufferSize bytes into the pooled
        // raw buffer, and any other count is an error; the pooled buffer is recycled on both
        // paths.
        length = mUsbDeviceConnection.bulkTransfer(mUsbEpIn, rawImage.data, bufferSize, 8000);
        if (length != bufferSize) {
            rawImage.recycle();
            return DEVICE_ERROR.READ_IMAGE_ERROR.ordinal();
        }

        // Writes the frame rotated by 90 degrees into the caller's buffer, then returns the raw
        // copy to its pool.
        JXImageUtil.rotateImage90(rawImage.data, buffer);
        rawImage.recycle();
        return DEVICE_ERROR.SUCCESS.ordinal();
    }

    @Override
    public synchronized int setLED(int r, int g, int b) {
        byte[] recData = new byte[3];
        recData[0] = (byte)0x00;
        recData[1] = (byte)0x01;                       //表示延时亮度不延时还是导通
        recData[2] = (byte)0x00;

        // Red is the low byte of wValue, green the high byte, and blue goes in wIndex, so r=255,
        // g=128 gives 0x80FF. Length 0 means no bytes of recData are sent. The raw transfer
        // result is returned, negative on failure, not a DEVICE_ERROR ordinal.
        int wValue = (g << 8) + r;
        int wIndex = b;
        return mUsbDeviceConnection.controlTransfer(0x40, PVD_CMD_SET_RGB_LED, wValue, wIndex, recData, 0, 2000);
    }

    @Override
    public synchronized boolean isOpen() {
        return isDeviceOpen;
    }

    /**
     * Returns the config only when all 64 bytes arrive, else null, which openDevice treats as a
     * failed open.
     */
    private synchronized byte[] getDeviceCfg() {
        byte[] inBuff = new byte[64];
        int length = mUsbDeviceConnection.controlTransfer(0xC0, PVD_CMD_GET_DEVICE_CFG, 0, 0, inBuff, inBuff.length, 2000);
        Log.e(TAG, "getDeviceCfg length " + inBuff.length + " " + length);
        if (length != inBuff.length) {
            return null;
        }
        return inBuff;
    }

    private synchronized int setCtlState() {
        byte[] recData = new byte[64];
        int retVal = mUsbDeviceConnection.controlTransfer(0x40, PVD_CMD_SET_CTL_STATE, 1, 0, recData, 0, 2000);
        Log.e(TAG, "setCtlState " + recData.length + " " + retVal);
        return 0;
    }

    @Override
    public String getDeviceFWVersion() {
        byte[] recData = new byte[64];
        int retVal = mUsbDeviceConnection.controlTransfer(0xC0, PVD_CMD_GET_FW_VERSION, 1, 0, recData, recData.length, 2000);
        if(retVal > 0){
            return byteArrayToString(recData);
        }
        return "";
    }
}
