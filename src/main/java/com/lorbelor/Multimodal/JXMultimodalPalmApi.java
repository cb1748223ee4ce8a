/*
 * Wraps one palm capture device and the vein and print recognition engine behind a single object.
 * initializeDevice picks a device singleton from a type string or the USB product id and opens it.
 * initializeSDK loads the models and starts one worker that takes frames for enrollment or
 * matching. startCapture then runs a JXPalmCaptureThread, whose callbacks pass through
 * palmCaptureListener: it drops the first two frames, forwards the rest to the caller's listener
 * and hands frames with result 0 to the worker. Device state is guarded by deviceLock, SDK setup
 * by class locks shared with the capture loop, and group, match and feature calls by this
 * instance's monitor.
 */
package com.lorbelor.Multimodal;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.text.TextUtils;
import android.util.Log;

import com.lorbelor.device.JXPalmDevice;
import com.lorbelor.device.JXPalmUSBManager;
import com.lorbelor.device.android.JXAndroid910Device;
import com.lorbelor.device.android.JXAndroid915Device;
import com.lorbelor.device.android.JXAndroid915OTGDevice;
import com.lorbelor.device.android.JXAndroid960OTGDevice;
import com.lorbelor.device.android.JXNative910Device;
import com.lorbelor.device.android.JXNative915Device;
import com.lorbelor.palm.JXImage;
import com.lorbelor.palm.JXPalmBaseApi;
import com.lorbelor.palm.JXPalmDetectResult;
import com.lorbelor.palm.JXPalmFeature;
import com.lorbelor.palm.JXPalmSDK;
import com.lorbelor.tool.JXImageUtil;
import com.lorbelor.tool.JXPalmApi;
import com.lorbelor.tool.JXPalmMatchListener;

import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 多模态算法接口
 */
public class JXMultimodalPalmApi {



    //当前SDK版本
    public static int version_code = 1;
    /**
     * version_name and version_code are read into SDK_VERSION once, when the class is loaded, so
     * assigning these public fields later does not change what getSDKVersion returns.
     */
    public static String version_name = "V2.2.23.1";
    //USB连接的设备
    public static final String NATIVE_910_DEVICE = "NATIVE_910_DEVICE";
    /**
     * Accepted values for the deviceType argument of initializeDevice; each selects one concrete
     * JXPalmDevice singleton there.
     */
    public static final String ANDROID_910_DEVICE = "ANDROID_910_DEVICE";
    public static final String ANDROID_915_DEVICE = "ANDROID_915_DEVICE";
    public static final String NATIVE_915_DEVICE = "NATIVE_915_DEVICE";
    public static final String ANDROID_915_OTG_DEVICE = "ANDROID_915_OTG_DEVICE";
    public static final String ANDROID_960_OTG_DEVICE = "ANDROID_960_OTG_DEVICE";


    //SDK版本号
    private static final String SDK_VERSION = version_name + "\t" + "build" + version_code;

    /**
     * The tag is the simple name of JXPalmApi rather than of this class, so these log lines appear
     * under that name.
     */
    private final String TAG = JXPalmApi.class.getSimpleName();

    private Context mContext;

    /**
     * Held by initializeDevice, unInitializeDevice, unInitializeSdk, startCapture, stopCapture,
     * startEnroll and cancelEnroll, so device open and close, and capture start and stop, do not
     * interleave.
     */
    protected Object deviceLock = new Object();
    private JXPalmCaptureListener jxPalmCaptureListener = null; // 注意此处，保证在停止采集后，不会再回调上层接口
    private JXPalmWorkThreadVeinPrint jxPalmWorkThread = null;//多模态算法线程
    /**
     * A new capture runnable is built on each startCapture and dropped by stopCapture; it stays
     * null while not capturing.
     */
    private JXPalmCaptureThread jxPalmCaptureThread = null;
    ExecutorService workExecutor;//只有一条线程
    ExecutorService captureExecutor;
    /**
     * Set by initializeDevice and kept after unInitializeDevice; setDeviceControlEnable,
     * setDeviceLedEnable and setLed dereference it directly, so they need a prior initializeDevice
     * call.
     */
    private JXPalmDevice mPalmDevice;

