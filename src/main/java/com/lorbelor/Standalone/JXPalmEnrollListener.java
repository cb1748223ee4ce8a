package com.lorbelor.Standalone;

import com.lorbelor.palm.JXImage;
import com.lorbelor.palm.JXPalmFeature;

/**
 * Called from JXPalmWorkThread's polling thread, not from the caller's thread.
 */
public interface JXPalmEnrollListener {
    /**
     * @param code  注册结果码，导出注册特征成功为0
     * @param tip   注册提示消息
     * @param feature   注册特征
     * @param enrollImage   注册图像
     */
    void onEnroll(int code, int tip, JXPalmFeature feature, JXImage enrollImage);
}
