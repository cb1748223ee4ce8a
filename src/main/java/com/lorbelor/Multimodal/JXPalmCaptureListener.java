package com.lorbelor.Multimodal;

import com.lorbelor.palm.JXImage;

public interface JXPalmCaptureListener {

    /**
     * Called from the capture loop with each distance reading, before any frame is taken.
     */
    void onDistance(int distance);

    /**
     * 图像结果回调接口，上层不可以在此回调中进行大耗时操作
     *
     * @param result
     * @param veinImage
     * @param printImage
     */
    void onCapture(int result, JXImage veinImage, JXImage printImage);
}
