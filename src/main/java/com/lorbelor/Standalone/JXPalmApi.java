/*
 * Provides a standalone palm-device API: it picks and opens a USB device driver, runs a capture
 * thread and a work thread over it, and wraps the SDK's feature-group storage and matching.
 * initializeDevice must succeed before startCapture does anything. It builds the capture thread,
 * which startCapture starts later, and starts the work thread at once; unInitializeDevice cancels
 * the work thread, stops capture and closes the device. Capture callbacks go through one fixed
 * internal listener, which forwards them under the instance lock to the listener set by the latest
 * startCapture. Palms are stored under "userId_@_subId" keys, and features shorter than 1024 bytes
 * are converted before storage or matching.
 */
package com.lorbelor.Standalone;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.text.TextUtils;
import android.util.Log;

import com.lorbelor.Multimodal.JXPalmMatchResult;
import com.lorbelor.common.FeatureConvert;
import com.lorbelor.device.JXPalmDevice;
import com.lorbelor.device.android.JXAndroid751StandaloneDevice;
import com.lorbelor.device.android.JXAndroid960StandaloneDevice;
import com.lorbelor.device.android.JXAndroidStandaloneDevice;
import com.lorbelor.palm.JXImage;
import com.lorbelor.palm.JXPalmConfig;
import com.lorbelor.palm.JXPalmFeature;
import com.lorbelor.palm.JXPalmSDK;
import com.lorbelor.palm.VersionUtil;
import com.lorbelor.tool.JXImageUtil;

import java.nio.ByteBuffer;

public class JXPalmApi {
    private final String TAG = JXPalmApi.class.getSimpleName();

    static public String version_name = "V2.2.23.1";

    public static final String ANDROID_751_OTG_DEVICE = "ANDROID_751_OTG_DEVICE";
    public static final String ANDROID_915_DEVICE = "ANDROID_915_DEVICE";
    public static final String ANDROID_915_OTG_DEVICE = "ANDROID_915_OTG_DEVICE";
    public static final String NATIVE_915_DEVICE = "NATIVE_915_DEVICE";
    public static final String NATIVE_910_DEVICE = "NATIVE_910_DEVICE";
    public static final String ANDROID_910_DEVICE = "ANDROID_910_DEVICE";
    public static final String ANDROID_960_OTG_DEVICE = "ANDROID_960_OTG_DEVICE";

    /**
     * Set once, at class initialization; later changes to version_name do not reach getSDKVersion.
     */
    private static final String SDK_VERSION = version_name;

    private JXAndroidStandaloneDevice mPalmDevice;

    /**
     * Guards device and thread setup and teardown. Where both locks are held, the instance lock is
     * always taken first, then this one.
     */
    protected Object deviceLock = new Object();

    /**
     * The caller's capture listener. startCapture replaces it and stopCapture clears it.
     */
    private JXPalmCaptureThread.PalmCaptureListener jxPalmCaptureListener = null;

    private JXPalmWorkThread jxPalmWorkThread = null;
    private JXPalmCaptureThread jxPalmCaptureThread = null;

    private int mCaptureCount = 0;

    private boolean mDeviceInitialize = false;
    private boolean mSdkInitialize = false;
    private boolean mCaptureStarted = false;

    /**
     * Converts an NV21 frame to one-channel gray rotated by 90 degrees, in a 480x640 buffer that
     * matches getImageWidth and getImageHeight.
     */
    public JXImage yuvToJXImage(byte[] data, int srcWidth, int srcHeight) {
        int dstWidth = 480;
        int dstHeight = 640;
        JXImage jxImage = new JXImage(dstWidth, dstHeight, 1);
        JXImageUtil.nv21ToGrayRotateImage90(data, jxImage.getData(), srcWidth, srcHeight, dstWidth, dstHeight);
        return jxImage;
    }

    public JXImage yuvToJXImage(byte[] data, int srcWidth, int srcHeight, int dstWidth, int dstHeight) {
        JXImage jxImage = new JXImage(dstWidth, dstHeight, 1);
        JXImageUtil.nv21ToGrayRotateImage90(data, jxImage.getData(), srcWidth, srcHeight, dstWidth, dstHeight);
        return jxImage;
    }

    public JXImage grayToJXImage(byte[] data, int dstWidth, int dstHeight) {
        JXImage jxImage = new JXImage(dstWidth, dstHeight, 1);
        // The copy length comes from data, not from the target size, so data should hold exactly
        // dstWidth*dstHeight gray bytes.
        System.arraycopy(data, 0, jxImage.getData(), 0, data.length);
        return jxImage;
    }


    public String getSDKVersion() {
        return SDK_VERSION;
    }

