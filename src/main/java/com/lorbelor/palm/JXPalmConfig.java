/*
 * Keeps the palm SDK's tunable settings as process-wide static fields, with a getter and a setter
 * for each. The settings cover capture correction, distance limits, separate enrollment and
 * verification limits, liveness options and match similarity thresholds. Setters only store the
 * given value, with no range or consistency checks, and call nothing else. update() is the one
 * method that reaches the SDK, through JXPalmSDK.updateSdkConfig, which asks the native layer to
 * refresh its internal parameters, so set the values first and call update() afterwards.
 */
package com.lorbelor.palm;

/**
 * 掌静脉算法SDK可配置参数
 */
public class JXPalmConfig {

    //活体检测开关
    private static boolean sIrLivenessEnable = true;
    //是否显示字纹图像
    private static boolean sShowPrintEnable = false;
    //是否强制采集
    private static boolean sForceCaptureEnable = false;
    //是否过滤背面
    private static boolean sFilterBackEnable = false;
    //校正的方向 度数
    private static int sRotation = 0;
    //校正的方向 是否水平翻转
    private static boolean sHorizonFlip = false;
    //校正的方向 是否竖直翻转
    private static boolean sVerticalFlip = false;
    //掌静脉图像采集距离
    private static int sMinCaptureDistance = 30;
    /**
     * Upper bound paired with sMinCaptureDistance (defaults 30 to 200); neither setter checks that
     * the minimum stays below the maximum.
     */
    private static int sMaxCaptureDistance = 200;

    /******** 注册模板相关的参数 *********/
    //注册质量阀值
    private static int sMinEnrollQuality = 80;
    //注册亮度 下限
    private static int sMinEnrollBrightness = 70;
    //注册亮度 上限
    private static int sMaxEnrollBrightness = 245;
    //注册Roll
    private static int sMaxEnrollRoll = 20;
    //注册Yaw
    private static int sMaxEnrollYaw = 20;
    //注册Pitch
    private static int sMaxEnrollPitch = 20;
    //注册手掌大小
    private static int sMinEnrollSize = 210;
    //注册手掌面积占比
    private static float sMinEnrollOccupyRatio = 0.42f;

    /******** 验证/识别时 模板的参数 *********/
    //验证or识别时 质量阀值
    private static int sMinVerifyQuality = 20;
    //验证or识别时 亮度 下限
    private static int sMinVerifyBrightness = 70;
    //验证or识别时 亮度 上限
    private static int sMaxVerifyBrightness = 245;
    //验证or识别时 Roll
    private static int sMaxVerifyRoll = 360;
    //验证or识别时 Yaw
    private static int sMaxVerifyYaw = 30;
    //验证or识别时 Pitch
    private static int sMaxVerifyPitch = 30;
    //验证or识别时 手掌大小
    private static int sMinVerifySize = 100;
    //验证or识别时 手掌面积占比
    private static float sMinVerifyOccupyRatio = 0.5f;
    //关键点响应 下限
    private static float sMinPointResponse = 0.2f;

    /******** 活体 相关的参数 *********/
    //活体分数阀值
    private static float sLivenessThreshold = 0.8f;
    //是否优先红外检测
    private static boolean sIrDetectFirst = false;

    /******** 认证阈值 相关的参数 *********/
    //掌静脉 相似度 阈值
    private static float sMinVeinSimilar = 0.4f;
    //掌字纹 相似度 阈值
    private static float sMinPrintSimilar = 0.4f;


    /**
     * Defaults to false, so print images are not shown unless enabled here.
     */
    public static boolean isShowPrint() {
        return sShowPrintEnable;
    }

    public static void setShowPrint(boolean enable) {
        sShowPrintEnable = enable;
    }

    public static float getLivenessThreshold() {
        return sLivenessThreshold;
    }

    /**
     * Stored as given, without clamping to any score range; the default is 0.8f.
     */
    public static void setLivenessThreshold(float threshold) {
        sLivenessThreshold = threshold;
    }

