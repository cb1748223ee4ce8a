package com.lorbelor.device;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import java.nio.charset.StandardCharsets;

/**
 * Palm设备模型基类.
 */
public abstract class JXPalmDevice {
    /**
     * 获取图像宽度.
     *
     * @return 图像宽度.
     */
    public int getWidth() {
        // Default 480x640 frame size. Subclasses with other sizes override these getters.
        return 480;
    }

    /**
     * 获取图像高度.
     *
     * @return 图像高度.
     */
    public int getHeight() {
        return 640;
    }

    /**
     * 获取设备的固件版本信息. 默认返回空字符串.
     *
     * @return 固件版本信息
     */
    public String getDeviceFWVersion() {
        return "";
    }

    /**
     * 获取设备的序列号. 默认返回空字符串.
     *
     * @return 设备序列号
     */
    public String getDeviceSerialNumber() {
        return "";
    }

    /**
     * 设备错误码
     */
    public enum DEVICE_ERROR {
        /**
         * 成功
         */
        SUCCESS,
        /**
         * 接口没找到
         */
        INTERFACE_NOT_FOUND,
        /**
         * USBEndpointIn没找到
         */
        END_POINT_IN_NOT_FOUND,
        /**
         * 打开设备失败
         */
        OPEN_DEVICE_FAIL,
        /**
         * 获取配置失败
         */
        GET_CFG_FAIL,
        /**
         * 读取图片错误
         */
        READ_IMAGE_ERROR,
        /**
         * 设备未打开
         */
        DEVICE_NOT_OPEN,
        /**
         * 执行复位指令失败
         */
        RESET_POINT_CMD_FAIL,
        /**
         * 执行开启IR指令失败
         */
        OPEN_IR_CMD_FAIL,
        /**
         * 执行采集图片指令失败
         */
        CAPTURE_CMD_FAIL,
        /**
         * 版本过低
         */
        VERSION_LOW
    }

    /**
     * The base getInstance returns this field as it stands, so it stays null until something
     * assigns it.
     */
    protected static JXPalmDevice sPalmDevice;

    /**
     * 获取具体的 JXPalmDevice 对象.
     *
     * @return 设备对象.
     */
    public static JXPalmDevice getInstance() {
        return sPalmDevice;
    }

    /**
     * 初始化底层库. 返回值: 错误码.
     */
    public abstract int init();

    /**
     * 销毁底层库，清理底层资源. 返回值: 错误码.
     */
    public abstract int destroy();

    /**
     * 获取设备是否打开状态. 返回值: 布尔值.
     */
    public abstract boolean isOpen();

    /**
     * 打开设备. 返回值: 错误码.
     */
    public abstract int openDevice(Context context, UsbDevice device);

    /**
     * 关闭设备.
     */
    public abstract int closeDevice();

    /**
     * 获取手掌距离.
     */
    public abstract int getDistance();

    /**
     * 采集图像.
     */
    public abstract int capture(byte[] image, int length);

    /**
     * 设置灯光.
     *
     * @param r 红灯亮度.
     * @param g 绿灯亮度
     * @param b 蓝灯亮度
     */
    public abstract int setLED(int r, int g, int b);

    /**
     * 设置传入指令是否需要控制行为.
     *
     * @param enable 是否使能.
     * @return 错误码.
     */
    public int setControlEnable(boolean enable) {
        // These defaults do nothing and report 0. Devices that support the feature override them.
        return 0;
    }

    /**
     * 设置光源使能.
     *
     * @param enableIr    是否使能红外.
     * @param enableLight 是否使能白灯.
     * @return 错误码.
     */
    public int setLedEnable(boolean enableIr, boolean enableLight) {
        return 0;
    }

    /**
     * 获取打印机格式黑白图像数据.
     *
     * @param image   图像存储区.
     * @param imgSize 调用者分配的用于返回图像的缓冲区大小.
     * @return 错误码.
     */
    public int capturePrintImage(byte[] image, int imgSize) {
        return 0;
    }

    /**
     * 字节数组转成字符串.
     *
     * @param data 字节数组
     * @return 字符串
     */
    public static String byteArrayToString(byte[] data) {
        // A null input gives null and an empty array gives "", before any scanning.
        if (data == null) return null;
        if (data.length == 0) return "";

        int length = data.length;
        // The text ends at the first zero byte. For example, {'A','B',0,'C'} gives "AB". With no
        // zero byte, the whole array is decoded.
        for (int i = 0; i < data.length; i++) {
            if (data[i] == 0) {
                length = i;
                break;
            }
        }
        return new String(data, 0, length, StandardCharsets.UTF_8);
    }

    // OTA function

    /**
     * 判断设备是否支持 OTA 功能.
     */
    public boolean isOtaSupported() {
        // OTA is off by default, and the OTA methods below return -99 unless a subclass overrides
        // them.
        return false;
    }

    /**
     * 初始 OTA 流程.
     */
    public int otaStart(int totalSize, byte[] versionBytes) {
        return -99;
    }

    /**
     * 传输 OTA 数据包.
     */
    public int otaSendPacket(int count, byte[] data, int bias) {
        return -99;
    }

    /**
     * 结束 OTA 流程.
     */
    public int otaFinish(int crc32, byte[] versionBytes) {
        return -99;
    }

    /**
     * 获取 OTA 固化状态.
     */
    public int otaGetBurnState(byte[] versionBytes) {
        return -99;
    }
}
