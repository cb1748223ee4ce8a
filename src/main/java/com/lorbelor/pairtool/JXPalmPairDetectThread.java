/*
 * Runs a loop that takes paired RGB and IR frames, looks for a palm in one or both, reports each
 * attempt to the match or enroll listener, and queues a detected pair for the next stage. Each
 * image's enroll flag decides which listener hears about it. cancel sets a flag and then waits on
 * a latch, which run creates when it starts and counts down when it exits.
 */
package com.lorbelor.pairtool;

import android.util.Log;
import android.util.Pair;

import com.lorbelor.palm.JXImage;
import com.lorbelor.palm.JXPalmConfig;
import com.lorbelor.palm.JXPalmDetectResult;
import com.lorbelor.palm.JXPalmSDK;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * 检测采集的图片
 */
public class JXPalmPairDetectThread implements Runnable {

    /**
     * These are static, so a setter call replaces the listener for every instance, including one
     * that is already running; a null listener just skips that callback.
     */
    private static JXPalmPairMatchListener sMatchListener = null;
    private static JXPalmPairEnrollListener sEnrollListener = null;

    private CountDownLatch countDownLatch = null;
    /**
     * Volatile so that a cancel made on the caller's thread is seen by the loop at its next check.
     */
    private volatile boolean isCancel = false;

    public static void setMatchListener(JXPalmPairMatchListener matchListener) {
        sMatchListener = matchListener;
    }

    public static void setEnrollListener(JXPalmPairEnrollListener enrollListener) {
        sEnrollListener = enrollListener;
    }

    /**
     * Blocks the caller for up to 5000 ms until run leaves its loop and counts the latch down. It
     * returns at once if run has not yet created the latch, and an interrupt also ends the wait.
     */
    public void cancel() {
        isCancel = true;
        if (countDownLatch != null) {
            try {
                countDownLatch.await(5000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public interface JXDetectedListener {
        public void onPalmDetected(JXDetectResult rgbDetectResult, JXDetectResult irDetectResult);
    }

    @Override
    public void run() {
        Thread.currentThread().setName("palm_thread");

        // Resetting the flag here means a cancel made before run begins does not stop this loop.
        isCancel = false;
        countDownLatch = new CountDownLatch(1);
        while (!isCancel) {
            Pair<JXImage, JXImage> imagePair = null;
            try {
                // An interrupt or an empty poll goes back to the loop test, so cancellation is
                // checked between frames.
                imagePair = JXPairFrameHelper.takeComplexFrame();
            } catch (InterruptedException e) {
                e.printStackTrace();
                continue;
            }
            if (imagePair == null) {
                continue;
            }

            JXImage rgbImage = imagePair.first;
            JXImage irImage = imagePair.second;

            if (rgbImage == null || irImage == null) {
                Log.e("detect", "rbgImage or irImage is null");
                continue;
            }

            JXDetectResult irDetectResult = null;
            JXDetectResult rgbDetectResult = null;
            boolean detect = false;
            // 图像类型：0为IR图，1为RGB图
            if (JXPalmConfig.isIrDetectFirst()) {
                irDetectResult = detectImage(irImage, JXPalmSDK.TYPE_VEIN);
                detect = irDetectResult.code == 0;
                Log.i("palm_thread", "detect ir=" + irDetectResult.code + " " + irImage.palmType + " " + irDetectResult.handType);
                if (!irImage.enroll && sMatchListener != null) {
                    sMatchListener.onDetected(irDetectResult.code, irDetectResult.rect);
                }
                if (irImage.enroll && sEnrollListener != null) {
                    sEnrollListener.onDetected(irDetectResult.code, irDetectResult.rect);
                }
            } else {
                long time0 = System.currentTimeMillis();
                rgbDetectResult = detectImage(rgbImage, JXPalmSDK.TYPE_PRINT);
                detect = rgbDetectResult.code == 0;
                long time1 = System.currentTimeMillis();
                Log.i("palm_thread", "detectResult:" + rgbDetectResult.code + " " + (time1 - time0) + " " + rgbImage.enroll + " " + sEnrollListener);

                if (!rgbImage.enroll && sMatchListener != null) {
                    sMatchListener.onDetected(rgbDetectResult.code, rgbDetectResult.rect);
                }
                if (rgbImage.enroll && sEnrollListener != null) {
                    sEnrollListener.onDetected(rgbDetectResult.code, rgbDetectResult.rect);
                }

                if (!detect) {
                    irDetectResult = detectImage(irImage, JXPalmSDK.TYPE_VEIN);
                    detect = irDetectResult.code == 0;
                    Log.i("palm_thread", "detect ir=" + irDetectResult.code + " " + irImage.palmType + " " + irDetectResult.handType);
                    if (!irImage.enroll && sMatchListener != null) {
                        sMatchListener.onDetected(irDetectResult.code, irDetectResult.rect);
                    }
                    if (irImage.enroll && sEnrollListener != null) {
                        sEnrollListener.onDetected(irDetectResult.code, irDetectResult.rect);
                    }
                }
            }

            Log.i("palm_thread", "isPushEnable=" + JXPairDetectedHelper.isPushEnable());
            // A pair is forwarded only when something was detected and the handoff queue has room;
            // otherwise the loop moves on to the next frame.
            if (detect && JXPairDetectedHelper.isPushEnable()) {
                irImage.recycle();
                rgbImage.recycle();

                // A successful IR result takes priority. The side that was not detected, or not
                // tried, is wrapped in a placeholder with code -1 and no ROI but with its image,
                // so the consumer gets both images.
                if (irDetectResult != null && irDetectResult.code == 0) {
                    rgbDetectResult = new JXDetectResult();
                    rgbDetectResult.setDetectResult(null, rgbImage);
                    rgbDetectResult.code = -1;
                    JXPairDetectedHelper.addFrame(rgbDetectResult, irDetectResult);
                } else if (rgbDetectResult != null && rgbDetectResult.code == 0) {
                    irDetectResult = new JXDetectResult();
                    irDetectResult.setDetectResult(null, irImage);
                    irDetectResult.code = -1;
                    JXPairDetectedHelper.addFrame(rgbDetectResult, irDetectResult);
                } else {
                    irImage.recycle();
                    rgbImage.recycle();
                }
            }
        }
        countDownLatch.countDown();
    }

    /**
     * 执行检测
     */
    private  JXDetectResult detectImage(JXImage image, int palmType) {
        // On failure the result keeps the detector's nonzero code, a null rect and image, and the
        // default left-hand type. On success it takes the hand type, the first eight ROI values,
        // the image and the raw detector output; the enroll flag is copied in both cases.
        JXPalmDetectResult detectResult = JXPalmSDK.detect(image, palmType);
        JXDetectResult result = new JXDetectResult();
        result.enroll = image.enroll;
        if (detectResult.result != 0) {
            result.code = detectResult.result;
        } else {
            result.code = 0;
            result.handType = detectResult.handType;
            int[] rect = new int[8];
            for (int i = 0; i < rect.length; ++i) {
                rect[i] = detectResult.roi[i];
            }
            result.setDetectResult(rect, image);
            result.detectInfo = detectResult;
        }
        return result;
    }

}
