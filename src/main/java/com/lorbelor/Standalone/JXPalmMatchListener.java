package com.lorbelor.Standalone;

import com.lorbelor.palm.JXImage;
import com.lorbelor.palm.JXPalmFeature;

/**
 * Within JXPalmWorkThread these callbacks run on its polling thread. onMatch always gets a null
 * image, and onLiveness and onDetected are never called there.
 */
public interface JXPalmMatchListener {
    /**
     * 活体检测回调
     * @param score 活体得分
     */
    void onLiveness(int code, float score);

    /**
     * 实时特征回调
     * @param code      特征提取结果，成功为0
     * @param palmFeature    特征
     * @param veinImage   掌静脉
     */
    void onMatch(int code,  JXPalmFeature palmFeature, JXImage veinImage);

    /**
     * 无手状态，有手状态回调
     * @param state     手掌状态
     * @param coordinate    关键点
     * @param printImage   静脉捺印图像
     */
    void onDetected(int state, int[] coordinate, JXImage printImage);
}
