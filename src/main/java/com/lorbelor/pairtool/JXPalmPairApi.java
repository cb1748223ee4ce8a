package com.lorbelor.pairtool;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.util.Log;

import com.lorbelor.Multimodal.JXPalmMatchResult;
import com.lorbelor.palm.JXImage;
import com.lorbelor.palm.JXPalmBaseApi;
import com.lorbelor.palm.JXPalmSDK;
import com.lorbelor.palm.VersionUtil;
import com.lorbelor.tool.JXImageUtil;
import com.lorbelor.tool.JXPalmCaptureThread;

import java.nio.ByteBuffer;

/**
 * 掌静脉和掌纹联合识别算法的API调用类
 **/
public class JXPalmPairApi {

    public static String version_name = "V2.2.23.1";

    private static final String SDK_VERSION = version_name;

    private final String TAG = JXPalmPairApi.class.getSimpleName();

    /**
     * 硬件设备锁
     */
    protected Object deviceLock = new Object();

    //检测线程
    private JXPalmPairDetectThread jxPalmPairDetectThread = null;
    //特征提取线程
    private JXPalmPairExtractThread jxPalmPairExtractThread = null;

    private boolean mDeviceInitialize = false;
    private boolean mSdkInitialize = false;
    private boolean mWorkStarted = false;

    public void addIrImage(JXImage irImage) {
        // Frames are forwarded only after initializeSDK has created the threads; before that they
        // are silently dropped.
        if (jxPalmPairDetectThread != null) {
            JXPairFrameHelper.addIRFrame(irImage);
        }
    }

    public void addRgbImage(JXImage rgbImage) {
        if (jxPalmPairDetectThread != null) {
            JXPairFrameHelper.addRgbFrame(rgbImage);
        }
    }

    /**
     * 将nv21格式转为jximage对象，并且旋转90度
     *
     * @param nv21    nv21格式数据
     * @param width   宽
     * @param height  高
     * @return 图像
     */
    public  JXImage yuvToJXImage(byte[] nv21, int width, int height) {
        // The destination is always 480x640 whatever width and height are; use the overload below
        // for other sizes.
        JXImage jxImage = new JXImage(480, 640, 1);
        JXImageUtil.nv21ToGrayRotateImage90(nv21, jxImage.getData(), width, height, 480, 640);
        return jxImage;
    }

    /**
     * 将nv21格式转为jximage对象，并且旋转90度
     *
     * @param nv21    nv21格式数据
     * @param width   nv21格式数据的宽
     * @param height  nv21格式数据的高
     * @param dstWidth   jximage的宽
     * @param dstHeight  jximage的高
     * @return 图像
     */
    public  JXImage yuvToJXImage(byte[] nv21, int width, int height, int dstWidth, int dstHeight) {
        JXImage jxImage = new JXImage(dstWidth, dstHeight, 1);
        JXImageUtil.nv21ToGrayRotateImage90(nv21, jxImage.getData(), width, height, dstWidth, dstHeight);
        return jxImage;
    }

    /**
     * 将gray格式图像数据转为jximage对象，不经过翻转
     *
     * @param gray    灰度格式数据
     * @param width   宽
     * @param height  高
     * @return 图像
     */
    public  JXImage grayToJXImage(byte[] gray, int width, int height) {
        JXImage jxImage = new JXImage(width, height, 1);
        // Copies gray.length bytes; an input longer than the image buffer makes arraycopy throw.
        System.arraycopy(gray, 0, jxImage.getData(), 0, gray.length);
        return jxImage;
    }

    /**
     * 返回SDK的版本号
     *
     * @return 版本号
     */
    public  String getSDKVersion() {
        return SDK_VERSION;
    }

    /**
     * @return 算法的版本号
     */
    public static String getAlgoVersion() {
        return JXPalmSDK.getAlgoVersion();
    }

    /**
     * 判断算法的版本号是否兼容
     *
     * @param algoVersion 需要比较的版本号
     * @return 是否兼容
     */
    public static boolean isAlgoVersionCompatible(String algoVersion) {
        int major1 = VersionUtil.getMajor(algoVersion);
        int major2 = VersionUtil.getMajor(JXPalmPairApi.getAlgoVersion());
        // Only matching major numbers count; a -1 from either side means incompatible.
        return major1 != -1 && major2 != -1 && major1 == major2;
    }