    /**
     * Incremented by onCapture for each frame it drops; reset by startCapture, startEnroll and
     * cancelEnroll, so each of these restarts the two-frame discard.
     */
    private int mCaptureCount = 0;  // 注册之前，设置为0；超过2后，开始注册

    /**
     * Only set after both init and openDevice return 0, and cleared by unInitializeDevice.
     */
    private boolean mDeviceInitialize = false;  // 标识是否已初始化
    private boolean mSdkInitialize = false;  // 标识是否已初始化
    private boolean mCaptureStarted = false;  // 标识，当前是否在采集中


    //群组内特征信息
    private final String SPLIT_TAG = "_@_";//分隔符

    private JXPalmUSBManager mPalmUSBManager = null;

    /**
     * Lets the caller feed frames from its own source to the worker; before initializeSDK, or
     * after unInitializeSdk, the worker is null and the frames are dropped.
     */
    public void addDetectImage(JXImage veinImage, JXImage printImage) {
        if (jxPalmWorkThread != null) {
            jxPalmWorkThread.setDetectImage(veinImage, printImage);
        }
    }

    /**
     * Allocates a width x height single-channel image and lets JXImageUtil write the gray plane of
     * the YUV data into it, rotated by 90 degrees.
     */
    public JXImage yuvToJXImage(byte[] data, int width, int height) {
        JXImage image = new JXImage(width, height, 1);
        JXImageUtil.yuvToGrayRotateImage90(data, image.getData());
        return image;
    }

    /**
     * Copies all of data into the new image's buffer, so data longer than that buffer makes
     * System.arraycopy throw.
     */
    public JXImage grayToJXImage(byte[] data, int width, int height) {
        JXImage image = new JXImage(width, height, 1);
        System.arraycopy(data, 0, image.getData(), 0, data.length);
        return image;
    }

    public String getSDKVersion() {
        return SDK_VERSION;
    }

    /**
     * The listener is stored statically on the worker class, so it can be set before initializeSDK
     * and survives a worker being replaced.
     */
    public void setMatchListener(JXPalmMatchListener matchListener) {
        JXPalmWorkThreadVeinPrint.setMatchListener(matchListener);
    }

    public void setEnrollListener(JXPalmEnrollListener enrollListener) {
        JXPalmWorkThreadVeinPrint.setEnrollListener(enrollListener);
    }

    /**
     * 获取掌纹宽度
     *
     * @return
     */
    public int getImageWidth() {
        // Fixed at 480 x 640; the byte[] overload of getFeature builds images of this same size.
        return 480;
    }

    /**
     * 获取掌纹高度
     *
     * @return
     */
    public int getImageHeight() {
        return 640;
    }

    /**
     * Both accessors pass straight to a static setting of the worker class, so the interval is
     * shared by every worker.
     */
    public long getEnrollInterval() {
        return JXPalmWorkThreadVeinPrint.getEnrollInterval();
    }

    /**
     * 采集指定帧算一个模板特征
     *
     * @param enrollInterval
     */
    public void setEnrollInterval(long enrollInterval) {
        JXPalmWorkThreadVeinPrint.setEnrollInterval(enrollInterval);
    }

