package com.lorbelor.palm;

/**
 * 掌静脉特征模板
 */
public class JXPalmFeature {

    //掌静脉
    public static final int TYPE_VEIN = 0;
    //掌字纹
    public static final int TYPE_PRINT = 1;
    //静脉+掌纹
    public static final int TYPE_PRINT_VEIN = 0x2;

    /**
     * JXPalmSDK.extract copies this from the detection result.
     */
    public int handType;

    //特征 0：掌静脉 1：掌字纹
    public int featureType;

    //特征
    public byte[] feature;

    //动作
    public int motion;

    //提取特征返回码,成功则为0
    public int code;

    //感知质量求出来的 亮度
    public float brightness;

    //感知质量求出来的 角度
    public float pitch, yaw, roll;

    //有效点
    public float validPoint;

    /**
     * JXPalmSDK.extract does not fill rect, enroll or image.
     */
    public int[] rect;

    //是否可用于注册
    public boolean enroll;

    public JXImage image;
}