    /**
     * get palm algo version
     * @return palm algo version
     */
    public static String getAlgoVersion() {
        return JXPalmSDK.getAlgoVersion();
    }

    /**
     * Compares only the major parts. If VersionUtil returns -1 for either string, the result is
     * false, even when both are -1.
     */
    public static boolean isAlgoVersionCompatible(String dstVersion) {
        int majorDst = VersionUtil.getMajor(dstVersion);
        int majorSrc = VersionUtil.getMajor(getAlgoVersion());
        return majorDst != -1 && majorSrc != -1 && majorSrc == majorDst;
    }

    /**
     * The listener is stored statically on JXPalmWorkThread, so it applies to every JXPalmApi
     * instance.
     */
    public void setMatchListener(JXPalmMatchListener jxPalmMatchListener) {
        JXPalmWorkThread.setMatchListener(jxPalmMatchListener);
    }

    public void setEnrollListener(JXPalmEnrollListener jxPalmEnrollListener) {
        JXPalmWorkThread.setEnrollListener(jxPalmEnrollListener);
    }


    public int getImageWidth() {
        return 480;
    }

    public int getImageHeight() {
        return 640;
    }

    /**
     * init usb device
     *
     * @param context         Activity Context
     * @param usbDevice       USB device object
     * @param usbInterfaceTag "ANDROID_960_OTG_DEVICE",JXAndroid960StandaloneDevice;others,JXAndroid751StandaloneDevice;empty,chosen from the USB product id
     * @return device code
     */
    public synchronized int initializeDevice(Context context, UsbDevice usbDevice, String usbInterfaceTag) {
        synchronized (deviceLock) {
            Log.i("initialize", "has initialize=" + mDeviceInitialize);
            if (mDeviceInitialize) {
                return 0;
            }

            // With no tag, the USB product id chooses between the two native tags, with
            // NATIVE_915_DEVICE as the default. Both native tags then fall through to the 751
            // driver below.
            if (TextUtils.isEmpty(usbInterfaceTag)) {
                usbInterfaceTag = NATIVE_915_DEVICE;
                if (usbDevice.getProductId() == 1559) {
                    usbInterfaceTag = NATIVE_910_DEVICE;
                }
                if (usbDevice.getProductId() == 1561) {
                    usbInterfaceTag = NATIVE_915_DEVICE;
                }
            }

            // Only ANDROID_960_OTG_DEVICE selects the 960 driver; every other tag uses the 751
            // driver.
            if (usbInterfaceTag.equals(ANDROID_751_OTG_DEVICE)) {
                mPalmDevice = (JXAndroidStandaloneDevice) JXAndroid751StandaloneDevice.getInstance();
            } else if (usbInterfaceTag.equals(ANDROID_960_OTG_DEVICE)) {
                mPalmDevice = (JXAndroidStandaloneDevice) JXAndroid960StandaloneDevice.getInstance();
            } else {
                mPalmDevice = (JXAndroidStandaloneDevice) JXAndroid751StandaloneDevice.getInstance();
            }

            int jx_ret = mPalmDevice.init();
            Log.i("initialize", "JXPalmDevice init " + usbInterfaceTag + " " + jx_ret);

            // openDevice runs even if init failed. The OR keeps the result nonzero if either step
            // failed, and the code returned mixes the bits of both.
            jx_ret |= mPalmDevice.openDevice(context, usbDevice);

            // The threads are built only on success. The work thread starts now, while the capture
            // thread waits for startCapture.
            if (jx_ret == 0) {
                mDeviceInitialize = true;
                jxPalmCaptureThread = new JXPalmCaptureThread(mPalmDevice);
                jxPalmCaptureThread.setXRPalmApiListener(palmCaptureListener);
                jxPalmWorkThread = new JXPalmWorkThread(mPalmDevice);
                new Thread(jxPalmWorkThread).start();
            } else {
                Log.e("initialize", "openDevice " + jx_ret);
            }
            return jx_ret;
        }
    }

    public synchronized void unInitializeDevice() {
        synchronized (deviceLock) {
            Log.i("unInitialize", "has initialize=" + mDeviceInitialize);
            if (!mDeviceInitialize) {
                return;
            }

            // Threads are stopped before the device is closed and destroyed.
            if (jxPalmWorkThread != null) {
                jxPalmWorkThread.cancel();
                jxPalmWorkThread = null;
            }

            // stopCapture takes the instance lock and then deviceLock. Both are already held here,
            // and Java monitors are reentrant, so the call does not block.
            stopCapture();

            if (mPalmDevice != null) {
                mPalmDevice.closeDevice();
                mPalmDevice.destroy();
            }
            mDeviceInitialize = false;
            mCaptureStarted = false;
        }
    }

