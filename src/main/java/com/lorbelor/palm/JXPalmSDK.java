package com.lorbelor.palm;

import android.content.res.AssetManager;

/**
 * 静脉算法SDK接口
 */
public class JXPalmSDK {

    public static final int TYPE_VEIN = 0;
    public static final int TYPE_PRINT = 1;

    /**
     * Expected frame size is 480 wide by 640 high.
     */
    public static final int WIDTH = 480;
    public static final int HEIGHT = 640;
    public static final int PV_RAW_FEAT_SIZE = 2048;

    public static final int QUALITY_LEVEL_VERIFY = 0;
    public static final int QUALITY_LEVEL_ENROLL = 1;

    public static final int PV_OK = 0;
    public static final int PV_ERR_PARAM_LENGTH = 101;
    public static final int PV_ERR_PARAM = 104;
    public static final int PV_ERR_IMAGE_CHANNEL = 201;

    static {
        // The native library must be loaded before any native method below can be called.
        NativePalmLoader.load();
    }

    /**
     * Shared 20-slot scratch array for extra output, overwritten by every extraction; extract is
     * synchronized, so one extraction's values are not mixed with another's. extract reads only
     * slots 0 to 4.
     */
    private static float[] exInfo = new float[20];


    //获取算法版本号
    public static String getAlgoVersion() {
        return getVersion();
    }

    /// 创建一个数据库组
    public static synchronized int jxInitGroup(String groupName) {
        return initGroup(groupName);
    }

    /// 清空数据库
    public static synchronized int jxClearPalms(String groupName) {
        return clearPalms(groupName);
    }

    /// 删除模板
    public static synchronized int jxDelPalm(String groupName, String palmId) {
        return delPalm(groupName, palmId);
    }

    /// 按用户ID删除模板
    public static synchronized int jxDelPalmByUserId(String groupName, String userId) {
        return delPalmByUserId(groupName, userId);
    }

    /// 模板个数
    public static synchronized int jxPalmCount(String groupName) {
        return palmCount(groupName);
    }

    /// 添加模板到数据
    public static synchronized int jxAddPalm(String groupName, String palmId, byte[] feature) {
        return addPalm(groupName, palmId, feature);
    }

    /**
     * 搜索模板
     *
     * @param feature  搜索的模板
     * @param palmId   []拿来接收第1个结果的ID
     * @param scores   接收分数等信息
     * @return 错误码
     */
    public static synchronized int jxFastMatchByFeature(String groupName, byte[] feature, String[] palmId, int[] scores) {
        return fastMatchByFeature(groupName, feature, palmId, scores);
    }

    //反初始化 注销
    public static synchronized int jxDestroy() {
        return destroy();
    }

    /// <summary>
    /// init ,初始化
    /// </summary>
    /// <param name="assetManager"> 资源管理器 </param>
    /// <param name="detector">检测模型</param>
    /// <param name="filter">过滤模型</param>
    /// <param name="liveness">活体模型</param>
    /// <param name="landmark">关键点模型</param>
    /// <returns></returns>
    public static synchronized int jxCreate(AssetManager assetManager, String detector, String filter, String liveness, String landmark) {
        return create(assetManager, detector, filter, liveness, landmark);
    }

    /// <summary>
    /// create vein extractor,初始化 静脉 特征提取
    /// </summary>
    /// <param name="assetManager"> 资源管理器 </param>
    /// <param name="extractor">特征提取模型</param>
    /// <returns></returns>
    public static synchronized int jxCreateVeinExtractor(AssetManager assetManager, String extractor) {
        return createVeinExtractor(assetManager, extractor);
    }

    /// <summary>
    /// create print extractor,初始化 字纹 特征提取
    /// </summary>
    /// <param name="assetManager"> 资源管理器 </param>
    /// <param name="extractor">特征提取模型</param>
    /// <returns></returns>
    public static synchronized int jxCreatePrintExtractor(AssetManager assetManager, String extractor) {
        return createPrintExtractor(assetManager, extractor);
    }

    /**
     * 影像检测 + 特征提取
     *
     * @param image 影像信息
     * @param level {QUALITY_LEVEL_VERIFY QUALITY_LEVEL_ENROLL}
     * @param type  0：掌静脉  1：掌字纹
     * @return 特征结果，检测失败时 code 为检测返回码
     */
    public static JXPalmFeature extractFromImage(JXImage image, int level, int type) {
        // Detection runs first. Its result code is passed on unchanged when it fails, and
        // extraction is skipped.
        JXPalmDetectResult detectResult = detect(image, type);
        if (detectResult.result == 0) {
            return extract(detectResult, level, type);
        }
        // On detection failure only code is set; feature stays null and the quality fields stay
        // zero.
        JXPalmFeature extractResult = new JXPalmFeature();
        extractResult.code = detectResult.result;
        return extractResult;
    }

