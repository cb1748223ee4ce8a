/*
 * Drives the 910 palm device directly over Android USB. openDevice claims interface 0, finds its
 * bulk endpoints, reads a 64-byte configuration and keeps its TOF bias; later calls use that
 * connection. capture resets the data endpoint, switches on the IR light, triggers a frame and
 * bulk-reads it before converting it into the caller's buffer, while getDistance and setLED are
 * single control transfers. All state lives in one lazily created singleton and a static open
 * flag, and most public methods are synchronized on that singleton.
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

/**
 * Android 手掌仪驱动 (910).
 */
public class JXAndroid910Device extends JXPalmDevice {
    private final String TAG = JXAndroid910Device.class.getSimpleName();

    // 基本信息
    private static final int PVD_RAW_IMG_COLS = 480;
    private static final int PVD_RAW_IMG_ROWS = 640;
    private static final int PVD_CMD_SET_IR_LED = 0x15;
    private static final int PVD_CMD_GET_SINGLE_IMG = 0x10;
    private static final int PVD_CMD_GET_DEVICE_CFG = 0x1E;
    private static final int PVD_CMD_RESET_DAT_EP = 0x1D;
    private static final int PVD_CMD_GET_FW_VERSION = 0x20;
    private static final int PVD_CMD_GET_PALM_HEIGHT = 0x32;
    private static final int PVD_VCMD_SET_RGB_LED = 0x17;

    // 设备对象单例
    private static JXAndroid910Device sPalmDevice;

    // 手掌最大距离
    private final int MAX_DISTANCE = 800;
    // 手掌最小距离
    private final int MIN_DISTANCE = 30;
    // 参数数据数组
    private byte[] mFvdParams;
    // TOF校准值
    private int mTofBias = 20;
    // PM设备类型
    private int mDeviceType = 0;
    // 输入端点
    private UsbEndpoint mUsbEpIn;
    // 输出端点
    private UsbEndpoint mUsbEpOut;
    // useManager
    private UsbManager mUsbManager = null;
    // useInterface
    private UsbInterface mUsbInterface = null;
    // UsbDeviceConnection
    private UsbDeviceConnection mUsbDeviceConnection = null;

    private JXAndroid910Device() {
    }

    public static JXPalmDevice getInstance() {
        // Creation locks on the base class, so concurrent first calls build only one instance.
        synchronized (JXPalmDevice.class) {
            if (sPalmDevice == null) {
                sPalmDevice = new JXAndroid910Device();
            }
        }
        return sPalmDevice;
    }

    /**
     * 获取设备的固件版本信息.
     */
    @Override
    public String getDeviceFWVersion() {
        // 0xC0 是读数据(IN)
        int requestType = 0xC0; // 数据内容为设备到主机
        int requestCode = PVD_CMD_GET_FW_VERSION;
        int value = 1;
        int index = 0;
        byte[] buff = new byte[64];
        int length = buff.length;
        // Needs an open connection, since this method checks neither isOpen nor null. Any positive
        // reply length is accepted, and byteArrayToString cuts the 64-byte buffer at its first
        // zero byte; a failed transfer gives an empty string.
        int result = mUsbDeviceConnection.controlTransfer(requestType, requestCode, value, index, buff, length, 2000);
        if (result > 0) {
            return byteArrayToString(buff);
        } else return "";
    }

    @Override
    synchronized public int init() {
        // Nothing to set up here; returns 0, which is the SUCCESS ordinal.
        return 0;
    }

    @Override
    synchronized public int destroy() {
        return 0;
    }

    /**
     * Static open flag, set only at the end of a fully successful openDevice and cleared by
     * closeDevice; capture refuses to run while it is false.
     */
    private static boolean isDeviceOpen = false;

    @Override
    synchronized public boolean isOpen() {
        return isDeviceOpen;
    }

    @Override
    synchronized public int openDevice(Context context, UsbDevice usbDevice) {
        // 获取 UsbManager
        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        // 只使用第一个接口
        if (usbDevice.getInterfaceCount() > 0) {
            UsbInterface usbInterface = usbDevice.getInterface(0);
            mUsbInterface = usbInterface;
        }

        // Error results are DEVICE_ERROR ordinals, so INTERFACE_NOT_FOUND is returned as 1 and
        // SUCCESS as 0.
        if (mUsbInterface == null) return DEVICE_ERROR.INTERFACE_NOT_FOUND.ordinal();

        //获取USBEndpointInOut
        for (int i = 0; i < mUsbInterface.getEndpointCount(); i++) {
            UsbEndpoint ep = mUsbInterface.getEndpoint(i);
            // Only bulk endpoints count; when several share a direction, the last one listed is
            // kept.
            if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (ep.getDirection() == UsbConstants.USB_DIR_IN)
                    mUsbEpIn = mUsbInterface.getEndpoint(i);
                else mUsbEpOut = mUsbInterface.getEndpoint(i);
            }
        }

        if (mUsbEpIn == null) return DEVICE_ERROR.END_POINT_IN_NOT_FOUND.ordinal();

        //mUsbDeviceConnection
        mUsbDeviceConnection = mUsbManager.openDevice(usbDevice);
        if (mUsbDeviceConnection == null) return DEVICE_ERROR.OPEN_DEVICE_FAIL.ordinal();

        // Claims interface 0 with force set, which lets Android detach a kernel driver that holds
        // it; if the claim fails, the connection is closed and dropped.
        if (!mUsbDeviceConnection.claimInterface(mUsbInterface, true)) {
            mUsbDeviceConnection.close();
            mUsbDeviceConnection = null;
            return DEVICE_ERROR.OPEN_DEVICE_FAIL.ordinal();
        }

