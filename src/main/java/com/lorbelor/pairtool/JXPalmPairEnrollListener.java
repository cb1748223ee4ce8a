package com.lorbelor.pairtool;

import com.lorbelor.palm.JXPalmFeature;

/**
 * onDetected is called on the detect thread ("palm_thread"), not the caller's thread. Listeners
 * are static, so one instance receives events from all APIs.
 */
public interface JXPalmPairEnrollListener {
    /**
     * 扫描回调
     *
     * @param result 详见 errorCode 里面的结果定义
     * @param rect   掌在图片中的roi
     */
    void onDetected(int result, int rect[]);

    /**
     * 活检回调
     *
     * @param result 详见 errorCode 里面的结果定义
     * @param score  掌静脉活体得分
     */
    void onLiveness(int result, float score);

    /**
     * 注册回调
     *
     * @param result       详见 errorCode 里面的结果定义
     * @param veinFeatures 掌静脉特征
     * @param lineFeatures 掌纹特征
     * @param score        掌静脉参考得分
     */
    void onEnroll(int result, JXPalmFeature veinFeatures, JXPalmFeature lineFeatures, float score);
}