    /*
     * 初始化掌纹仪器
     * @param context
     * @param usbDevice
     * @param deviceType
     * @return int ret
     *
     */
    public int initializeDevice(Context context, UsbDevice usbDevice, String deviceType) {
        // A second call after success returns 0 at once, without looking at the new context,
        // device or type.
        synchronized (deviceLock) {
            Log.i("initialize", "has initialize=" + mDeviceInitialize);
            if (mDeviceInitialize) {
                return 0;
            }

            // Because this is true, an empty type resolves to an ANDROID_ type, and NATIVE_915 or
            // NATIVE_910 requests are remapped to their ANDROID_ counterparts below.
            boolean androidSystem = true; //使用安卓接口

            // With no type given, usbDevice must be non-null; the type defaults to 915 and the
            // product id overrides it: 1559 gives the 910 type, 1561 the 915 OTG type and 1568 the
            // 960 OTG type.
            if (TextUtils.isEmpty(deviceType)) {
                deviceType = androidSystem ? ANDROID_915_DEVICE : NATIVE_915_DEVICE;
                if (usbDevice.getProductId() == 1559) {
                    deviceType = androidSystem ? ANDROID_910_DEVICE : NATIVE_910_DEVICE;

                }
                if (usbDevice.getProductId() == 1561) {
                    deviceType = ANDROID_915_OTG_DEVICE;
                }
                if (usbDevice.getProductId() == 1568) {
                    deviceType = ANDROID_960_OTG_DEVICE;
                }

            }

            if (androidSystem) {
                if (NATIVE_915_DEVICE.equals(deviceType)) {
                    deviceType = ANDROID_915_DEVICE;
                } else if (NATIVE_910_DEVICE.equals(deviceType)) {
                    deviceType = ANDROID_910_DEVICE;
                }
            }

            // Any other string returns 801 before a device is chosen, so mDeviceInitialize stays
            // false and a later call can retry.
            if (deviceType.equals(ANDROID_910_DEVICE)) {
                mPalmDevice = JXAndroid910Device.getInstance();
            } else if (deviceType.equals(ANDROID_915_DEVICE)) {
                mPalmDevice = JXAndroid915Device.getInstance();
            } else if (deviceType.equals(NATIVE_915_DEVICE)) {
                mPalmDevice = JXNative915Device.getInstance();
            } else if (deviceType.equals(NATIVE_910_DEVICE)) {
                mPalmDevice = JXNative910Device.getInstance();
            } else if (deviceType.equals(ANDROID_915_OTG_DEVICE)) {
                mPalmDevice = JXAndroid915OTGDevice.getInstance();
            } else if (deviceType.equals(ANDROID_960_OTG_DEVICE)) {
                mPalmDevice = JXAndroid960OTGDevice.getInstance();
            } else {
                Log.i("initialize", "设备类型不支持");
                return 801;
            }

            // 初始化设备
            int ret = mPalmDevice.init();
            Log.i("initialize", "JXPalmDevice init " + deviceType + " " + ret);

            // 打开设备
            ret |= mPalmDevice.openDevice(context, usbDevice);
            if (ret != 0) {
                //opendevice 失败,设备可能未连接
                Log.e("initialize", "openDevice " + ret);
                return ret;
            }
            mDeviceInitialize = true;

            return 0;
        }
    }

    /**
     * 初始化掌纹SDK
     *
     * @param context
     * @return int ret
     */
    public int initializeSDK(Context context, String bodyModelName, String gaborModelName, String handModelName, String livenessModelName, String veinModelName, String printModelName) {
        // The nested JXPalmCaptureThread.class lock is the one the capture loop holds for each
        // frame, so model loading waits for any frame in progress.
        synchronized (JXMultimodalPalmApi.class) {
            // 通用模型初始化
            if (mSdkInitialize) {
                Log.i(TAG, "has initialize");
                return 0;
            }
            synchronized (JXPalmCaptureThread.class) {
                int ret = 0;
                final AssetManager am = context.getAssets();

                // 通用模型初始化
                ret = JXPalmBaseApi.getInstance().initialize(context, bodyModelName, gaborModelName, livenessModelName, handModelName);
                if (ret == 0) {
                    ret = JXPalmSDK.jxCreateVeinExtractor(am, veinModelName);
                } else {
                    Log.e(TAG, "initialize base sdk fail " + ret);
                }
                if (ret == 0) {
                    Log.i(TAG, "initialize palm vein success");
                    ret = JXPalmSDK.jxCreatePrintExtractor(am, printModelName);
                    if (ret == 0) {
                        Log.i(TAG, "initialize palm print success");
                        jxPalmWorkThread = new JXPalmWorkThreadVeinPrint();
                        //多模融合算法处理多线程
                        workExecutor = Executors.newSingleThreadExecutor();

                        // The worker runs on its own single-thread executor for as long as the SDK
                        // stays initialized.
                        workExecutor.execute(jxPalmWorkThread);
                        mSdkInitialize = true;
                    } else {
                        Log.e(TAG, "initialize palm print sdk fail");
                    }
                } else {
                    Log.e(TAG, "initialize palm vein sdk fail");
                }
                return ret;
            }
        }

    }

