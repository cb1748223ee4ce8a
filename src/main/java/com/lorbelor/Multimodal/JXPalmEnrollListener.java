package com.lorbelor.Multimodal;

import com.lorbelor.palm.JXImage;
import com.lorbelor.palm.JXPalmFeature;

/**
 * Enrollment callbacks. JXMultimodalPalmApi.setEnrollListener passes this to a static setter on
 * JXPalmWorkThreadVeinPrint.
 */
public interface JXPalmEnrollListener {
        /**
         * 判活回调接口
         *
         * @param result
         * @param livenessScore
         */
        void onLiveness(int result, float livenessScore);

        /**
         * 关键点回调接口
         *
         * @param result
         * @param detectResult
         * @param image
         */
        void onDetected(int result, int[] detectResult, JXImage image);

        /**
         * 注册回调接口
         *
         * @param totalCount
         * @param livenessCount
         * @param feature
         * @param captureImage
         */
        void onEnroll(int totalCount, int livenessCount, JXPalmFeature feature, float livenessScore, JXImage captureImage, JXImage detectImage);
    }