        // 获取设备参数信息指令代码
        byte[] bytCfg = getDeviceCfg();
        if (bytCfg == null) {
            Log.e(TAG, "获取设备参数失败");
            mUsbDeviceConnection.close();
            return DEVICE_ERROR.GET_CFG_FAIL.ordinal();
        }

        // Byte 11 of the configuration, read as unsigned so that 0xF0 becomes 240 rather than -16;
        // it replaces the default bias of 20.
        mTofBias = 0xFF & bytCfg[11];
        isDeviceOpen = true;
        return DEVICE_ERROR.SUCCESS.ordinal();
    }

    @Override
    synchronized public int closeDevice() {
        if (null != mUsbDeviceConnection) {
            mUsbDeviceConnection.close();
            mUsbDeviceConnection = null;
        }
        isDeviceOpen = false;

        return 0;
    }

    @Override
    synchronized public int getDistance() {
        // 0xC0 是读数据(IN)
        int requestType = 0x80;
        int requestCode = PVD_CMD_GET_PALM_HEIGHT;
        int value = 0;
        int index = 0;
        byte[] buf = new byte[2];
        int length = buf.length;
        int result = mUsbDeviceConnection.controlTransfer(requestType, requestCode, value, index, buf, length, 2000);
        if (result == length) {
            // Reads two bytes little-endian, subtracts the bias, then clamps to 30..800. For
            // example, bytes 2C 01 give 300, and with a bias of 20 this is 280, returned as is; a
            // raw 40 gives 20, which is raised to 30. A failed or short transfer returns -1.
            int iDist = (0xFF & buf[0]) | ((0xFF & buf[1]) << 8);
            iDist = Math.min(iDist - mTofBias, MAX_DISTANCE);
            iDist = Math.max(iDist, MIN_DISTANCE);
            return iDist;
        } else return -1;
    }

    @Override
    synchronized public int capture(byte[] image, int imageLength) {
        if (!isDeviceOpen) {
            return DEVICE_ERROR.DEVICE_NOT_OPEN.ordinal();
        }

        //清空图像内存
        int requestType = 0x00; //默认
        int requestCode = PVD_CMD_RESET_DAT_EP;
        int value = 0;
        int index = 0;
        byte[] buf = null;
        int length = 0;
        int timeout2 = 2000;

        // 执行重置指令
        int iRet = mUsbDeviceConnection.controlTransfer(requestType, requestCode, value, index, buf, length, timeout2);
        if (iRet < 0) return DEVICE_ERROR.RESET_POINT_CMD_FAIL.ordinal();

        // 打开IR灯
        requestType = 0x00; //默认
        requestCode = PVD_CMD_SET_IR_LED;
        value = 0;
        index = 0;
        byte[] valBuf = new byte[]{(byte) (0x01)};
        length = valBuf.length;
        timeout2 = 2000;
        iRet = mUsbDeviceConnection.controlTransfer(requestType, requestCode, value, index, valBuf, length, timeout2);
        if (iRet < 0) return DEVICE_ERROR.OPEN_IR_CMD_FAIL.ordinal();

        // 采集图像信息指令代码
        requestType = 0x00; //默认
        requestCode = PVD_CMD_GET_SINGLE_IMG;
        value = 0;
        index = 0;
        buf = null;
        length = 0;
        timeout2 = 2000;
        iRet = mUsbDeviceConnection.controlTransfer(requestType, requestCode, value, index, buf, length, timeout2);
        if (iRet < 0) return DEVICE_ERROR.CAPTURE_CMD_FAIL.ordinal();

        RawImage910 recImage = RawImage910.obtain();
        // Asks for up to 480*640*2 = 614400 bytes into a RawImage910 buffer. Success needs exactly
        // imageLength*2 bytes, so a caller expecting a full frame passes an imageLength of 307200.
        // The buffer is recycled on both paths, after the conversion into image on success.
        int recRet = mUsbDeviceConnection.bulkTransfer(mUsbEpIn, recImage.data, PVD_RAW_IMG_COLS * PVD_RAW_IMG_ROWS * 2, 8000);
        if (recRet == imageLength * 2) {
            JXImageUtil.yuvToGrayRotateImage90(recImage.data, image);
            recImage.recycle();
            return DEVICE_ERROR.SUCCESS.ordinal();
        } else {
            recImage.recycle();
            return DEVICE_ERROR.READ_IMAGE_ERROR.ordinal();
        }
    }

    @Override
    public synchronized int setLED(int r, int g, int b) {
        // VCMD_SET_RGB_LED
        int requestType = (0x40 & 0x7F);
        int requestCode = PVD_VCMD_SET_RGB_LED;
        // Red goes in the low byte of value with green above it, and blue goes in index: r=255 and
        // g=16 give value 0x10FF = 4351. The transfer status is returned as is.
        int value = ((g << 8) + r);
        int index = b;
        byte[] sendData = new byte[]{0, 1, 0};
        int length = 0;    // 不发送数据
        int timeout = 2000;
        return mUsbDeviceConnection.controlTransfer(requestType, requestCode, value, index, sendData, length, timeout);
    }

    /**
     * 获取设备参数信息指令代码.
     *
     * @return 设备参数
     */
    synchronized private byte[] getDeviceCfg() {
        // 0xC0 是读数据(IN)
        int requestType = 0x80;
        int requestCode = PVD_CMD_GET_DEVICE_CFG;
        int value = 0;
        int index = 0;
        byte bytTargetBuff[] = new byte[64];
        int length = bytTargetBuff.length;
        // Standard IN request; anything short of all 64 bytes counts as failure and returns null,
        // which openDevice reports as GET_CFG_FAIL.
        int result = mUsbDeviceConnection.controlTransfer(requestType, requestCode, value, index, bytTargetBuff, length, 2000);
        if (result == length) {
            return bytTargetBuff;
        } else {
            return null;
        }
    }
}
