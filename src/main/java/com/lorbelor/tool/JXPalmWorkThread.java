/*
 * Runs a two-stage palm pipeline. run polls every 20 ms for a frame handed in through
 * setDetectImage, detects a palm in it under the DetectExtractLock monitor, reports to onDetected
 * and queues successful detections with JXDetectedHelper.addFrame. A second loop, started by run
 * on a one-thread executor, takes queued frames about every 100 ms, optionally checks IR liveness,
 * then extracts a feature at enroll or verify quality depending on bRegister and reports to the
 * enroll or match listener. The listeners and the enroll interval are static, so every instance
 * shares them. cancel stops both loops and waits up to five seconds for run to finish.
 */
package com.lorbelor.tool;

import android.util.Log;
import android.util.Pair;

import com.lorbelor.palm.JXImage;
import com.lorbelor.palm.JXPalmConfig;
import com.lorbelor.palm.JXPalmDetectResult;
import com.lorbelor.palm.JXPalmFeature;
import com.lorbelor.palm.JXPalmSDK;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class JXPalmWorkThread implements Runnable {
    private final String TAG = JXPalmWorkThread.class.getSimpleName();
    private final int WIDTH = 480;
    private final int HEIGHT = 640;

    private final static int ENROLL_CNT_V2 = 3;

    private CountDownLatch countDownLatch = null;
    /**
     * Volatile because run, the extract loop and cancel each read or write it from different
     * threads.
     */
    private volatile boolean isCancel = false;

    private static JXPalmMatchListener jxPalmMatchListener = null;

    /**
     * 注册过程的监听：检测、活体和注册结果
     */
    private static JXPalmEnrollListener jxPalmEnrollListener = null;

    /**
     * 两次成功注册提取之间的最小间隔
     */
    private static long mEnrollInterval = 400;   //ms


    /**
     * Chooses the listener and extraction quality for both loops: true routes results to the
     * enroll listener, false to the match listener.
     */
    private boolean bRegister = false;
    /**
     * Counts successful enroll extractions since the last beginEnroll; failed extractions leave it
     * unchanged.
     */
    private int enrollIndex = 0;
    private JXImage pvImage;
    /**
     * Single-slot handoff flag: setDetectImage fills pvImage only while this is false, and the
     * detect loop clears it after each frame it consumes or discards.
     */
    private boolean haveImage = false;

    /**
     * When true, the next frame the detect loop sees is recycled without detection, and the flag
     * is cleared.
     */
    private boolean firstFrame = true;

    /**
     * Set only after a successful enroll extraction, so a failed extraction leaves the next frame
     * free to try at once.
     */
    private long mLastEnrollTime = 0;
    private ScheduledExecutorService extractService;

    public JXPalmWorkThread() {
        Log.i(TAG, "created");
    }

    public void setFirstFrame(boolean firstFrame) {
        this.firstFrame = firstFrame;
    }

    public static long getEnrollInterval() {
        return mEnrollInterval;
    }

    public static void setEnrollInterval(long enrollInterval) {
        JXPalmWorkThread.mEnrollInterval = enrollInterval;
    }

    public static void setMatchListener(JXPalmMatchListener listener) {
        JXPalmWorkThread.jxPalmMatchListener = listener;
    }

    public static void setEnrollListener(JXPalmEnrollListener listener) {
        JXPalmWorkThread.jxPalmEnrollListener = listener;
    }

    /**
     * The flag is cleared after the wait so that the slot accepts a new image afterwards.
     */
    public void cancel() {
        Log.i(TAG, "cancel");
        isCancel = true;
        if(countDownLatch != null) {
            try {
                countDownLatch.await(5000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        Log.i(TAG, "cancel finish");
        haveImage = false;
    }

    /**
     * Frames arriving while a previous one is still pending are dropped; the slot keeps
     * image.copy() rather than the caller's object.
     */
    public void setDetectImage(JXImage image) {
        synchronized (JXPalmWorkThread.class) {
            if (!haveImage) {
                pvImage = image.copy();
                haveImage = true;
            }
        }
    }

    /**
     * Dropping any pending frame makes the new enrollment start from a frame taken after this
     * call.
     */
    public void beginEnroll() {
        synchronized (JXPalmWorkThread.class) {
            bRegister = true;
            enrollIndex = 0;
            haveImage = false;
        }
    }

    public void cancelEnroll() {
        synchronized (JXPalmWorkThread.class) {
            bRegister = false;
            haveImage = false;
        }
    }

    Runnable extractThread = new Runnable() {
        @Override
        public void run() {
            while (!isCancel) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Pair<JXPalmDetectResult, JXImage> frame = null;
                try {
                    frame = JXDetectedHelper.takeFrame();
                } catch (InterruptedException e) {
                    // An interrupt while taking a frame is rethrown unchecked, which ends this
                    // loop's task on the executor.
                    throw new RuntimeException(e);
                }
                if (frame == null) {
                    continue;
                }

                // detect result
                JXPalmDetectResult detectResult = frame.first;
                // image
                JXImage image = frame.second;

                // 活体检测，palmType 0是IR
                if (JXPalmConfig.isIrLivenessEnable() && image.palmType == 0) {
                    // One-element array that checkLiveness fills with the score.
                    float[] score = new float[1];
                    int ret = JXPalmSDK.checkLiveness(image.getData(), image.width, image.height,
                            image.channel, detectResult, score);
                    if (bRegister) {
                        if (jxPalmEnrollListener != null) {
                            jxPalmEnrollListener.onLiveness(ret, score[0]);
                        }
                    }

                    if (!bRegister) {
                        if (jxPalmMatchListener != null) {
                            jxPalmMatchListener.onLiveness(ret, score[0]);
                        }
                    }

                    // if not pass liveness detect, then continue
                    if (ret != 0 || score[0] < JXPalmConfig.getLivenessThreshold()) {
                        // A frame that fails liveness is recycled and never reaches extraction.
                        image.recycle();
                        continue;
                    }
                }

                if (bRegister) {
                    // 未到注册间隔则丢弃
                    long curTime = System.currentTimeMillis();
                    // Example with the default 400 ms: last success at 10000, frame at 10250 gives
                    // 250, which is under 400, so it is dropped; a frame at 10400 is extracted.
                    if (curTime - mLastEnrollTime < mEnrollInterval) {
                        image.recycle();
                        continue;
                    }
                    JXPalmFeature feature = JXPalmSDK.extract(detectResult, JXPalmSDK.QUALITY_LEVEL_ENROLL, image.palmType);
                    float moveValue = 0;
                    // On failure the listener receives the unchanged index and a moveValue of 0.
                    if(feature.code == 0) {
                        enrollIndex++;  //成功后才递增
                        mLastEnrollTime = curTime;
                        // 移动度
                        moveValue = JXImageUtil.palmMotionDetection(image.width, image.height, image.getData());
                    }

                    if (jxPalmEnrollListener != null) {
                        // The image is not recycled here; the listener receives it as it is.
                        jxPalmEnrollListener.onEnroll(feature.code, enrollIndex, feature, moveValue, image);
                    }
                } else {    //match
                    JXPalmFeature feature = JXPalmSDK.extract(detectResult, JXPalmSDK.QUALITY_LEVEL_VERIFY, image.palmType);
                    if (jxPalmMatchListener != null) {
                        jxPalmMatchListener.onMatch(feature.code, feature, image);
                    }
                }
            }
        }
    };

    @Override
    public void run() {
        Thread.currentThread().setName("extract_thread");
        Log.e(TAG, "start run");
        // start the new extract thread
        extractService = new ScheduledThreadPoolExecutor(1);
        extractService.execute(extractThread);

        isCancel = false;
        countDownLatch = new CountDownLatch(1);
        while (!isCancel) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // detect
            if (haveImage && pvImage != null) {
                // Discards the first frame after construction or after setFirstFrame(true).
                if (firstFrame) {
                    haveImage = false;
                    firstFrame = false;
                    pvImage.recycle();
                    continue;
                }

                synchronized (DetectExtractLock.class) {
                    JXPalmDetectResult detectResult = JXPalmSDK.detect(pvImage, pvImage.palmType);

                    Log.i(TAG, "detectResult " + detectResult.result + " " + pvImage.palmType);

                    if (bRegister) {
                        if (jxPalmEnrollListener != null) {
                            // Listeners get a copy because pvImage itself is recycled on failure
                            // or handed to the queue on success.
                            jxPalmEnrollListener.onDetected(detectResult.result, detectResult.roi, pvImage.copy());
                        }
                    }

                    if (!bRegister) {
                        if (jxPalmMatchListener != null) {
                            jxPalmMatchListener.onDetected(detectResult.result, detectResult.roi, pvImage.copy());
                        }
                    }

                    // Failed detection frees the frame and reopens the slot.
                    if (detectResult.result != 0) {
                        haveImage = false;
                        pvImage.recycle();
                        continue;
                    }

                    // The queue now holds pvImage; clearing haveImage lets setDetectImage replace
                    // the field with a new copy without touching the queued one.
                    JXDetectedHelper.addFrame(detectResult, pvImage);
                    haveImage = false;
                }
            } else {
                // Also covers the case where the flag is set but pvImage is null, so the slot
                // cannot stay closed.
                haveImage = false;
            }
        }

        // The extract loop has seen the same flag; its thread ends once that pass is done.
        extractService.shutdown();
        // The latch is counted down and then nulled under the class monitor, so a later cancel
        // finds no latch and returns without waiting.
        synchronized (JXPalmWorkThread.class) {
            if (countDownLatch != null) {
                countDownLatch.countDown();
                countDownLatch = null;
            }
        }
        Log.i(TAG, "end run");
    }
}
