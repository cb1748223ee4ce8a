package com.lorbelor.pairtool;

import android.util.Pair;

import com.lorbelor.palm.JXImage;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Pairs the IR and RGB camera frames for the detect thread. Each queue holds 2 frames and drops
 * new ones while full, like JXPairDetectedHelper.
 */
public class JXPairFrameHelper {
    private static ArrayBlockingQueue<JXImage> irFrameQueue = new ArrayBlockingQueue<>(2);
    private static ArrayBlockingQueue<JXImage> rgbFrameQueue = new ArrayBlockingQueue<>(2);

    public static void addIRFrame(JXImage image) {
        irFrameQueue.offer(image);
    }

    public static void addRgbFrame(JXImage image) {
        rgbFrameQueue.offer(image);
    }

    /**
     * Returns (rgb, ir), or null when either frame does not arrive within 100 ms.
     */
    public static Pair<JXImage, JXImage> takeComplexFrame() throws InterruptedException {
        JXImage ir = irFrameQueue.poll(100, TimeUnit.MILLISECONDS);
        if (ir == null) {
            return null;
        }
        JXImage rgb = rgbFrameQueue.poll(100, TimeUnit.MILLISECONDS);
        if (rgb == null) {
            return null;
        }
        return new Pair<>(rgb, ir);
    }
}
