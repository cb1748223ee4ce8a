/*
 * Holds at most two pending pairs of detection result and image in one shared static queue. A
 * producer adds a pair only while there is space, and a consumer polls for one, waiting up to 100
 * ms.
 */
package com.lorbelor.tool;

import android.util.Pair;

import com.lorbelor.palm.JXImage;
import com.lorbelor.palm.JXPalmDetectResult;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public class JXDetectedHelper {
    private static ArrayBlockingQueue<Pair<JXPalmDetectResult, JXImage>> complexFrameQueue = new ArrayBlockingQueue<>(2);

    /**
     * 将待特征匹配的帧加入队列
     * @param detect 特征检测结果
     * @param frame 对应的图像
     */
    public static void addFrame(JXPalmDetectResult detect, JXImage frame) {
        // When the queue is full, the new frame is dropped and the caller is not blocked.
        if (complexFrameQueue.remainingCapacity() > 0) {
            complexFrameQueue.offer(new Pair<>(detect, frame));
        }
    }

    public static boolean isPushEnable() {
        return complexFrameQueue.remainingCapacity() > 0;
    }

    /**
     * 获得待特征匹配的帧
     */
    public static Pair<JXPalmDetectResult, JXImage> takeFrame() throws InterruptedException {
        // Returns null if no frame arrives within 100 ms.
        return complexFrameQueue.poll(100, TimeUnit.MILLISECONDS);
    }

    public static void clear() {
        complexFrameQueue.clear();
    }
}