    public static boolean isIrLivenessEnable() {
        return sIrLivenessEnable;
    }

    /**
     * Defaults to true, so IR liveness checking stays on unless it is turned off here.
     */
    public static void setIrLivenessEnable(boolean irLivenessEnable) {
        sIrLivenessEnable = irLivenessEnable;
    }

    public static int getRotation() {
        return sRotation;
    }

    /**
     * Any int is kept as is, with no normalisation: setting 450 stores 450, not 90.
     */
    public static void setRotation(int rotation) {
        sRotation = rotation;
    }

    public static boolean isHorizonFlip() {
        return sHorizonFlip;
    }

    /**
     * Horizontal and vertical flip are independent flags next to sRotation, and both are false by
     * default.
     */
    public static void setHorizonFlip(boolean horizonFlip) {
        sHorizonFlip = horizonFlip;
    }

    public static boolean isVerticalFlip() {
        return sVerticalFlip;
    }

    public static void setVerticalFlip(boolean verticalFlip) {
        sVerticalFlip = verticalFlip;
    }

    public static int getMinEnrollQuality() {
        return sMinEnrollQuality;
    }

    /**
     * Enrollment quality defaults to 80 while verification quality defaults to 20, so a capture
     * can pass the verification limit yet fail the enrollment one.
     */
    public static void setMinEnrollQuality(int minEnrollQuality) {
        sMinEnrollQuality = minEnrollQuality;
    }

    public static int getMinVerifyQuality() {
        return sMinVerifyQuality;
    }

    /**
     * Verification counterpart of the enrollment quality limit; changing one leaves the other
     * untouched.
     */
    public static void setMinVerifyQuality(int minVerifyQuality) {
        sMinVerifyQuality = minVerifyQuality;
    }

    public static int getMinEnrollBrightness() {
        return sMinEnrollBrightness;
    }

    /**
     * Enrollment and verification brightness both default to the band 70 to 245, but each is
     * stored and set separately.
     */
    public static void setMinEnrollBrightness(int minEnrollBrightness) {
        sMinEnrollBrightness = minEnrollBrightness;
    }

    public static int getMaxEnrollBrightness() {
        return sMaxEnrollBrightness;
    }

    public static void setMaxEnrollBrightness(int maxEnrollBrightness) {
        sMaxEnrollBrightness = maxEnrollBrightness;
    }

    public static int getMaxEnrollRoll() {
        return sMaxEnrollRoll;
    }

    /**
     * Enrollment roll defaults to 20 and verification roll to 360; yaw and pitch default to 20 for
     * enrollment and 30 for verification.
     */
    public static void setMaxEnrollRoll(int maxEnrollRoll) {
        sMaxEnrollRoll = maxEnrollRoll;
    }

    public static int getMaxEnrollYaw() {
        return sMaxEnrollYaw;
    }

    public static void setMaxEnrollYaw(int maxEnrollYaw) {
        sMaxEnrollYaw = maxEnrollYaw;
    }

    public static int getMaxEnrollPitch() {
        return sMaxEnrollPitch;
    }

    public static void setMaxEnrollPitch(int maxEnrollPitch) {
        sMaxEnrollPitch = maxEnrollPitch;
    }

    public static int getMinEnrollSize() {
        return sMinEnrollSize;
    }

    /**
     * Minimum palm size defaults to 210 for enrollment and 100 for verification.
     */
    public static void setMinEnrollSize(int minEnrollSize) {
        sMinEnrollSize = minEnrollSize;
    }

    public static float getMinEnrollOccupyRatio() {
        return sMinEnrollOccupyRatio;
    }

    /**
     * Float ratio; the enrollment default 0.42f is below the verification default 0.5f, unlike the
     * quality, size and angle limits, where enrollment is stricter.
     */
    public static void setMinEnrollOccupyRatio(float minEnrollOccupyRatio) {
        sMinEnrollOccupyRatio = minEnrollOccupyRatio;
    }

    public static int getMinVerifyBrightness() {
        return sMinVerifyBrightness;
    }

