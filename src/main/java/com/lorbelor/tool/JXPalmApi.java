/*
 * Front end of the palm SDK. It picks and opens a palm device, loads the detection and extraction
 * models, and runs a capture thread that feeds frames to a work thread for enrollment and
 * matching. Frames from the device pass through palmCaptureListener. That listener drops the first
 * two frames after each capture start, enroll start or enroll cancel, hands successful frames to
 * the work thread, and forwards the rest to the app. State flags make repeated initialize or start
 * calls return early. initializeDevice must succeed before startCapture, and initializeSDK also
 * starts the work thread. The class also offers one-off feature extraction and group-based palm
 * storage and matching, keyed by user id plus palm index.
 */
package com.lorbelor.tool;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.text.TextUtils;
import android.util.Log;

import com.lorbelor.Multimodal.JXPalmMatchResult;
import com.lorbelor.device.JXPalmDevice;
import com.lorbelor.device.android.JXAndroid910Device;
import com.lorbelor.device.android.JXAndroid915Device;
import com.lorbelor.device.android.JXAndroid915OTGDevice;
import com.lorbelor.device.android.JXNative910Device;
import com.lorbelor.device.android.JXNative915Device;
import com.lorbelor.palm.JXByte;
import com.lorbelor.palm.JXImage;
import com.lorbelor.palm.JXPalmBaseApi;
import com.lorbelor.palm.JXPalmDetectResult;
import com.lorbelor.palm.JXPalmFeature;
import com.lorbelor.palm.JXPalmSDK;
import com.lorbelor.palm.VersionUtil;

import java.nio.ByteBuffer;

public class JXPalmApi {
    public static int version_code = 1;

    public static String version_name = "V2.2.23.1";
    /**
     * Copied from version_name when the class loads, so later writes to the public version_name do
     * not change getSDKVersion.
     */
    private static final String SDK_VERSION = version_name;

    private final String TAG = JXPalmApi.class.getSimpleName();

    public static final String ANDROID_910_DEVICE = "ANDROID_910_DEVICE";
    public static final String ANDROID_915_DEVICE = "ANDROID_915_DEVICE";
    public static final String NATIVE_910_DEVICE = "NATIVE_910_DEVICE";
    public static final String NATIVE_915_DEVICE = "NATIVE_915_DEVICE";
    public static final String ANDROID_915_OTG_DEVICE = "ANDROID_915_OTG_DEVICE";

    /**
     * The lifecycle methods take the instance monitor first and this lock second, so the two locks
     * are always taken in the same order.
     */
    protected Object deviceLock = new Object();

    private JXPalmCaptureListener jxPalmCaptureListener = null;

    private JXPalmWorkThread jxPalmWorkThread = null;

    private JXPalmCaptureThread jxPalmCaptureThread = null;

    /**
     * Counts frames since the last startCapture, startEnroll or cancelEnroll, stopping at 2. While
     * the count is below 2, each incoming frame is recycled and dropped.
     */
    private int mCaptureCount = 0;

    private JXPalmDevice mPalmDevice;

    private boolean mDeviceInitialize = false;
    private boolean mSdkInitialize = false;
    private boolean mPrintSdkInitialize = false;
    private boolean mCaptureStarted = false;
    private boolean mWorkStarted = false;

    /**
     * Joins user id and palm index into the one key the SDK stores. For example, user "u1" with
     * index 2 becomes "u1_@_2", and palmMatch splits it back.
     */
    private final String SPLIT_TAG = "_@_";

    /**
     * Runs on the capture thread. The app listener is read under the instance monitor because
     * startCapture and stopCapture replace it while holding that monitor.
     */
    final JXPalmCaptureThread.PalmCaptureListener palmCaptureListener = new JXPalmCaptureThread.PalmCaptureListener() {
        @Override
        public void onDistance(int distance) {
            synchronized (JXPalmApi.this) {
                if (jxPalmCaptureListener != null) {
                    jxPalmCaptureListener.onDistance(distance);
                }
            }
        }

        @Override
        public void onCapture(int result, JXImage jxImage) {
            // 丢弃开始采集后的前两帧
            if ( mCaptureCount < 2) {
                jxImage.recycle();
                mCaptureCount++;
                return;
            }

            // Only frames with result 0 go to the work thread, and only after initializeSDK or
            // startWork has created it. Every frame that is not dropped still reaches the app
            // listener.
            if (result == 0 && jxPalmWorkThread != null) {
                jxPalmWorkThread.setDetectImage(jxImage);
            }
            synchronized (JXPalmApi.this) {
                if (jxPalmCaptureListener != null) {
                    jxPalmCaptureListener.onCapture(result, jxImage);
                }
            }
        }
    };