    /**
     * 设置识别接口的回调，包括扫描、活检和识别结果
     *
     * @param palmPairMatchListener 回调接口
     */
    public void setMatchListener(JXPalmPairMatchListener palmPairMatchListener) {
        // Listeners are static on both thread classes, so they apply to all instances, including
        // threads created later.
        JXPalmPairDetectThread.setMatchListener(palmPairMatchListener);
        JXPalmPairExtractThread.setMatchListener(palmPairMatchListener);
    }

    /**
     * 设置注册接口的回调，包括扫描、活检、注册成功和失败结果
     *
     * @param palmPairEnrollListener 回调接口
     */
    public void setEnrollListener(JXPalmPairEnrollListener palmPairEnrollListener) {
        JXPalmPairDetectThread.setEnrollListener(palmPairEnrollListener);
        JXPalmPairExtractThread.setEnrollListener(palmPairEnrollListener);
    }

    /**
     * @return 获取设置的入库时间间隔 单位:毫秒
     */
    public long getEnrollInterval() {
        return JXPalmPairExtractThread.getEnrollInterval();
    }

    /**
     * 设置入库的时间间隔
     *
     * @param enrollInterval 时间间隔(单位是毫秒)
     */
    public void setEnrollInterval(long enrollInterval) {
        JXPalmPairExtractThread.setEnrollInterval(enrollInterval);
    }

    /**
     * 初始化SDK资源
     *
     * @param context          上下文环境
     * @param detectFileName   检测模型文件名
     * @param filterFileName   图像过滤器模型文件名
     * @param landmarkFileName 关键点选点模型名
     * @param livenessFileName 活检模型文件名
     * @param destVeinFileName 静脉特征提取模型文件名
     * @param destPrintFileName 掌纹特征提取模型文件名
     * @return 返回初始化结果
     */
    public int initializeSDK(Context context, String detectFileName, String filterFileName,
                             String landmarkFileName, String livenessFileName,
                             String destVeinFileName, String destPrintFileName){
        synchronized (JXPalmPairApi.class) {
            // A repeated call returns 0 without recreating threads or models.
            if (mSdkInitialize) {
                Log.i(TAG, "has initialize" );
                return 0;
            }
            AssetManager assetManager = context.getAssets();

            synchronized (JXPalmCaptureThread.class) {
                // Both threads are created before the base init runs, so they exist even when
                // initialization fails.
                jxPalmPairDetectThread = new JXPalmPairDetectThread();
                jxPalmPairExtractThread = new JXPalmPairExtractThread();
                int ret = JXPalmBaseApi.getInstance().initialize(context, detectFileName, filterFileName, livenessFileName, landmarkFileName);
                if (ret == 0) {
                    // Both extractors must be created; the print one is tried only after the vein
                    // one succeeded.
                    ret = JXPalmSDK.jxCreateVeinExtractor(assetManager, destVeinFileName);
                    if (ret == 0) {
                        ret = JXPalmSDK.jxCreatePrintExtractor(assetManager, destPrintFileName);
                    }
                } else {
                    Log.e(TAG, "initialize base sdk fail " + ret);
                }

                if (ret == 0) {
                    mSdkInitialize = true;
                    Log.i(TAG, "initialize palm vein sdk success");
                } else {
                    Log.e(TAG, "initialize palm vein sdk fail");
                }
                return ret;
            }

        }
    }

    /**
     * 销毁SDK资源
     */
    public void unInitializeSdk() {
        synchronized (deviceLock) {
            Log.i("unInitialize",  "has initialize=" + mDeviceInitialize);
            if (mSdkInitialize) {
                JXPalmSDK.jxDestroy();
                mSdkInitialize = false;
            }
        }
    }


    /**
     * 开始采集图像
     *
     * @return 是否已启动，已在运行时返回false
     */
    public synchronized boolean startWork() {
        Log.e(TAG, "startWork " + mWorkStarted);
        if (mWorkStarted) {
            return false;
        }
        synchronized (deviceLock) {
            // Each start wraps the same Runnable objects in new threads; run() resets the cancel
            // flag, so stop then start reuses them.
            new Thread(jxPalmPairDetectThread).start();
            new Thread(jxPalmPairExtractThread).start();
            mWorkStarted = true;
            return true;
        }
    }

    /**
     * 停止采集图像
     *
     */
    public synchronized void stopWork() {
        Log.e(TAG, "try stopWork");
        synchronized (deviceLock) {
            if (jxPalmPairDetectThread != null) {
                // cancel() waits up to 5 s for the loop to exit, so stopWork can block about 10 s
                // in the worst case.
                jxPalmPairDetectThread.cancel();
            }
            Log.e(TAG, "stopWork A ");
            if (jxPalmPairExtractThread != null) {
                jxPalmPairExtractThread.cancel();
            }
            mWorkStarted = false;
            Log.e(TAG, "stopWork " + mWorkStarted);
        }
    }

