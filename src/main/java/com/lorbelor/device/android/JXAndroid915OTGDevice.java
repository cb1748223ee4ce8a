/*
 * Drives a USB palm-imaging device through Android's USB host API as one process-wide instance
 * behind JXPalmDevice, reading images in chunks from a separate bulk IN endpoint. openDevice sorts
 * bulk IN endpoints by address, claims the first interface, sends a control-state command and
 * reads a 64-byte config whose byte 11 becomes the distance bias. It then marks the device open,
 * discards one frame through clearBuf and runs license authentication against this device.
 * getDistance, capture, setLED, getDeviceFWVersion and getDeviceSerialNumber share the one
 * connection, with vendor control transfers using request type 0xC0 for reads and 0x40 for writes.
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
import com.lorbelor.palm.JXImage;
import com.lorbelor.palm.JXLicense;
import com.lorbelor.palm.OTGBuf;
import com.lorbelor.tool.JXImageUtil;

public class JXAndroid915OTGDevice extends JXPalmDevice {
    private final String TAG = JXAndroid915OTGDevice.class.getSimpleName();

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

    private final static int PVD_CMD_GET_MODEL_KEY    = 0x80;
    private final static int PVD_CMD_GET_DIGEST       = 0x82;

    private final static int PVD_VCMD_GET_DEV_SERIAL = 0x45;

    private final int MAX_DISTANCE = 800;
    private final int MIN_DISTANCE = 30;

    /**
     * Static open flag shared by all instances; capture gates on it, so openDevice must set it
     * before clearBuf runs.
     */
    private static boolean         isDeviceOpen = false;

    private int                    mTofBias = 20;
    private int                    mDeviceType = 0;
    private byte[]                 mSerialNumber;
    private byte[]                 mFvdParams;

    private static JXAndroid915OTGDevice sPalmDevice;

    private UsbManager       mUsbManager = null;
    private UsbInterface     mUsbInterface = null;
    private UsbEndpoint      mUsbEpIn;
    private UsbEndpoint      mUsbEpInCapture;
    private UsbEndpoint      mUsbEpOut;

    private UsbDeviceConnection mUsbDeviceConnection = null;

    private JXAndroid915OTGDevice() {
    }

    public static JXPalmDevice getInstance() {
        synchronized(JXAndroid915OTGDevice.class) {
            if(sPalmDevice == null) {
                sPalmDevice = new JXAndroid915OTGDevice();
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

        // Only the first interface is taken, since the loop always breaks after one pass.
        for (int i = 0;i < device.getInterfaceCount(); i ++){
            mUsbInterface = device.getInterface(i);
            break;
        }
        if (mUsbInterface == null) {
            return DEVICE_ERROR.INTERFACE_NOT_FOUND.ordinal();
        }
        for (int i = 0; i < mUsbInterface.getEndpointCount(); ++i) {
            final UsbEndpoint point = mUsbInterface.getEndpoint(i);

            // Among bulk IN endpoints, the one with address 131 becomes mUsbEpIn and every other
            // one becomes mUsbEpInCapture, with the last such endpoint winning; a bulk OUT
            // endpoint goes to mUsbEpOut.
            if (point.getType() ==  UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (point.getDirection() == UsbConstants.USB_DIR_IN) {
                    Log.e(TAG, "point " + point.getAddress());
                    if(point.getAddress() == 131){
                        mUsbEpIn = mUsbInterface.getEndpoint(i);
                    }else{
                        mUsbEpInCapture = mUsbInterface.getEndpoint(i);
                    }
                }else {
                    mUsbEpOut = mUsbInterface.getEndpoint(i);
                }
            }
        }

        // When no endpoint has address 131, mUsbEpIn falls back to the capture endpoint. The open
        // fails only when no capture endpoint exists, because image reads go through
        // mUsbEpInCapture.
        if (mUsbEpIn == null) {
            mUsbEpIn = mUsbEpInCapture;
        }

        if(mUsbEpInCapture == null){
            return DEVICE_ERROR.END_POINT_IN_NOT_FOUND.ordinal();
        }

        this.mUsbDeviceConnection = this.mUsbManager.openDevice(device);
        if (this.mUsbDeviceConnection == null) {
            return DEVICE_ERROR.OPEN_DEVICE_FAIL.ordinal();
        }

        // Forced claim; on failure the connection is closed and cleared before returning.
        if(mUsbDeviceConnection.claimInterface(mUsbInterface, true)){
            Log.e(TAG, "找到设备接口");
        }else{
            mUsbDeviceConnection.close();
            mUsbDeviceConnection = null;
            return DEVICE_ERROR.OPEN_DEVICE_FAIL.ordinal();
        }

        // State 1 is sent with no data stage and its result is ignored, so the config read follows
        // regardless.
        setCtlState();

        byte[] deviceCfg = getDeviceCfg();
        if (deviceCfg == null) {
            Log.e(TAG, "获取设备参数失败");
            mUsbDeviceConnection.close();
            return DEVICE_ERROR.GET_CFG_FAIL.ordinal();
        }
        mTofBias = deviceCfg[11] & 0xff;
        // The flag must be true before clearBuf, or its capture call would return DEVICE_NOT_OPEN
        // and read nothing. The license result code is only logged, and SUCCESS is returned
        // whatever it is.
        isDeviceOpen = true;
        clearBuf();
        int code = JXLicense.authenByDevice(this);
        Log.e(TAG,"license code=" + code);
        return DEVICE_ERROR.SUCCESS.ordinal();
    }

    private void clearBuf(){
        // Reads and drops one full 480x640 frame (307200 bytes) with isClearBuf set, before
        // openDevice returns. It runs inside the synchronized openDevice and re-enters the same
        // lock through capture.
        JXImage image = new JXImage(PVD_RAW_IMG_COLS,PVD_RAW_IMG_ROWS, 1);
        capture(image.getData(), image.width * image.height, true);
        image.recycle();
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

        if(mUsbDeviceConnection == null){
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
    public int capture(byte[] buffer, int bufferSize) {
        return  capture(buffer, bufferSize,false);
    }

    /**
     * With isClearBuf true, a failed single-image command is tolerated and the bulk read still
     * runs; a failed endpoint reset aborts in both modes.
     */
    public synchronized int capture(byte[] buffer, int bufferSize, boolean isClearBuf) {

        if (!isDeviceOpen) {
            return DEVICE_ERROR.DEVICE_NOT_OPEN.ordinal();
        }
        int length = mUsbDeviceConnection.controlTransfer(0x40, PVD_CMD_RESET_DAT_EP, 0, 0, null, 0, 2000);
        if (length < 0) {
            return DEVICE_ERROR.RESET_POINT_CMD_FAIL.ordinal();
        }

        length = mUsbDeviceConnection.controlTransfer(0x40, PVD_CMD_GET_SINGLE_IMG, 0, 0, null, 0, 2000);
        if (length < 0 && !isClearBuf) {
            return DEVICE_ERROR.CAPTURE_CMD_FAIL.ordinal();
        }

        RawImage915 rawImage = RawImage915.obtain();

        int captureLen = 0;
        OTGBuf captureBuf = OTGBuf.obtain();
        // read the image in chunks of at most 16 KB
        while (captureLen < bufferSize) {
            // Each pass asks for the remaining byte count, capped at 16384. A 307200-byte frame
            // takes 18 full reads (294912 bytes) and a final 12288-byte read, 19 in all. Only a -1
            // result aborts, and each pass appends readBytes from the pooled chunk buffer at
            // offset captureLen.
            int readLen = bufferSize - captureLen;
            if (readLen > 16*1024) {
                readLen = 16*1024;
            }
            int readBytes = mUsbDeviceConnection.bulkTransfer(mUsbEpInCapture, captureBuf.data, readLen, 8000);
            if (readBytes == -1) {
                captureBuf.recycle();
                rawImage.recycle();
                return DEVICE_ERROR.READ_IMAGE_ERROR.ordinal();
            }
            System.arraycopy(captureBuf.data, 0, rawImage.data, captureLen, readBytes);
            captureLen += readBytes;
        }
        captureBuf.recycle();


        // The loop exits once captureLen reaches or passes bufferSize, so only an exact total goes
        // on to rotation.
        if (captureLen != bufferSize) {
            rawImage.recycle();
            return DEVICE_ERROR.READ_IMAGE_ERROR.ordinal();
        }

        // Writes the rotated frame into the caller's buffer, then returns the raw buffer to its
        // pool.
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

        int wValue = (g << 8) + r; //设置RGB LED
        int wIndex = b;
        return mUsbDeviceConnection.controlTransfer(0x40, PVD_CMD_SET_RGB_LED, wValue, wIndex, recData, 0, 2000);
    }

    @Override
    public boolean isOpen() {
        return isDeviceOpen;
    }

    /**
     * Returns the config only when all 64 bytes arrive, else null, which makes openDevice fail
     * with GET_CFG_FAIL.
     */
    private synchronized byte[] getDeviceCfg() {
        byte[] inBuff = new byte[64];
        int length = mUsbDeviceConnection.controlTransfer(0xC0, PVD_CMD_GET_DEVICE_CFG, 0, 0, inBuff, inBuff.length, 2000);
        if (length != inBuff.length) {
            return null;
        }
        return inBuff;
    }

    private synchronized int setCtlState() {
        byte[] recData = new byte[64];
        int retVal = mUsbDeviceConnection.controlTransfer(0x40, PVD_CMD_SET_CTL_STATE, 1, 0, recData, 0, 2000);
        return 0;
    }

    @Override
    public synchronized String getDeviceFWVersion(){
        byte[] recData = new byte[64];
        int retVal = mUsbDeviceConnection.controlTransfer(0xc0, PVD_CMD_GET_FW_VERSION, 1, 0, recData, recData.length, 2000);
        if(retVal > 0){
            return byteArrayToString(recData);
        }
        return "";
    }

    @Override
    public synchronized String getDeviceSerialNumber(){
        byte[] recData = new byte[64];
        int retVal = mUsbDeviceConnection.controlTransfer(0xc0, PVD_VCMD_GET_DEV_SERIAL, 0, 0, recData, recData.length, 2000);
        if(retVal > 0){
            return byteArrayToString(recData);
        }
        return "";
    }
}