    /**
     * Lets the app push its own frames, such as those from yuvToJXImage, into the work thread.
     * Before the work thread exists, the frame is ignored.
     */
    public void addDetectImage(JXImage jxImage) {
        if (jxPalmWorkThread != null) {
            jxPalmWorkThread.setDetectImage(jxImage);
        }
    }

    public JXImage yuvToJXImage(byte[] yuv, int src_width, int src_height) {
        // The fixed 480x640 single-channel output matches getImageWidth and getImageHeight, and
        // the NV21 input is rotated by 90 degrees.
        JXImage jxImage = new JXImage(480, 640, 1);
        JXImageUtil.nv21ToGrayRotateImage90(yuv, jxImage.getData(), src_width, src_height, 480, 640);
        return jxImage;
    }

    public JXImage yuvToJXImage(byte[] yuv, int src_width, int src_height, int dst_width, int dst_height) {
        JXImage jxImage = new JXImage(dst_width, dst_height, 1);
        JXImageUtil.nv21ToGrayRotateImage90(yuv, jxImage.getData(), src_width, src_height, dst_width, dst_height);
        return jxImage;
    }

    public JXImage grayToJXImage(byte[] gray, int src_gray_width, int src_gray_height) {
        JXImage jxImage = new JXImage(src_gray_width, src_gray_height, 1);
        // Copies gray.length bytes, so gray must not be longer than the image buffer. A shorter
        // array leaves the remaining bytes untouched.
        System.arraycopy(gray, 0, jxImage.getData(), 0, gray.length);
        return jxImage;
    }

    public String getSDKVersion() {
        return SDK_VERSION;
    }

    public static String getAlgoVersion() {
        return JXPalmSDK.getAlgoVersion();
    }

    public String getDeviceFWVersion() {
        if (mPalmDevice != null) {
            return mPalmDevice.getDeviceFWVersion();
        }
        return "";
    }

    public static boolean isAlgoVersionCompatible(String expectedVersion) {
        int expectedMajor = VersionUtil.getMajor(expectedVersion);
        int actualMajor = VersionUtil.getMajor(getAlgoVersion());
        // Only the major parts from VersionUtil are compared. A -1 from either side means
        // incompatible, whatever the other side is.
        return expectedMajor != -1 && actualMajor != -1 && actualMajor == expectedMajor;
    }

    public void setMatchListener(JXPalmMatchListener jxPalmMatchListener) {
        // Set through a static method of the work thread class, so it works before any work thread
        // has been created.
        JXPalmWorkThread.setMatchListener(jxPalmMatchListener);
    }

    public void setEnrollListener(JXPalmEnrollListener jxPalmEnrollListener) {
        JXPalmWorkThread.setEnrollListener(jxPalmEnrollListener);
    }

    public int getImageWidth() {return 480;}

    public int getImageHeight() {return 640;}

    public long getEnrollInterval() {
        return JXPalmWorkThread.getEnrollInterval();
    }

    public void setEnrollInterval(long enrollInterval) {
        JXPalmWorkThread.setEnrollInterval(enrollInterval);
    }

