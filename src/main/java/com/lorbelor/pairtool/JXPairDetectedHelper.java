/*
 * Passes detected RGB/IR result pairs from the detect thread to the next stage through one static
 * queue that holds at most two pairs. addFrame drops a pair rather than block when the queue is
 * full, and takeComplexFrame waits up to 100 ms and returns null if nothing arrives.
 */
package com.lorbelor.pairtool;

import android.util.Pair;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public class JXPairDetectedHelper {
    private static ArrayBlockingQueue<Pair<JXDetectResult, JXDetectResult>> complexFrameQueue = new ArrayBlockingQueue<>(2);

    public static void addFrame(JXDetectResult imageRgb, JXDetectResult imageIr) {
        if (complexFrameQueue.remainingCapacity() > 0) {
            complexFrameQueue.offer(new Pair<>(imageRgb, imageIr));
        }
    }

    public static boolean isPushEnable() {
        return complexFrameQueue.remainingCapacity() > 0;
    }

    public static Pair<JXDetectResult, JXDetectResult> takeComplexFrame() throws InterruptedException {
        return complexFrameQueue.poll(100, TimeUnit.MILLISECONDS);
    }

    public static void clear() {
        complexFrameQueue.clear();
    }
}
