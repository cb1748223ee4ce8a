/*
 * Drives a USB palm-capture device through Android's USB host API as one process-wide instance.
 * openDevice checks that a device with the same vendor and product ids is attached, takes
 * interface 0, sorts its bulk endpoints and claims the interface. It then reads a config block and
 * a device-info block, which set the TOF bias, frame size and channel layout, and does a throwaway
 * capture. Later calls send vendor control transfers on that shared connection, and capture pulls
 * one frame through bulk reads. The static isDeviceOpen flag gates capture, and the methods that
 * talk to the device lock the instance.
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
import com.lorbelor.palm.JXLicense;

import java.util.HashMap;

public class JXAndroid960OTGDevice extends JXPalmDevice {
    private final String TAG = JXAndroid960OTGDevice.class.getSimpleName();
    /**
     * getDistance clamps every reading into 30..800.
     */
    private final int MAX_DISTANCE = 800;
    private final int MIN_DISTANCE = 30;
    private static JXAndroid960OTGDevice sPalmDevice;
    /**
     * Defaults to 20 and is replaced by byte 11 of the config block when the device opens.
     */
    private int mTofBias = 20;

    private int mDeviceType = 0;
    private int mMixType = 2;       // 图像数据内包含通道排列格式 0:IR+R; 1: R+IR
    /**
     * The 800x600 defaults hold until a version-1 device-info reply replaces them; clearBuf sizes
     * its read as width * height * 2 bytes.
     */
    private int mWidth = 800;
    private int mHeight = 600;
    private UsbDevice mUsbDevice;
    private UsbManager mUsbManager = null;
    private UsbInterface mUsbInterface = null;
    private UsbDeviceConnection mUsbDeviceConnection = null;
    private UsbEndpoint mUsbEpIn, mUsbEpOut, mUsbEpInCapture;
    private byte[] mSerialNumber;
    private byte[] mFvdParams;
    /**
     * Static, so it is shared across instances, not kept per object.
     */
    private static boolean isDeviceOpen = false;
    /**
     * Allocated once, at half the length of the first array passed to swapHalves, and reused after
     * that.
     */
    private byte[] mSwapBuf;
    private Context mContext;

    private JXAndroid960OTGDevice() {
    }

    public static JXPalmDevice getInstance() {
        synchronized (JXAndroid960OTGDevice.class) {
            if (sPalmDevice == null) sPalmDevice = new JXAndroid960OTGDevice();
        }
        return sPalmDevice;
    }

    /**
     * These values go in bRequest. Request type 0x40 is a vendor host-to-device transfer and 0xC0
     * is a vendor device-to-host transfer.
     */
    private final static int PVD_CMD_GET_FW_VERSION = 0x20;
    private final static int PVD_CMD_GET_SINGLE_IMG = 0x10;
    private final static int PVD_CMD_GET_DEVICE_CFG = 0x1E;
    private final static int PVD_CMD_RESET_DAT_EP = 0x1D;
    private final static int PVD_CMD_SET_RGB_LED = 0x17;
    private final static int PVD_CMD_SET_IR_LED = 0x15;
    private final static int PVD_CMD_SET_CTL_STATE = 0x22;
    private final static int PVD_CMD_GET_PALM_HEIGHT = 0x32;
    private final static int PVD_VCMD_GET_DEV_INFO = 0x40;
    private final static int PVD_VCMD_GET_DEV_SERIAL = 0x45;
    private final static int PVD_VCMD_START_OTA = 0x71;
    private final static int PVD_VCMD_SEND_OTA_PKT = 0x72;
    private final static int PVD_VCMD_FINISH_OTA = 0x74;
    private final static int PVD_VCMD_GET_OTA_BURN_STATE = 0x7C;
    private final static int PVD_VCMD_REBOOT = 0x75;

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
        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        boolean findDevice = false;
        // The loop only confirms that a device with matching vendor and product ids is attached;
        // it keeps the passed-in device object, not the list entry.
        for (String name : deviceList.keySet()) {
            UsbDevice curDevice = deviceList.get(name);
            if (curDevice == null) continue;

            if (curDevice.getProductId() == device.getProductId()
                    && curDevice.getVendorId() == device.getVendorId()) {
                mUsbDevice = device;
                findDevice = true;
                break;
            }
        }
        if (!findDevice)
            return DEVICE_ERROR.OPEN_DEVICE_FAIL.ordinal();
        mContext = context;
        Log.e(TAG, "getInterfaceCount " + device.getInterfaceCount());
        if (0 < device.getInterfaceCount()) {
            mUsbInterface = device.getInterface(0);
            Log.e(TAG, "mUsbInterface class:" + mUsbInterface.getInterfaceClass());
        }

        if (mUsbInterface == null)
            return DEVICE_ERROR.INTERFACE_NOT_FOUND.ordinal();

        // A bulk IN endpoint at address 0x83 becomes the command IN endpoint and any other bulk IN
        // becomes the capture endpoint. Every bulk OUT endpoint overwrites mUsbEpOut, so when
        // there are several, the last one wins.
        for (int i = 0; i < mUsbInterface.getEndpointCount(); i++) {
            UsbEndpoint point = mUsbInterface.getEndpoint(i);
            Log.i(TAG, "mUsbInterface point " + point.getDirection() + " " + point.getType()
                    + " " + point.getAddress());
            if (point.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (point.getDirection() == UsbConstants.USB_DIR_IN) {
                    if (point.getAddress() == 0x83) {
                        mUsbEpIn = mUsbInterface.getEndpoint(i);
                    } else {
                        mUsbEpInCapture = mUsbInterface.getEndpoint(i);
                    }
                } else {
                    mUsbEpOut = mUsbInterface.getEndpoint(i);
                }
            }
        }

        // With no 0x83 endpoint, both reads share the capture endpoint, so only the capture
        // endpoint is required below.
        if (mUsbEpIn == null) mUsbEpIn = mUsbEpInCapture;

        if (mUsbEpInCapture == null)
            return DEVICE_ERROR.END_POINT_IN_NOT_FOUND.ordinal();

        mUsbDeviceConnection = mUsbManager.openDevice(device);
        if (mUsbDeviceConnection == null)
            return DEVICE_ERROR.OPEN_DEVICE_FAIL.ordinal();

        // Passing true lets the claim detach a kernel driver bound to the interface.
        if (mUsbDeviceConnection.claimInterface(mUsbInterface, true))
            Log.e(TAG, "找到设备接口");
        else {
            mUsbDeviceConnection.close();
            mUsbDeviceConnection = null;
            return DEVICE_ERROR.OPEN_DEVICE_FAIL.ordinal();
        }

        setControlEnable(false);

        byte[] cfg = getDeviceCfg();
        if (cfg == null) {
            Log.e(TAG, "获取设备参数失败");
            mUsbDeviceConnection.close();
            return DEVICE_ERROR.GET_CFG_FAIL.ordinal();
        }
        // Masked so the bias is read unsigned, in the range 0..255.
        mTofBias = cfg[11] & 0xFF;

        // The return value is ignored; the call runs for its side effect of updating mMixType,
        // mWidth and mHeight before clearBuf sizes its read.
        getDeviceInfo();

        // Set before clearBuf, because capture refuses to run while this flag is false.
        isDeviceOpen = true;
        // 导入授权信息
        int code = JXLicense.authenByDevice(this);
        // The license result is only logged and does not fail the open.
        Log.e(TAG, "license code=" + code);
        clearBuf();
        return DEVICE_ERROR.SUCCESS.ordinal();
    }

    @Override
    public synchronized int closeDevice() {
        // Close errors are logged and swallowed, and the flag is cleared either way.
        try {
            if (mUsbDeviceConnection != null) {
                mUsbDeviceConnection.close();
                mUsbDeviceConnection = null;
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception " + e);
        }
        isDeviceOpen = false;
        return 0;
    }

    @Override
    public synchronized int getDistance() {
        if (mUsbDeviceConnection == null) return -1;
        byte[] buf = new byte[2];
        int ret = mUsbDeviceConnection.controlTransfer(0xc0, PVD_CMD_GET_PALM_HEIGHT, 0, 0, buf, buf.length, 2000);
        if (ret != buf.length) return -1;
        // Little-endian 16-bit height. For example, bytes {0x2C, 0x01} give 300, 1024 is clamped
        // to 800 and 10 is raised to 30.
        int height = (buf[0] & 0xFF) | ((buf[1] & 0xFF) << 8);
        height = Math.min(height, MAX_DISTANCE);
        height = Math.max(height, MIN_DISTANCE);
        return height;
    }

    private void clearBuf() {
        byte[] imgBuf = new byte[mWidth * mHeight * 2];
        // Uses forceRead, so a failed image command does not stop the read and a read failure does
        // not trigger a reconnect. With defaults this drains 960000 bytes.
        capture(imgBuf, mWidth * mHeight * 2, true);
    }

    @Override
    public int capture(byte[] grayData, int len) {
        return capture(grayData, len, false);
    }

    /**
     * Exchanges bytes [0, half) with [half, 2*half), so {a,b,c,d} becomes {c,d,a,b}. For odd
     * lengths the last byte stays in place; for n=5, half is 2.
     */
    public void swapHalves(byte[] arr) {
        if (arr == null || arr.length <= 1) return;
        int n = arr.length;
        int half = n / 2;
        if (mSwapBuf == null) mSwapBuf = new byte[half];
        // 备份前半段
        System.arraycopy(arr, 0, mSwapBuf, 0, half);
        // 把后半段移动到前半段
        System.arraycopy(arr, half, arr, 0, half);
        // 把前半段（备份）放到后半段
        System.arraycopy(mSwapBuf, 0, arr, half, half);
    }

    private void tryReconnect() {
        closeDevice();
        // Reopens with the context and device saved by the last successful open; that open's
        // clearBuf uses forceRead, so the two methods cannot recurse.
        openDevice(mContext, mUsbDevice);
    }

    /**
     * Resets the data endpoint, requests one image, then reads len bytes into grayData. forceRead
     * only relaxes the image-command check and the reconnect; a failed endpoint reset aborts
     * either way.
     */
    public synchronized int capture(byte[] grayData, int len, boolean forceRead) {
        if (!isDeviceOpen) return DEVICE_ERROR.DEVICE_NOT_OPEN.ordinal();
        int ret = mUsbDeviceConnection.controlTransfer(0x40, PVD_CMD_RESET_DAT_EP, 0, 0, null, 0, 2000);
        if (ret < 0) return DEVICE_ERROR.RESET_POINT_CMD_FAIL.ordinal();
        ret = mUsbDeviceConnection.controlTransfer(0x40, PVD_CMD_GET_SINGLE_IMG, 0, 0, null, 0, 2000);
        if (ret < 0 && !forceRead) return DEVICE_ERROR.CAPTURE_CMD_FAIL.ordinal();
        int offset = 0;
        int segLen = 16 * 1024;
        byte[] tempData = new byte[segLen];
        // Reads at most 16 KiB at a time. For len 960000 that is 58 full chunks (950272 bytes)
        // followed by one read of 9728 bytes.
        while (offset < len) {
            int leftLen = len - offset;
            leftLen = leftLen > segLen ? segLen : leftLen;
            // A short read just advances offset by the count actually received.
            ret = mUsbDeviceConnection.bulkTransfer(mUsbEpInCapture, tempData, leftLen, 500);
            // A normal capture reopens the device on a read failure, but this call still returns
            // READ_IMAGE_ERROR.
            if (ret == -1 && !forceRead) {
                Log.e("capture-thread", "try reconnect");
                tryReconnect();
            }
            if (ret == -1) return DEVICE_ERROR.READ_IMAGE_ERROR.ordinal();
            System.arraycopy(tempData, 0, grayData, offset, ret);
            offset += ret;
        }
        // 交换前后半部分数据
        if (mMixType == 1) swapHalves(grayData);
        return DEVICE_ERROR.SUCCESS.ordinal();
    }

    @Override
    public synchronized int setLED(int r, int g, int b) {
        byte[] sendData = {0, 1, 0};
        // r goes in the low byte of wValue and g is shifted up 8 bits (r=0x10, g=0x20 gives
        // 0x2010), while b goes in wIndex. With length 0 no data stage is sent, and the raw
        // transfer result is returned.
        return mUsbDeviceConnection.controlTransfer(0x40, PVD_CMD_SET_RGB_LED, r + (g << 8), b, sendData, 0, 2000);
    }

    @Override
    public boolean isOpen() {
        return isDeviceOpen;
    }

    @Override
    public boolean isOtaSupported() {
        return isDeviceOpen && mUsbDeviceConnection != null;
    }

    /**
     * Starts an OTA session. The total size is sent split over wValue (low 16 bits)
     * and wIndex (high 16 bits); the device answers with 64 bytes into deviceInfo.
     */
    @Override
    public synchronized int otaStart(int totalSize, byte[] deviceInfo) {
        if (!isOtaSupported() || deviceInfo == null || deviceInfo.length < 64) return -1;
        int wValue = totalSize & 0xFFFF;
        // For example, totalSize 0x12345 gives wValue 0x2345 and wIndex 0x0001.
        int wIndex = totalSize >>> 16 & 0xFFFF;
        int ret = mUsbDeviceConnection.controlTransfer(0xC0, PVD_VCMD_START_OTA, wValue, wIndex,
            deviceInfo, 64, 2000);
        return ret == 64 ? 0 : -1;
    }

    /**
     * Sends one OTA packet (1~64 bytes). The write offset is split over
     * wValue (low 16 bits) and wIndex (high 16 bits).
     */
    @Override
    public synchronized int otaSendPacket(int offset, byte[] pkgData, int len) {
        if (!isOtaSupported() || pkgData == null || len < 1 || len > 64) return -1;
        int wValue = offset & 0xFFFF;
        int wIndex = offset >>> 16 & 0xFFFF;
        int ret = mUsbDeviceConnection.controlTransfer(0x40, PVD_VCMD_SEND_OTA_PKT,
            wValue, wIndex,
            pkgData, len, 1000);
        // Any non-negative transfer count counts as success.
        return ret >= 0 ? 0 : -1;
    }

    /**
     * Finishes the OTA session. The CRC32 of the whole image is split over
     * wValue (low 16 bits) and wIndex (high 16 bits); the device answers with 64 bytes into resp.
     */
    @Override
    public synchronized int otaFinish(int fileCrc32, byte[] resp) {
        if (!isOtaSupported() || resp == null || resp.length < 64) return -1;
        int wValue = fileCrc32 & 0xFFFF;
        // The unsigned shift keeps the high half correct for CRC values whose top bit is set.
        int wIndex = fileCrc32 >>> 16 & 0xFFFF;
        int ret = mUsbDeviceConnection.controlTransfer(0xC0, PVD_VCMD_FINISH_OTA, wValue, wIndex,
            resp, 64, 2000);
        return ret == 64 ? 0 : -1;
    }

    /**
     * OTA Method CMD_GET_OTA_BURN_STATE (0x7C)
     * Reads the OTA burn state (64 bytes) into resp; the request times out after 500ms.
     */
    @Override
    public synchronized int otaGetBurnState(byte[] resp) {
        if (!isOtaSupported() || resp == null || resp.length < 64) return -1;

        int ret = mUsbDeviceConnection.controlTransfer(0xC0, PVD_VCMD_GET_OTA_BURN_STATE, 0, 0,
            resp, 64, 500);
        return ret == 64 ? 0 : -1;
    }

    private synchronized byte[] getDeviceCfg() {
        byte[] buf = new byte[64];
        int ret = mUsbDeviceConnection.controlTransfer(0xC0, PVD_CMD_GET_DEVICE_CFG, 0, 0, buf, buf.length, 2000);
        Log.e(TAG, "getDeviceCfg length " + buf.length + " " + ret);
        // Returns null unless all 64 bytes arrive.
        return ret == buf.length ? buf : null;
    }

    @Override
    public synchronized int setControlEnable(boolean isEnable) {
        byte[] buf = new byte[64];
        // Inverted flag: enabling sends 0 and disabling sends 1. The result is always 0 whatever
        // the transfer returns.
        int ret = mUsbDeviceConnection.controlTransfer(0x40, PVD_CMD_SET_CTL_STATE, isEnable ? 0 : 1,
            0, buf, 0, 2000);
        Log.e(TAG, "setCtlState " + buf.length + " " + ret);
        return 0;
    }

    @Override
    public synchronized int setLedEnable(boolean irEnable, boolean whiteEnable) {
        byte[] buf = new byte[2];
        // Bit 0 switches IR and bit 8 switches white, so both on gives 0x101; the method returns 0
        // whatever the transfer returns.
        int wValue = irEnable ? 1 : 0;
        wValue = whiteEnable ? wValue | 0x100 : wValue;
        int ret = mUsbDeviceConnection.controlTransfer(0x40, PVD_CMD_SET_IR_LED, wValue,
            0, buf, 0, 2000);
        Log.e(TAG, "setCtlState " + buf.length + " " + ret);
        return 0;
    }

    /**
     * Asks for up to 30 bytes and returns the raw buffer, or null on a failed or empty reply.
     */
    public synchronized byte[] getDeviceInfo() {
        if (mUsbDeviceConnection == null) return null;
        byte[] infoBuf = new byte[30];
        int ret = mUsbDeviceConnection.controlTransfer(0xC0, PVD_VCMD_GET_DEV_INFO, 0, 0,
            infoBuf, infoBuf.length, 2000);
        if (ret <= 0) return null;
        // These values are only logged. On a short reply the bytes not received are still zero.
        int dualImgHeight = (infoBuf[26] & 0xFF) + ((infoBuf[27] & 0xFF) << 8);
        int dualImgWidth = (infoBuf[28] & 0xFF) + ((infoBuf[29] & 0xFF) << 8);
        Log.e(TAG, "dualImgHeight:" + dualImgHeight + " dualImgWidth:" + dualImgWidth);
        // Only a full 30-byte reply changes the layout, and a short reply keeps the previous
        // values. Version 1 takes the mix type from byte 25 and halves the height from bytes
        // 16..17: bytes 0xB0, 0x04 give 1200, then 600. Any other version restores 2 and 800x600.
        if (ret == 30) {
            int version = infoBuf[24];
            if (version == 1) {
                mMixType = infoBuf[25];
                mHeight = ((infoBuf[16] & 0xFF) + ((infoBuf[17] & 0xFF) << 8)) / 2;
                mWidth = (infoBuf[18] & 0xFF) + ((infoBuf[19] & 0xFF) << 8);
            } else {
                mMixType = 2;
                mHeight = 600;
                mWidth = 800;
            }
            Log.e(TAG, "version:" + version + " mMixType:" + mMixType);
        } else {
            Log.e(TAG, "mMixType:" + mMixType + " len:" + ret);
        }
        Log.e(TAG, "imgHeight:" + mHeight + " imgWidth:" + mWidth);
        return infoBuf;
    }

    public synchronized void rebootDevice() {
        if (mUsbDeviceConnection == null) return;
        byte[] infoBuf = new byte[2];
        // Sends a zero-length request, and the result is ignored.
        mUsbDeviceConnection.controlTransfer(0xC0, PVD_VCMD_REBOOT, 0, 0,
            infoBuf, 0, 2000);
    }

    @Override
    public int getWidth() {
        return mWidth;
    }

    @Override
    public int getHeight() {
        return mHeight;
    }

    @Override
    public synchronized String getDeviceFWVersion() {
        byte[] fwBuf = new byte[64];
        int ret = mUsbDeviceConnection.controlTransfer(0xc0, PVD_CMD_GET_FW_VERSION, 1, 0,
            fwBuf, fwBuf.length, 2000);
        // Any positive count passes the whole 64-byte buffer to byteArrayToString, not only the
        // bytes received.
        if (ret > 0) return byteArrayToString(fwBuf);
        return "";
    }

    @Override
    public synchronized String getDeviceSerialNumber() {
        byte[] fwBuf = new byte[64];
        int ret = mUsbDeviceConnection.controlTransfer(0xc0, PVD_VCMD_GET_DEV_SERIAL, 0, 0,
            fwBuf, fwBuf.length, 2000);
        if (ret > 0) return byteArrayToString(fwBuf);
        return "";
    }
}
