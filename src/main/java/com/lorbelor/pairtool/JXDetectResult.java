/*
 * Carries the outcome of one palm detection: a status code, where the detect thread treats 0 as
 * found, plus the hand type, the enroll flag, the ROI points, the source image and a liveness
 * score.
 */
package com.lorbelor.pairtool;

import com.lorbelor.palm.JXImage;
import com.lorbelor.palm.JXPalmDetectResult;

public class JXDetectResult {
    //手类型：左手
    public static final int TYPE_LEFT = 1;
    //手类型：右手
    public static final int TYPE_RIGHT = 2;
    //手类型
    public int handType = TYPE_LEFT;
    public int code = -1;
    public boolean enroll = false;
    //手掌检测roi大小
    public int[] rect;
    //图片
    public JXImage image;
    //原始分数
    public float livenessScore;

    JXPalmDetectResult detectInfo;

    /**
     * The constructor sets code to 0, so the field's -1 initializer never survives, and a fresh
     * result reads as success until a caller changes code.
     */
    public JXDetectResult() {
        this.code = 0;
        this.enroll = false;
    }

    /**
     * 设置扫描结果
     */
    public synchronized void setDetectResult(int[] rect, JXImage image) {
        this.rect = rect;
        this.image = image;
    }

	/**
     * 复制本对象，方便入队列
     */
    public synchronized JXDetectResult copy() {
        // The copy shares the same rect array but gets its image through image.copy(); handType
        // and detectInfo keep their defaults in the copy.
        JXDetectResult r = new JXDetectResult();
        r.code = this.code;
        r.enroll = this.enroll;
        r.rect = this.rect;
        if(this.image != null) {
            r.image = this.image.copy();
        }
        r.livenessScore = this.livenessScore;
        return r;
    }

    /**
     * 重用本对象
     */
    public synchronized void recycle() {
        // Only the image is handed back; the code, rect and other fields stay as they were.
        if(image != null) {
            image.recycle();
        }
    }
}