    /**
     * 影像质量检测 + 特征提取
     *
     * @param detectInfo 矫正检测结果
     * @param level      {QUALITY_LEVEL_VERIFY QUALITY_LEVEL_ENROLL}
     * @param type       0：掌静脉  1：掌字纹
     * @return 特征结果，code 为提取返回码
     */
    public static synchronized JXPalmFeature extract(JXPalmDetectResult detectInfo, int level, int type) {
        JXPalmFeature extractResult = new JXPalmFeature();
        byte[] feature = new byte[PV_RAW_FEAT_SIZE];
        int ret = PV_OK;
        // Any type other than TYPE_VEIN is handled as palm print.
        if (type == TYPE_VEIN) {
            extractResult.featureType = JXPalmFeature.TYPE_VEIN;
            ret = extractVeinFeature(detectInfo, feature, level, exInfo);
        } else {
            extractResult.featureType = JXPalmFeature.TYPE_PRINT;
            ret = extractPrintFeature(detectInfo, feature, level, exInfo);
        }
        extractResult.code = ret;
        extractResult.handType = detectInfo.handType;
        // Slots 0 to 4 hold brightness, pitch, yaw, roll and valid points, in that order.
        extractResult.brightness = exInfo[0];
        extractResult.pitch = exInfo[1];
        extractResult.yaw = exInfo[2];
        extractResult.roll = exInfo[3];
        extractResult.validPoint = exInfo[4];

        // The quality fields are filled even when extraction fails, but feature stays null.
        // Callers must check code before reading feature.
        if (ret != PV_OK) {
            return extractResult;
        }
        // The returned feature is always exactly PV_RAW_FEAT_SIZE (2048) bytes.
        extractResult.feature = new byte[PV_RAW_FEAT_SIZE];
        System.arraycopy(feature, 0, extractResult.feature, 0, PV_RAW_FEAT_SIZE);
        return extractResult;
    }

    /**
     * 活体检测
     *
     * @param image      图
     * @param width      宽
     * @param height     高
     * @param channel    通道数 1 或 3
     * @param detectInfo 检测结果
     * @param score      分数
     */
    public static int checkLiveness(byte[] image, int width, int height, int channel, JXPalmDetectResult detectInfo, float[] score) {
        // Null arguments and non-positive dimensions are rejected with PV_ERR_PARAM before native
        // code is reached.
        if (image == null || detectInfo == null || score == null)
            return PV_ERR_PARAM;
        //图像长宽高 参数异常
        if (!(width > 0 && height > 0))
            return PV_ERR_PARAM;
        if (score.length < 1)
            return PV_ERR_PARAM_LENGTH;
        // Only 1 or 3 channels are accepted; any other count returns PV_ERR_IMAGE_CHANNEL.
        int nc = 0;
        if (channel == 1) {
            nc = 1;
        } else if (channel == 3) {
            nc = 3;
        } else {
            return PV_ERR_IMAGE_CHANNEL;
        }
        // The size is computed in long so that width*height*channel cannot wrap. For example,
        // 480*640*3 = 921600 bytes.
        long len = width;
        len *= height;
        len *= nc;
        // A size that does not fit in an int can never equal an array length, so it is rejected as
        // a length error.
        if (len > Integer.MAX_VALUE) {
            return PV_ERR_PARAM_LENGTH;
        }
        //图像大小不匹配
        else if (image.length != (int) len) {
            return PV_ERR_PARAM_LENGTH;
        }
        // The image length must match the dimensions exactly, or the native call is not made.
        return getLiveness(image, width, height, channel, detectInfo, score);
    }

    /**
     * 图像矫正
     *
     * @param image 掌静脉图像
     * @param type  0为掌静脉，1为掌字纹
     * @return 矫正结果与检测信息
     */
    public static synchronized JXPalmDetectResult detect(JXImage image, int type) {
        // Only TYPE_VEIN runs vein detection; every other value runs print detection.
        if (type == TYPE_VEIN) {
            return detectPalmVein(image.getData(), image.width, image.height, image.channel);
        } else {
            return detectPalmPrint(image.getData(), image.width, image.height, image.channel);
        }
    }

    /**
     * 更新 sdk 内部参数
     */
    public static synchronized void updateSdkConfig(){
        updateConfig();
    }

    private static native String getVersion();

    private static native int create(Object assetManager, String det, String qua, String liv, String land);

    private static native int createPrintExtractor(Object assetManager, String config);

    private static native int createVeinExtractor(Object assetManager, String config);

    private static native int getLiveness(byte[] image, int width, int height, int channel, JXPalmDetectResult detectInfo, float[] score);

    private static native JXPalmDetectResult detectPalmVein(byte[] image, int width, int height, int channel);

    private static native JXPalmDetectResult detectPalmPrint(byte[] image, int width, int height, int channel);

    private static native int extractVeinFeature(JXPalmDetectResult detectInfo, byte[] feature, int level, float[] info);

    private static native int extractPrintFeature(JXPalmDetectResult detectInfo, byte[] feature, int level, float[] info);

    /**
     * 比对
     *
     * @param feat0 模板
     * @param feat1 模板
     * @param score 分数
     * @return 返回码
     */
    public static native int verify(byte[] feat0, byte[] feat1, int[] score);

    private static native int initGroup(String groupName);

    private static native int clearPalms(String groupName);

    private static native int delPalm(String groupName, String palmId);

    private static native int delPalmByUserId(String groupName, String userId);

    private static native int palmCount(String groupName);

    private static native int addPalm(String groupName, String palmId, byte[] feature);

    /**
     * Declared with Object[], but the Java wrapper passes a String[] to receive the matched ID.
     */
    private static native int fastMatchByFeature(String groupName, byte[] feature, Object[] palmId, int[] scores);

    private static native int destroy();

    private static native int updateConfig();

}
