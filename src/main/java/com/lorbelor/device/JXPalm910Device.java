/*
 * Static facade over a native palm-device library. The static block loads the library once, when
 * the class initializes. Synchronized static wrappers send the LED, distance, image capture,
 * capture-environment setup and exposure-mode calls to private native methods, so those calls run
 * one at a time on the class lock.
 */
package com.lorbelor.device;

import com.lorbelor.palm.NativePalmLoader;

public class JXPalm910Device {

    static {
        // Runs before any native method of this class can be called, and each native call depends
        // on the library being loaded by then.
        NativePalmLoader.load();
    }

    static synchronized public int setLED(int rgbR, int rgbG, int rgbB) {
        return setRGB(rgbR, rgbG, rgbB);
    }
    static synchronized public int getDistance(){
        return getPalmDistance();
    }

    static synchronized public int captureImage(byte[] grayImage){
        return JXPalm910Device.capture(grayImage);
    }

    static synchronized public int initCaptureEnv(){
        return initCapEnv();
    }

    static synchronized public int setExposureMode(int mode){
        return setExpMode(mode);
    }

    //启动设备服务接口
    public static native int init();
    //反初始化设备
    public static native int deInit();
    //打开手掌设备
    public static native int openDevice();
    //关闭手掌设备
    public static native int closeDevice();
    /**
     * 原始图像宽度
     */
    public static final int WIDTH = 480;
    /**
     * 原始图像高度
     */
    public static final int HEIGHT = 640;

    /**
     * 设置呼吸灯颜色。
     * param rgbR：红灯参数
     * param rgbG：绿灯参数
     * param rgbB：蓝灯参数
     */
    private static native int setRGB(int rgbR, int rgbG, int rgbB);

    //采集图像
    private static native int capture(byte[] grayImage);

    //初始化采集环境
    private static native int initCapEnv();

    /**
     * 获取手掌与设备的距离。
     */
    private static native int getPalmDistance();

    /**
     * 设置曝光模式。
     */
    private static native int setExpMode(int eMode);

}