    public static void setMinVerifyBrightness(int minVerifyBrightness) {
        sMinVerifyBrightness = minVerifyBrightness;
    }

    public static int getMaxVerifyBrightness() {
        return sMaxVerifyBrightness;
    }

    public static void setMaxVerifyBrightness(int maxVerifyBrightness) {
        sMaxVerifyBrightness = maxVerifyBrightness;
    }

    public static int getMaxVerifyRoll() {
        return sMaxVerifyRoll;
    }

    public static void setMaxVerifyRoll(int maxVerifyRoll) {
        sMaxVerifyRoll = maxVerifyRoll;
    }

    public static int getMaxVerifyYaw() {
        return sMaxVerifyYaw;
    }

    public static void setMaxVerifyYaw(int maxVerifyYaw) {
        sMaxVerifyYaw = maxVerifyYaw;
    }

    public static int getMaxVerifyPitch() {
        return sMaxVerifyPitch;
    }

    public static void setMaxVerifyPitch(int maxVerifyPitch) {
        sMaxVerifyPitch = maxVerifyPitch;
    }

    public static int getMinVerifySize() {
        return sMinVerifySize;
    }

    public static void setMinVerifySize(int minVerifySize) {
        sMinVerifySize = minVerifySize;
    }

    public static float getMinVerifyOccupyRatio() {
        return sMinVerifyOccupyRatio;
    }

    public static void setMinVerifyOccupyRatio(float minVerifyOccupyRatio) {
        sMinVerifyOccupyRatio = minVerifyOccupyRatio;
    }

    public static float getMinPointResponse() {
        return sMinPointResponse;
    }

    /**
     * Lower bound for key-point response, a float that defaults to 0.2f.
     */
    public static void setMinPointResponse(float minPointResponse) {
        sMinPointResponse = minPointResponse;
    }

    public static boolean isIrDetectFirst() {
        return sIrDetectFirst;
    }

    /**
     * Defaults to false, so IR detection is not given priority unless set here.
     */
    public static void setIrDetectFirst(boolean irDetectFirst) {
        sIrDetectFirst = irDetectFirst;
    }

    public static int getMinCaptureDistance() {
        return sMinCaptureDistance;
    }

    /**
     * Together with setMaxCaptureDistance this forms the distance band; set both before calling
     * update().
     */
    public static void setMinCaptureDistance(int minCaptureDistance) {
        sMinCaptureDistance = minCaptureDistance;
    }

    public static int getMaxCaptureDistance() {
        return sMaxCaptureDistance;
    }

    public static void setMaxCaptureDistance(int maxCaptureDistance) {
        sMaxCaptureDistance = maxCaptureDistance;
    }

    public static boolean isForceCaptureEnable() {
        return sForceCaptureEnable;
    }

    /**
     * Force capture and back filtering both default to false.
     */
    public static void setForceCaptureEnable(boolean forceCaptureEnable) {
        sForceCaptureEnable = forceCaptureEnable;
    }

    public static boolean isFilterBackEnable() {
        return sFilterBackEnable;
    }

    public static void setFilterBackEnable(boolean filterBackEnable) {
        sFilterBackEnable = filterBackEnable;
    }

    /**
     * Only delegates to JXPalmSDK.updateSdkConfig; because that method is synchronized on
     * JXPalmSDK, this call waits while another synchronized SDK call, such as detect or extract,
     * is running.
     */
    public static void update() {
        JXPalmSDK.updateSdkConfig();
    }

    public static float getMinVeinSimilar() {
        return sMinVeinSimilar;
    }

    /**
     * Vein and print similarity thresholds are separate floats, both 0.4f by default; changing one
     * leaves the other as it was.
     */
    public static void setMinVeinSimilar(float minVeinSimilar) {
        sMinVeinSimilar = minVeinSimilar;
    }

    public static float getMinPrintSimilar() {
        return sMinPrintSimilar;
    }

    public static void setMinPrintSimilar(float minPrintSimilar) {
        sMinPrintSimilar = minPrintSimilar;
    }
}