    /**
     * Returns 0 at once if the device is already initialized, and 801 for an unknown device name.
     * Otherwise it returns init's code OR-ed with openDevice's code.
     */
    public synchronized int initializeDevice(Context context, UsbDevice usbDevice, String deviceName) {
        synchronized (deviceLock) {
            Log.i("initialize", "has initialize=" + mDeviceInitialize);
            if (mDeviceInitialize) {
                return 0;
            }
            //默认使用ANDROID_915
            boolean useAndroidDevice = true;
            // With no name given, product id 0x0617 picks the 910 device, and 0x0619 or any other
            // id picks the 915 device. usbDevice must be non-null on this path.
            if (TextUtils.isEmpty(deviceName)) {
                deviceName = useAndroidDevice ? ANDROID_915_DEVICE : NATIVE_915_DEVICE;
                if(usbDevice.getProductId() == 0x0617){
                    deviceName = useAndroidDevice ? ANDROID_910_DEVICE : NATIVE_910_DEVICE;
                }
                if(usbDevice.getProductId() == 0x0619){
                    deviceName = useAndroidDevice ? ANDROID_915_DEVICE : NATIVE_915_DEVICE;
                }
            }
            //只使用安卓设备时，将原生设备类型映射为安卓设备
            if (useAndroidDevice) {
                // Native 910 and 915 names are mapped to their Android counterparts, while the OTG
                // name passes through unchanged.
                if (NATIVE_915_DEVICE.equals(deviceName)) {
                    deviceName = ANDROID_915_DEVICE;
                } else if (NATIVE_910_DEVICE.equals(deviceName)) {
                    deviceName = ANDROID_910_DEVICE;
                }
            }

            if (deviceName.equals(ANDROID_910_DEVICE)) {
                mPalmDevice = JXAndroid910Device.getInstance();
            } else if (deviceName.equals(ANDROID_915_DEVICE)) {
                mPalmDevice = JXAndroid915Device.getInstance();
            } else if (deviceName.equals(NATIVE_915_DEVICE)) {
                mPalmDevice = JXNative915Device.getInstance();
            } else if (deviceName.equals(NATIVE_910_DEVICE)) {
                mPalmDevice = JXNative910Device.getInstance();
            }else if (deviceName.equals(ANDROID_915_OTG_DEVICE)) {
                mPalmDevice = JXAndroid915OTGDevice.getInstance();
            } else {
                Log.i("initialize", "设备类型不支持");
                return 801;
            }

            int result = mPalmDevice.init();
            Log.i("initialize", "JXPalmDevice init " + deviceName + " " + result);
            // OR-ing the codes makes any nonzero step count as a failure, but the combined value
            // may match neither code. openDevice runs even if init failed.
            result |= mPalmDevice.openDevice(context, usbDevice);
            if (result == 0) {
                mDeviceInitialize = true;
                // The capture thread is created once per successful initialization, but only
                // startCapture starts it.
                jxPalmCaptureThread = new JXPalmCaptureThread(mPalmDevice);
                jxPalmCaptureThread.setXRPalmApiListener(palmCaptureListener);
            } else {
                Log.e("initialize", "openDevice " + result);
            }
            return result;
        }
    }

    /**
     * 初始化sdk
     */
    public synchronized int initializeSDK(Context context, String detectModelPath, String filterModelPath, String landmarkPath, String livenessPath,String weightPath) {
        // Also locks the class, so two JXPalmApi objects cannot load models at the same time. The
        // JXPalmCaptureThread class lock is held during loading as well.
        synchronized (JXPalmApi.class) {
            if (mSdkInitialize) {
                Log.i(TAG, "has initialize");
                return 0;
            }
            AssetManager mgr = context.getAssets();
            synchronized (JXPalmCaptureThread.class) {
                // Passes livenessPath before landmarkPath, the reverse of this method's parameter
                // order.
                int ret = JXPalmBaseApi.getInstance().initialize(context, detectModelPath, filterModelPath, livenessPath, landmarkPath);
                if (ret == 0) {
                    // The vein extractor is created only if the base models loaded, and its code
                    // is the one returned.
                    ret = JXPalmSDK.jxCreateVeinExtractor(mgr, weightPath);
                } else {
                    Log.e(TAG, "initialize base sdk fail " + ret);
                }
                if (ret == 0) {
                    mSdkInitialize = true;
                    jxPalmWorkThread = new JXPalmWorkThread();
                    jxPalmWorkThread.setFirstFrame(true);
                    new Thread(jxPalmWorkThread).start();
                    // startWork then finds the work thread running and starts no second one.
                    mWorkStarted = true;
                    Log.i(TAG, "initialize palm vein sdk success");
                } else {
                    Log.e(TAG, "initialize palm vein sdk fail " + ret);
                }
                return ret;
            }
        }
    }

    /**
     * 初始化掌纹sdk
     */
    public synchronized int initializePalmPrintSDK(Context context, String weightPath) {
        synchronized (JXPalmApi.class) {
            if (mPrintSdkInitialize) {
                Log.i(TAG, "has initialize");
                return 0;
            }
            AssetManager mgr = context.getAssets();
            synchronized (JXPalmCaptureThread.class) {
                int ret = JXPalmSDK.jxCreatePrintExtractor(mgr, weightPath);
                if (ret == 0) {
                    mPrintSdkInitialize = true;
                    Log.i(TAG, "initialize palm print sdk success");
                } else {
                    Log.e(TAG, "initialize palm print sdk fail");
                }
                return ret;
            }
        }
    }

