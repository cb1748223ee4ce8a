package com.lorbelor.tool;

import com.lorbelor.palm.JXImage;
import com.lorbelor.palm.JXPalmFeature;

/**
 * Match-mode callbacks. onMatch gets the feature code, the feature and the frame that passed
 * detection and liveness.
 */
public interface JXPalmMatchListener {
    void onMatch(int code, JXPalmFeature feature, JXImage image);

    /**
     * 比对：活体检测结果
     * @param ret: 0 for success, others fail
     * @param score: 活体检测分数，低于 JXPalmConfig.getLivenessThreshold() 的图像不参与比对
     */
    void onLiveness(int ret, float score);

    /**
     * 比对：手掌检测结果
     * @param ret: 0 for success, others fail
     * @param rect: 检测到的手掌 ROI
     * @param image 传入图
     */
    void onDetected(int ret, int[] rect, JXImage image);
}