    /**
     * 反初始化设备
     */
    public void unInitializeDevice() {
        // Exceptions are logged and swallowed. Capture is stopped and mCaptureStarted cleared, so
        // the next startCapture builds a new capture thread.
        synchronized (deviceLock) {
            try {
                Log.i(TAG, "has device initialize=" + mDeviceInitialize);
                if (mDeviceInitialize) {
                    // Capture is stopped first, so its thread does not go on with a closed device.
                    stopCapture();
                    if (mPalmDevice != null) {
                        mPalmDevice.closeDevice();
                    }
                    mDeviceInitialize = false;
                    mCaptureStarted = false;

                }
            } catch (Exception ex) {
                Log.e(TAG, "Exception " + ex);
            }
        }
    }

    /**
     * 反初始化SDK
     */
    public void unInitializeSdk() {
        synchronized (deviceLock) {
            try {
                Log.i(TAG, "has device initialize=" + mDeviceInitialize);
                if (mSdkInitialize) {
                    //sdk的采集状态，不使用mCaptureStarted变量
                    mCaptureStarted = false; // 采集只对设备有操作
                    // The worker is cancelled and its executor interrupted; both references are
                    // nulled, so startEnroll, cancelEnroll and addDetectImage become no-ops until
                    // the next initializeSDK.
                    if (jxPalmWorkThread != null) {
                        jxPalmWorkThread.cancel();
                        jxPalmWorkThread = null;
                        if (workExecutor != null) {
                            workExecutor.shutdownNow();
                            Log.e(TAG, "workExecutor shutdownNow");
                            workExecutor = null;
                        }
                    }
                    // The flag is cleared only after the base API is released; an exception before
                    // that leaves mSdkInitialize true and is logged.
                    JXPalmBaseApi.getInstance().unInitialize();
                    mSdkInitialize = false;
                }
            } catch (Exception ex) {
                Log.e(TAG, "Exception " + ex);
            }
        }
    }

    /**
     * 开始采集
     *
     * @param listener
     * @return 设备未初始化时返回false
     */
    public boolean startCapture(JXPalmCaptureListener listener) {
        // The listener is stored before the init check, so it is kept even when this returns
        // false, and a repeat call while capturing swaps in the new listener for the running
        // thread.
        jxPalmCaptureListener = listener;
        if (!mDeviceInitialize) {
            return false;
        }
        synchronized (deviceLock) {
            Log.e("initialize", "startCapture " + mCaptureStarted);
            if (mCaptureStarted) {
                return true;
            } else {
                // A new session starts at 0, so its first two frames are dropped by onCapture.
                mCaptureCount = 0;
            }
            jxPalmCaptureThread = new JXPalmCaptureThread(mPalmDevice);
            jxPalmCaptureThread.setXRPalmApiListener(palmCaptureListener);
            // Sets a static flag on the worker class before the first frame of this session is
            // delivered.
            JXPalmWorkThreadVeinPrint.setFirstFrame(true);
            // 需要说明的是，关于控制led亮度的接口，这儿没有去实现，开发者，可以在onDistance中根据距离值，进行灵活处理
            captureExecutor = Executors.newSingleThreadScheduledExecutor();
            captureExecutor.execute(jxPalmCaptureThread);
            mCaptureStarted = true;
            return true;
        }
    }

    /**
     * 停止采集
     */
    public void stopCapture() {
        // The listener is cleared first, even when not capturing, so callbacks stop reaching the
        // caller at once.
        jxPalmCaptureListener = null;
        if (!mCaptureStarted) {
            return;
        }
        synchronized (deviceLock) {
            try {
                if (jxPalmCaptureThread != null) {
                    // cancel blocks for up to 5 seconds waiting for the loop to end, while this
                    // thread holds deviceLock.
                    jxPalmCaptureThread.cancel();
                    jxPalmCaptureThread = null;
                    if (captureExecutor != null) {
                        captureExecutor.shutdownNow();
                        Log.e(TAG, "captureExecutor shutdownNow");
                        captureExecutor = null;
                    }
                }
                mCaptureStarted = false;
            } catch (Exception ex) {
                Log.e(TAG, "Exception " + ex);
            }
        }
    }

