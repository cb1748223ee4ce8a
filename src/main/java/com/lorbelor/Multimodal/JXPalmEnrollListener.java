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
         * @param code
         * @param enrollIndex
         * @param feature
         * @param motion
         * @param veinImage
         * @param printImage
         */
        void onEnroll(int code, int enrollIndex, JXPalmFeature feature, float motion, JXImage veinImage, JXImage printImage);
    }