    public synchronized void unInitializeSdk() {
        synchronized (deviceLock) {
            Log.i("unInitialize", "has initialize=" + mDeviceInitialize);
            if (jxPalmWorkThread != null) {
                // Cancels the work thread even if the SDK was never initialized, while the SDK is
                // destroyed at most once per initialization.
                jxPalmWorkThread.cancel();
            }
            if (mSdkInitialize) {
                JXPalmSDK.jxDestroy();
                mSdkInitialize = false;
            }
        }
    }

    public synchronized void unInitializeDevice() {
        synchronized (deviceLock) {
            Log.i("unInitialize", "has initialize=" + mDeviceInitialize);
            if (mDeviceInitialize) {
                // Cancels the capture thread before the device it reads from is closed and
                // destroyed.
                stopCapture();
                if (mPalmDevice != null) {
                    mPalmDevice.closeDevice();
                    mPalmDevice.destroy();
                }
                mDeviceInitialize = false;
                mCaptureStarted = false;
            }
        }
    }

    public synchronized boolean startCapture(JXPalmCaptureListener jxPalmCaptureListener) {
        // The listener is replaced even when the call then fails or capture is already running, so
        // calling again switches listeners without restarting capture.
        this.jxPalmCaptureListener = jxPalmCaptureListener;
        Log.e(TAG, "startCapture " + mDeviceInitialize);
        // Returns false until initializeDevice has succeeded.
        if (!mDeviceInitialize) {
            return false;
        }
        synchronized (deviceLock) {
            Log.e(TAG, "startCapture " + mCaptureStarted);
            if (mCaptureStarted) {
                return true;
            }
            // Resetting the count makes the listener drop the first two frames of this run.
            mCaptureCount = 0;
            // The same runnable is started on a fresh Thread each time, and stopCapture cancels
            // it.
            new Thread(jxPalmCaptureThread).start();
            mCaptureStarted = true;
        }
        return true;
    }

    public synchronized boolean startWork() {
        // Returns false when work is already running, including right after a successful
        // initializeSDK, which starts the work thread itself.
        if (mWorkStarted) {
            return false;
        }
        synchronized (deviceLock) {
            Log.e(TAG, "startCapture " + mWorkStarted);
            // Reuses the work thread from initializeSDK when there is one, and otherwise creates
            // one here.
            if (jxPalmWorkThread == null){
                jxPalmWorkThread = new JXPalmWorkThread();
            }
            jxPalmWorkThread.setFirstFrame(true);
            new Thread(jxPalmWorkThread).start();
            mWorkStarted = true;
        }
        return true;
    }

    public synchronized void stopWork() {
        synchronized (deviceLock) {
            if (jxPalmWorkThread != null) {
                jxPalmWorkThread.cancel();
            }
            mWorkStarted = false;
        }
    }