    /**
     * 开始注册
     */
    public void startEnroll() {
        synchronized (deviceLock) {
            if (jxPalmWorkThread != null) {
                // startEnroll and cancelEnroll both do nothing before initializeSDK, since the
                // worker is null then.
                mCaptureCount = 0; // 主要也是为了用于录入失败后，可以重新进行录入
                jxPalmWorkThread.beginEnroll();
            }
        }
    }

    /**
     * 取消注册
     */
    public void cancelEnroll() {
        synchronized (deviceLock) {
            if (jxPalmWorkThread != null) {
                mCaptureCount = 0;
                jxPalmWorkThread.cancelEnroll();
            }
        }
    }

    /**
     * Kept only as an alias of cancelEnroll.
     */
    @Deprecated
    public void stopEnroll() {
        cancelEnroll();
    }

    /**
     * 特征比对
     *
     * @param feature1
     * @param feature2
     * @return
     */
    public int verify(byte[] feature1, byte[] feature2) {
        // The native call fills a five-slot score array, but only score[0] is returned; any
        // non-zero result yields -1.
        int[] score = new int[5];
        int ret = JXPalmSDK.verify(feature1, feature2, score);
        if (ret == 0) {
            return score[0];
        } else {
            return -1;  // 不存在负分
        }
    }

    /**
     * 初始化组
     *
     * @param groupName
     * @return
     */
    public synchronized int initGroup(String groupName) {
        //将注册好的特征值群体
        return JXPalmSDK.jxInitGroup(groupName);
    }

    /**
     * 添加特征值
     *
     * @param groupName 组名
     * @param id          用户id
     * @param data        特征值
     * @return
     */
    public synchronized int addPalm(String groupName, String id, int index, byte[] data) {
        // The group key joins id and index with SPLIT_TAG: id "u1" with index 2 becomes "u1_@_2".
        // palmMatch splits on the same tag.
        return JXPalmSDK.jxAddPalm(groupName, id + SPLIT_TAG + index, data);
    }

    /**
     * 删除群组内某人特征值
     *
     * @param groupName 组名
     * @param id
     * @return
     */
    public synchronized int delPalm(String groupName, String id, int index) {
        return JXPalmSDK.jxDelPalm(groupName, id + SPLIT_TAG + index);
    }

    /**
     * 删除相同ID的特征值
     *
     * @param groupName
     * @param id
     * @param index
     * @return
     */
    public synchronized int delPalmByUserId(String groupName, String id, int index) {
        // Passes the same id + tag + index key as delPalm; which entries it removes is decided by
        // the native call.
        return JXPalmSDK.jxDelPalmByUserId(groupName, id + SPLIT_TAG + index);
    }

    /**
     * 删除群组
     *
     * @param groupName 组名
     * @return
     */
    public synchronized int clearPalm(String groupName) {
        return JXPalmSDK.jxClearPalms(groupName);
    }

    /**
     * 获取组内特征值数量
     *
     * @param groupName 组名
     * @return 特征值总数
     */
    public int palmCount(String groupName) {
        // Not synchronized, unlike the other group calls, so it can run alongside them.
        return JXPalmSDK.jxPalmCount(groupName);
    }


    /**
     * 掌静脉与掌纹识别(1:N)
     *
     * @param groupName
     * @param data
     * @return palmMatchResult
     */
    public synchronized JXPalmMatchResult palmMatch(String groupName, byte[] data) {
        // One slot for the matched key; the two scores come back vein first, then print.
        String[] users = new String[1];
        int[] score = new int[2];//掌静脉与掌纹的得分
        int ret = JXPalmSDK.jxFastMatchByFeature(groupName, data, users, score);
        JXPalmMatchResult jxPalmMatchResult = new JXPalmMatchResult();
        // Only negative results are kept: ret 3 becomes code 0, ret -2 stays -2.
        jxPalmMatchResult.code = ret < 0 ? ret : 0;
        jxPalmMatchResult.veinScore = score[0];
        jxPalmMatchResult.printScore = score[1];
        // The key is split on the tag: "u1_@_2" gives userId "u1" and index "2"; without the tag,
        // the whole key is the userId and index stays null.
        String[] uIndex = users[0].split(SPLIT_TAG);
        jxPalmMatchResult.userId = uIndex[0];
        if (uIndex.length > 1)
            jxPalmMatchResult.index = uIndex[1];

        return jxPalmMatchResult;
    }