    /**
     * Holds the instance lock while forwarding, so a stopCapture that is clearing the listener
     * cannot interleave with a callback.
     */
    final JXPalmCaptureThread.PalmCaptureListener palmCaptureListener = new JXPalmCaptureThread.PalmCaptureListener() {
        public void onDistance(int dist) {
            synchronized (JXPalmApi.this) {
                if (jxPalmCaptureListener != null) {
                    jxPalmCaptureListener.onDistance(dist);
                }
            }
        }

        public void onCapture(int ret, JXImage pv_vein, JXImage pv_print) {
            synchronized (JXPalmApi.this) {
                if (jxPalmCaptureListener != null) {
                    jxPalmCaptureListener.onCapture(ret, pv_vein, pv_print);
                }
            }
        }
    };

    /**
     * Sets the maximum capture distance to 800 and stores the listener even when the device is not
     * initialized; in that case it returns false.
     */
    public synchronized boolean startCapture(JXPalmCaptureThread.PalmCaptureListener palmCaptureListener) {
        int maxDistance = 800;
        JXPalmConfig.setMaxCaptureDistance(maxDistance);
        jxPalmCaptureListener = palmCaptureListener;
        Log.e(TAG, "startCapture " + mDeviceInitialize);
        if (!mDeviceInitialize) {
            return false;
        }

        synchronized (deviceLock) {
            Log.e(TAG, "startCapture " + mCaptureStarted);
            // A repeated call while capture is running only replaces the listener and returns
            // true.
            if (mCaptureStarted) {
                return true;
            }

            mCaptureCount = 0;

            new Thread(jxPalmCaptureThread).start();
            mCaptureStarted = true;
            return true;
        }
    }

    public void stopCapture() {
        // The listener is cleared first, so forwarding stops before the thread is cancelled.
        // deviceLock is taken only after the instance lock is released.
        synchronized (this) {
            jxPalmCaptureListener = null;
            if (!mCaptureStarted) {
                return;
            }
        }

        synchronized (deviceLock) {
            Log.e(TAG, "try stop capture");
            if (jxPalmCaptureThread != null) {
                jxPalmCaptureThread.cancel();
            }
            Log.e(TAG, "success stop capture");
            mCaptureStarted = false;
        }
    }

    public void startEnroll() {
        // Uses a delay of 10000, which is passed on to beginEnroll.
        startEnroll(10000);
    }

    public synchronized void startEnroll(int delay) {
        synchronized (deviceLock) {
            if (jxPalmWorkThread != null) {
                mCaptureCount = 0;
                jxPalmWorkThread.beginEnroll(delay);
            }
        }
    }

    public synchronized void cancelEnroll() {
        synchronized (deviceLock) {
            if (jxPalmWorkThread != null) {
                mCaptureCount = 0;
                jxPalmWorkThread.cancelEnroll();
            }
        }
    }

    @Deprecated
    public synchronized void stopEnroll() {
        cancelEnroll();
    }

    /* match api*/
    public int verify(byte[] feature1, byte[] feature2) {
        int vein_score = -1;
        int[] score = new int[5];
        // Returns score[0] when the SDK returns 0, and -1 otherwise. The other four score slots
        // are ignored.
        int ret = JXPalmSDK.verify(feature1, feature2, score);
        if (ret == 0) {
            vein_score = score[0];
        }
        return vein_score;
    }

    public synchronized int initGroup(String groupName) {
        return JXPalmSDK.jxInitGroup(groupName);
    }

    public synchronized int addPalm(String groupName, String userId, int subId, byte[] feature) {
        // Short features are converted first. A failed conversion returns its code, or 110 when
        // the converter returned null, and nothing is stored. The key is userId + "_@_" + subId,
        // for example "u1_@_2".
        if (feature.length < 1024) {//old feature
            JXPalmFeature jxPalmFeature = FeatureConvert.deviceFeature2StdVeinFeature(feature);
            if (jxPalmFeature != null && jxPalmFeature.code == 0 && jxPalmFeature.feature != null) {
                feature = jxPalmFeature.feature;
            } else {
                return jxPalmFeature != null ? jxPalmFeature.code : 110;
            }
        }

        return JXPalmSDK.jxAddPalm(groupName, userId + SPLIT_TAG + subId, feature);
    }

    public synchronized int delPalm(String groupName, String userId, int subId) {
        return JXPalmSDK.jxDelPalm(groupName, userId + SPLIT_TAG + subId);
    }

    public synchronized int delPalmByUserId(String groupName, String userId) {
        return JXPalmSDK.jxDelPalmByUserId(groupName, userId);
    }

    public synchronized int clearPalm(String groupName) {
        return JXPalmSDK.jxClearPalms(groupName);
    }