    public synchronized void stopCapture() {
        // The listener is cleared even if capture is not running, so no further frames reach the
        // app.
        jxPalmCaptureListener = null;
        if (!mCaptureStarted) {
            return;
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


    public synchronized void startEnroll() {
        synchronized (deviceLock) {
            if (jxPalmWorkThread != null) {
                // Resetting the count makes the listener drop the first two frames after
                // enrollment begins.
                mCaptureCount = 0;
                jxPalmWorkThread.beginEnroll();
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

    /**
     * 已废弃，等同于 cancelEnroll
     */
    @Deprecated
    public synchronized void stopEnroll() {
        cancelEnroll();
    }


    public int verify(byte[] feature1, byte[] feature2) {
        int[] score = new int[5];
        // Only score[0] is used; a nonzero SDK result becomes -1.
        int res = JXPalmSDK.verify(feature1, feature2, score);
        if (res == 0) {
            return score[0];
        }
        return -1;
    }


    public synchronized int initGroup(String group) {
        return JXPalmSDK.jxInitGroup(group);
    }

    public synchronized int addPalm(String group, String userId, int index, byte[] feature) {
        // Stored under the combined key, so delPalm must be given the same user id and index to
        // remove it.
        return JXPalmSDK.jxAddPalm(group, userId + SPLIT_TAG + index, feature);
    }

    public synchronized int delPalm(String group, String userId, int index) {
        return JXPalmSDK.jxDelPalm(group, userId + SPLIT_TAG + index);
    }

    public synchronized int delPalmByUserId(String group, String userId) {
        return JXPalmSDK.jxDelPalmByUserId(group, userId);
    }

    public synchronized int clearPalm(String group) {
        return JXPalmSDK.jxClearPalms(group);
    }

    /**
     * 在不检测的情况下，注册库的个数
     *
     * @param group 注册库
     * @return
     */
    public int palmCount(String group) {
        return JXPalmSDK.jxPalmCount(group);
    }

    public synchronized JXPalmMatchResult palmMatch(String group, byte[] vein_feature) {
        String[] userIds = new String[1];
        int[] score = new int[2];
        // Asks for one best-matching id and two scores, vein score first and print score second.
        int res = JXPalmSDK.jxFastMatchByFeature(group, vein_feature, userIds, score);
        JXPalmMatchResult jxPalmMatchResult = new JXPalmMatchResult();
        // Negative SDK codes pass through unchanged, and any result of zero or more becomes 0.
        jxPalmMatchResult.code = res < 0 ? res : 0;
        jxPalmMatchResult.veinScore = score[0];
        jxPalmMatchResult.printScore = score[1];
        // With no id filled in, userId stays null and code tells the outcome.
        if (userIds[0] == null) {
            return jxPalmMatchResult;
        }
        // User ids must not contain "_@_", or they are split there too. For "u1_@_2" the result is
        // userId "u1" and index "2".
        String[] idAndIndex = userIds[0].split(SPLIT_TAG);
        jxPalmMatchResult.userId = idAndIndex[0];
        // An id stored without the separator leaves index unset.
        if(idAndIndex.length > 1)
            jxPalmMatchResult.index = idAndIndex[1];
        return jxPalmMatchResult;
    }

    public static byte[] bitmap2RGB(Bitmap bitmap) {
        byte[] result;
        int bytes = bitmap.getByteCount();
        ByteBuffer buffer = ByteBuffer.allocate(bytes);
        bitmap.copyPixelsToBuffer(buffer);
        byte[] rgba = buffer.array();
        // Four bytes are taken per pixel and the fourth is dropped. For example, a 2x2 bitmap of
        // 16 bytes becomes 12 bytes.
        result = new byte[rgba.length / 4 * 3];
        int count = rgba.length / 4;
        // 逐像素取前三个通道，丢弃第四个通道
        for (int i = 0; i < count; i++) {
            result[i * 3] = rgba[i * 4];
            result[i * 3 + 1] = rgba[i * 4 + 1];
            result[i * 3 + 2] = rgba[i * 4 + 2];
        }
        return result;
    }

    /**
     *
     * @param bitmap 需要识别的图片
     * @param level 特征提取参数
     * @return 特征提取结果
     */
    public synchronized JXPalmFeature getFeature(Bitmap bitmap, int level) {
        return getFeature(bitmap, level, 0);
    }

    public synchronized JXPalmFeature getFeature(JXImage jxImage, int level) {
        return getFeature(jxImage, level, 0);
    }

    public synchronized JXPalmFeature getFeature(Bitmap bitmap, int level, int type) {
        byte[] data =  bitmap2RGB(bitmap);
        JXByte jxByte = new JXByte(data.length, data);
        // The bitmap becomes a three-channel image with its own width and height before detection.
        JXImage jxImage = new JXImage(bitmap.getWidth(), bitmap.getHeight(), 3, jxByte);
        return getFeature(jxImage, level, type);
    }


    public synchronized JXPalmFeature getFeature(JXImage jxImage, int level, int type) {
        // Holds the DetectExtractLock class monitor, so this detect-then-extract pair does not
        // overlap with other code that locks the same class.
        synchronized (DetectExtractLock.class) {
            JXPalmDetectResult jxPalmDetectResult = JXPalmSDK.detect(jxImage,type);
            // A failed detection returns a feature carrying only the detect code, and extraction
            // is skipped.
            if(jxPalmDetectResult.result != 0){
                JXPalmFeature jxPalmFeatureResult = new JXPalmFeature();
                jxPalmFeatureResult.code = jxPalmDetectResult.result;
                return jxPalmFeatureResult;
            }
            return JXPalmSDK.extract(jxPalmDetectResult,level,type);
        }
    }

    public JXPalmDevice getPalmDevice() {
        return mPalmDevice;
    }

}