    /**
     * Assumes four bytes per pixel and keeps the first three of each: a 2 x 1 bitmap gives 8 bytes
     * in and 6 out. The byte order is whatever copyPixelsToBuffer writes for the bitmap's config.
     */
    public static byte[] bitmap2RGB(Bitmap bitmap) {
        ByteBuffer buffer = ByteBuffer.allocate(bitmap.getByteCount());// 创建一个新的缓冲区
        bitmap.copyPixelsToBuffer(buffer);// 将位图中的像素复制到缓冲区里面
        byte[] rgba = buffer.array();// 取出缓冲区中的字节数组
        byte[] pixels = new byte[(rgba.length / 4) * 3]; // 使用BitmapFactory decode处理后的图像是rgba的4通道，除去没有意义的透明通道，留下 RGB 三通道数据
        int count = rgba.length / 4;

        for (int i = 0; i < count; i++) {
            pixels[i * 3] = rgba[i * 4]; // R
            pixels[i * 3 + 1] = rgba[i * 4 + 1]; // G
            pixels[i * 3 + 2] = rgba[i * 4 + 2]; // B
        }

        return pixels;
    }


    /**
     * Builds three-channel images sized from each bitmap, then uses the JXImage overload.
     */
    public synchronized JXPalmFeature getFeature(Bitmap veinImg, Bitmap printImg, int level) {
        byte[] veinData = bitmap2RGB(veinImg);
        byte[] printData = bitmap2RGB(printImg);
        JXImage veinImage = new JXImage(veinImg.getWidth(), veinImg.getHeight(), 3);
        JXImage printImage = new JXImage(printImg.getWidth(), printImg.getHeight(), 3);
        System.arraycopy(veinData, 0, veinImage.getData(), 0, veinData.length);
        System.arraycopy(printData, 0, printImage.getData(), 0, printData.length);
        return getFeature(veinImage, printImage, level);
    }

    /**
     * Raw data is taken as single-channel 480 x 640 frames; each array must be no longer than the
     * image buffer.
     */
    public synchronized JXPalmFeature getFeature(byte[] veinData, byte[] printData, int level) {
        JXImage veinImage = new JXImage(480, 640, 1);
        JXImage printImage = new JXImage(480, 640, 1);
        System.arraycopy(veinData, 0, veinImage.getData(), 0, veinData.length);
        System.arraycopy(printData, 0, printImage.getData(), 0, printData.length);
        return getFeature(veinImage, printImage, level);
    }

    /**
     * 根据图片获取特征
     *
     * @param veinImage
     * @param printImage
     * @param level
     * @return
     */
    public synchronized JXPalmFeature getFeature(JXImage veinImage, JXImage printImage, int level) {
        // Both images must pass detection, and then extraction at the same level, for a feature to
        // be built.
        JXPalmDetectResult veinDetectResult = JXPalmSDK.detect(veinImage, JXPalmSDK.TYPE_VEIN);
        JXPalmDetectResult printDetectResult = JXPalmSDK.detect(printImage, JXPalmSDK.TYPE_PRINT);

        if (veinDetectResult.result == 0 && printDetectResult.result == 0) {
            JXPalmFeature veinFeature = JXPalmSDK.extract(veinDetectResult, level, JXPalmSDK.TYPE_VEIN);
            JXPalmFeature printFeature = JXPalmSDK.extract(printDetectResult, level, JXPalmSDK.TYPE_PRINT);

            if (veinFeature.code == 0 && printFeature.code == 0) {
                // The combined feature is the vein bytes followed by the print bytes, returned in
                // the vein feature object, so its other fields come from the vein result.
                byte[] mixFeature = new byte[veinFeature.feature.length + printFeature.feature.length];
                System.arraycopy(veinFeature.feature, 0, mixFeature, 0, veinFeature.feature.length);
                System.arraycopy(printFeature.feature, 0, mixFeature, veinFeature.feature.length, printFeature.feature.length);
                veinFeature.feature = mixFeature;
                return veinFeature;
            } else {
                JXPalmFeature jxPalmFeature = new JXPalmFeature();
                // On failure the vein code is reported first and the print code only when the vein
                // step succeeded.
                jxPalmFeature.code = veinFeature.code != 0 ? veinFeature.code : printFeature.code;
                return jxPalmFeature;
            }
        } else {
            JXPalmFeature jxPalmFeature = new JXPalmFeature();
            jxPalmFeature.code = veinDetectResult.result != 0 ? veinDetectResult.result : printDetectResult.result;
            return jxPalmFeature;
        }
    }