    public int palmCount(String groupName) {
        return JXPalmSDK.jxPalmCount(groupName);
    }

    /**
     * palmMatch splits stored keys on this tag, so a userId that contains "_@_" comes back cut off
     * at the first occurrence.
     */
    private final String SPLIT_TAG = "_@_";

    public synchronized JXPalmMatchResult palmMatch(String groupName, byte[] feature) {
        JXPalmMatchResult matchResult = new JXPalmMatchResult();
        // Features are converted the same way as in addPalm. On failure, only code is set.
        if (feature.length < 1024) {//old feature
            JXPalmFeature jxPalmFeature = FeatureConvert.deviceFeature2StdVeinFeature(feature);
            if (jxPalmFeature != null && jxPalmFeature.code == 0 && jxPalmFeature.feature != null) {
                feature = jxPalmFeature.feature;
            } else {
                matchResult.code = jxPalmFeature != null ? jxPalmFeature.code : 110;
                return matchResult;
            }
        }

        String[] infos = new String[1];
        int[] scores = new int[2];
        // infos[0] receives the matched key, which is split back apart below. scores[0] and
        // scores[1] become the vein and print scores.
        int ret = JXPalmSDK.jxFastMatchByFeature(groupName, feature, infos, scores);

        // Negative returns become the code. Any other return, positive included, gives code 0.
        matchResult.code = ret < 0 ? ret : 0;
        matchResult.veinScore = scores[0];
        matchResult.printScore = scores[1];
        // For "u1_@_2", userId is "u1" and index is "2"; without the tag, index is left unset.
        // With no id filled in, userId stays null and code tells the outcome.
        if (infos[0] == null) {
            return matchResult;
        }
        String[] users = infos[0].split(SPLIT_TAG);
        matchResult.userId = users[0];
        if (users.length > 1) {
            matchResult.index = users[1];
        }
        return matchResult;
    }

    /**
     * Assumes 4 bytes per pixel and keeps the first three of every four. For example, a 2x1 bitmap
     * of 8 bytes gives 6. Byte order follows copyPixelsToBuffer.
     */
    public static byte[] bitmap2RGB(Bitmap bitmap) {
        int bytes = bitmap.getByteCount();
        ByteBuffer buffer = ByteBuffer.allocate(bytes);
        bitmap.copyPixelsToBuffer(buffer); //Move the byte data to the buffer
        byte[] temp = buffer.array(); //Get the underlying array containing the data.

        byte[] pixels = new byte[(temp.length / 4) * 3]; //The image is RGBA format,
        // but we want RGB;
        for (int i = 0; i < temp.length / 4; i++) {
            pixels[i * 3] = temp[i * 4];
            pixels[i * 3 + 1] = temp[i * 4 + 1];
            pixels[i * 3 + 2] = temp[i * 4 + 2];
        }
        return pixels;
    }

    /**
     * Returns null when no device is set, while getDeviceFWVersion and getDeviceSerialNumber
     * return an empty string.
     */
    public String getDeviceSerial() {
        if (mPalmDevice != null) {
            return mPalmDevice.getDeviceSerial();
        }
        return null;
    }

    public String getFirmwareVersion() {
        if (mPalmDevice != null) {
            return mPalmDevice.getFirmwareVersion();
        }
        return null;
    }

    /**
     * 获取设备固件版本号
     *
     * @return 设备固件版本号，无设备时返回空字符串
     */

    public String getDeviceFWVersion() {
        if (mPalmDevice != null) {
            return mPalmDevice.getDeviceFWVersion();
        }
        return "";
    }


    public String getDeviceSerialNumber(){
        if (mPalmDevice != null) {
            return mPalmDevice.getDeviceSerialNumber();
        }
        return "";
    }

    /**
     * get device object
     *
     * @return PalmDevice of JXDeviceInterface
     */
    public JXPalmDevice getPalmDevice() {
        return mPalmDevice;
    }

    /**
     * set device
     *
     * @param enable control open/close
     * @return device code
     */
    public int setDeviceControlEnable(boolean enable) {
        // mPalmDevice is set only in initializeDevice, and this method and the two LED setters
        // below use it without a check, so they need a prior initializeDevice call.
        return mPalmDevice.setControlEnable(enable);
    }

    /**
     * set led
     *
     * @param ir     ir led
     * @param bright white led
     * @return device code
     */
    public int setDeviceLedEnable(boolean ir, boolean bright) {
        return mPalmDevice.setLedEnable(ir, bright);
    }

    /**
     * set led RGB
     * @param r red
     * @param g green
     * @param b blue
     * @return device code
     */
    public int setLed(int r, int g, int b) {
        return mPalmDevice.setLED(r, g, b);
    }
}
