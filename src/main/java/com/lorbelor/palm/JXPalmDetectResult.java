package com.lorbelor.palm;

/**
 * 掌静脉检测结果
 */
public class JXPalmDetectResult {

    //0 成功 ; 其他 失败
    public int result = 0;

    //检测分数
    public float score;
    //人手标志
    public int handType;
    //人掌区域
    public int[] roi;
    //手掌关键点
    public int[] landmark;
    //关键点分数
    public float[] landmarkScore;

    //校正后的图像
    public byte[] calibImage;


}