    /**
     * 设备控制
     *
     * @param isOpen true 开启， false 关闭
     * @return
     */
    public int setDeviceControlEnable(boolean isOpen) {
        // setDeviceControlEnable, setDeviceLedEnable and setLed need a prior initializeDevice,
        // since mPalmDevice is dereferenced directly.
        return mPalmDevice.setControlEnable(isOpen);
    }

    /**
     * 设置ir和光
     *
     * @param irEnable
     * @param lightEnable
     * @return
     */
    public int setDeviceLedEnable(boolean irEnable, boolean lightEnable) {
        return mPalmDevice.setLedEnable(irEnable, lightEnable);
    }

    /**
     * 设置外圈灯亮度
     *
     * @param r
     * @param g
     * @param b
     * @return
     */
    public int setLed(int r, int g, int b) {
        return mPalmDevice.setLED(r, g, b);
    }

    /**
     * 获取设备版本号
     *
     * @return
     */
    public String getDeviceFWVersion() {
        // Both getters return an empty string before a device has been selected.
        if (mPalmDevice != null) {
            return mPalmDevice.getDeviceFWVersion();
        }
        return "";
    }

    /**
     * 获取设备序列号
     */
    public String getDeviceSerialNumber() {
        if (mPalmDevice != null) {
            return mPalmDevice.getDeviceSerialNumber();
        }
        return "";
    }

    /**
     * The adapter given to every capture thread; its methods run on that thread while it holds
     * JXPalmCaptureThread.class.
     */
    final JXPalmCaptureThread.PalmCaptureListener palmCaptureListener = new JXPalmCaptureThread.PalmCaptureListener() {
        @Override
        public void onDistance(int distance) {
            // Synchronizes on this instance, the same monitor as the synchronized group, match and
            // feature methods, so a distance callback waits while one of them runs.
            synchronized (JXMultimodalPalmApi.this) {
                // Read once: stopCapture may clear the field from another thread meanwhile.
                JXPalmCaptureListener listener = jxPalmCaptureListener;
                if (listener != null) {
                    listener.onDistance(distance);
                }
            }
        }

        @Override
        public void onCapture(int result, JXImage veinImage, JXImage printImage) {
            // 丢弃最初的两帧
            if (mCaptureCount < 2) {  // 此种方法，不适合动态闭环
                mCaptureCount++;
            } else {
                // Read once: stopCapture may clear the field from another thread meanwhile.
                JXPalmCaptureListener listener = jxPalmCaptureListener;
                // The caller receives every frame past the first two, whatever its result; only
                // frames with result 0 reach the worker below.
                if (listener != null) {
                    listener.onCapture(result, veinImage, printImage);
                }
                synchronized (JXMultimodalPalmApi.this) {
                    if (result == 0) {
                        if (jxPalmWorkThread != null) {
                            jxPalmWorkThread.setDetectImage(veinImage, printImage);
                        }
                    }
                }
            }
        }
    };

    /**
     * Returns null before the first initializeDevice call.
     */
    public JXPalmDevice getPalmDevice() {
        return mPalmDevice;
    }
}
