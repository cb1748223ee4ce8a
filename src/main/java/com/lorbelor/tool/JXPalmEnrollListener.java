package com.lorbelor.tool;

import com.lorbelor.palm.JXImage;
import com.lorbelor.palm.JXPalmFeature;

/**
 * Enroll-mode callbacks. onEnroll's index counts only successful extractions, and moveValue stays
 * 0 when extraction fails.
 */
public interface JXPalmEnrollListener {
    void onEnroll(int ret, int index, JXPalmFeature feature, float moveValue, JXImage image);

    /**
     * 注册：活体检测结果
     * @param ret: 0 for success, others fail
     * @param score: 活体检测分数，低于 JXPalmConfig.getLivenessThreshold() 的图像不参与注册
     */
    void onLiveness(int ret, float score);

    /**
     * 注册：手掌检测结果
     * @param ret: 0 for success, others fail
     * @param rect: 检测到的手掌 ROI
     * @param image 传入图
     */
    void onDetected(int ret, int[] rect, JXImage image);
}