    /**
     * 两个特征进行比较
     *
     * @param veinFeature0 静脉特征1
     * @param veinFeature1 静脉特征2
     * @return 不建议直接使用此分数作为验证或识别的依据
     */
    public  int verify(byte[] veinFeature0, byte[] veinFeature1) {
        // Only score[0] is returned; any nonzero return code gives -1.
        int score[] = new int[5];
        int ret = JXPalmSDK.verify(veinFeature0, veinFeature1, score);
        if (ret == 0) {
            return score[0];
        } else {
            return -1;
        }
    }

    /**
     * 初始化比对库
     *
     * @param matchGroup 比对库
     */
    public synchronized int initGroup(String matchGroup) {
        return JXPalmSDK.jxInitGroup(matchGroup);
    }

    private final String SPLIT_TAG = "_@_";

    /**
     * 往比对库中添加特征
     *
     * @param matchGroup  比对库名
     * @param palmId      用户ID
     * @param index       用户的手掌序号
     * @param veinFeature 掌静脉特征数据
     */
    public synchronized int addPalm(String matchGroup, String palmId, int index, byte[] veinFeature) {
        // The key is palmId + "_@_" + index, e.g. "u1" and 2 give "u1_@_2"; delPalm builds the
        // same key and palmMatch splits it back.
        return JXPalmSDK.jxAddPalm(matchGroup, palmId + SPLIT_TAG + index, veinFeature);
    }

    /**
     * 往比对库中删除特征
     *
     * @param matchGroup 比对库名
     * @param palmId     用户ID
     * @param index      用户的手掌序号
     */
    public synchronized int delPalm(String matchGroup, String palmId, int index) {
        return JXPalmSDK.jxDelPalm(matchGroup, palmId + SPLIT_TAG + index);
    }

    /**
     * 清空比对库
     *
     * @param matchGroup 比对库名
     */
    public synchronized int clearPalm(String matchGroup) {
        return JXPalmSDK.jxClearPalms(matchGroup);
    }

    /**
     * 比对库中手掌特征的总数
     *
     * @param matchGroup 比对库名
     * @return 特征总数
     */
    public int palmCount(String matchGroup) {
        return JXPalmSDK.jxPalmCount(matchGroup);
    }

    /**
     * 对掌静脉模板进行特征比对
     *
     * @param matchGroup  比对库
     * @param veinFeature 掌静脉特征数据
     */
    public synchronized JXPalmMatchResult palmMatch(String matchGroup, byte[] veinFeature) {
        String[] ids = new String[1];
        int[] scores = new int[2];
        // scores[0] receives the vein score and scores[1] the print score.
        int ret = JXPalmSDK.jxFastMatchByFeature(matchGroup, veinFeature, ids, scores);
        JXPalmMatchResult result = new JXPalmMatchResult();
        // Negative return values pass through as the error code; any non-negative value becomes 0.
        result.code = ret < 0 ? ret : 0;
        result.veinScore = scores[0];
        result.printScore = scores[1];
        // "u1_@_2" splits into ["u1", "2"]; a stored id without the tag leaves index unset. With
        // no id filled in, userId stays null and code tells the outcome.
        if (ids[0] == null) {
            return result;
        }
        String[] idAndIndex = ids[0].split(SPLIT_TAG);
        result.userId = idAndIndex[0];
        if (idAndIndex.length > 1) {
            result.index = idAndIndex[1];
        }
        return result;
    }

    /**
     * 将bitmap转换为RGB字节数据
     *
     * @param bitmap 输入图像
     */
    public static byte[] bitmap2RGB (Bitmap bitmap) {
        //首先从bitmap中获得字节流
        ByteBuffer buffer = ByteBuffer.allocate(bitmap.getByteCount());
        bitmap.copyPixelsToBuffer(buffer);
        byte[] rgba = buffer.array();
        //将字节流转换成RGB格式。
        byte[] result = new byte[rgba.length/4 * 3];
        int count = rgba.length / 4;
        for (int i = 0; i < count; ++i) {
            result[i*3] = rgba[i*4];
            result[i*3+1] = rgba[i*4+1];
            result[i*3+2] = rgba[i*4+2];
        }
        return result;
    }

    /**
     * 开始注册录入
     *
     */
    public void beginEnroll() {
        // This is static, so it affects the shared extract-thread state, not just this instance.
        JXPalmPairExtractThread.beginEnroll();
    }
}
