/*
 * Runs a polling loop that reads the hand distance from the palm device and reports every reading.
 * When a hand is present, it smooths the distance, and while the smoothed value lies inside the
 * configured range it captures a vein image. It also captures a print image when JXPalmConfig
 * enables it. run() executes on whichever thread calls it and renames that thread. cancel() on
 * another thread stops the loop through a volatile flag, then waits on a latch that run() releases
 * when it exits.
 */
package com.lorbelor.Standalone;

import android.util.Log;

import com.lorbelor.device.JXPalmDevice;
import com.lorbelor.palm.JXImage;
import com.lorbelor.palm.JXPalmConfig;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class JXPalmCaptureThread implements Runnable {

    /**
     * Frame size for both images; the length handed to the device for each capture is 480 * 640 =
     * 307200.
     */
    private final int WIDTH = 480;
    private final int HEIGHT = 640;
    private JXPalmDevice mPalmDevice;
    /**
     * Smoothed distance carried between loop passes; neither no-hand readings nor a new run()
     * reset it.
     */
    private float mLastDistance = 0;
    /**
     * Volatile so that a cancel() made on another thread is seen at the loop's next check.
     */
    private volatile boolean isCancel = false;
    private CountDownLatch countDownLatch = null;

    public interface PalmCaptureListener {
        /**
         * @param distance   距离参数，30 表示无手
         */
        void onDistance(int distance);

        /**
         * @param ret              采集结果 {@link JXPalmDevice#capture(byte[], int)}
         * @param image            掌静脉图
         * @param print       捺印图 {@link JXPalmConfig#isShowPrint()}
         */
        void onCapture(int ret, JXImage image, JXImage print);
    }

    private PalmCaptureListener palmCaptureListener;

    public JXPalmCaptureThread(JXPalmDevice palmDevice) {
        mPalmDevice = palmDevice;
    }

    public void setXRPalmApiListener(PalmCaptureListener palmCaptureListener) {
        this.palmCaptureListener = palmCaptureListener;
    }

    /**
     * 取消线程，最多等待 5 秒直到线程结束
     */
    public void cancel() {
        // If run() has not created the latch yet, this returns at once without waiting.
        this.isCancel = true;
        if (countDownLatch != null) {
            try {
                countDownLatch.await(5000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public void run() {
        Thread.currentThread().setName("capture-thread");
        isCancel = false;
        countDownLatch = new CountDownLatch(1);
        Log.e("capture-thread", "start thread ");
        while (!isCancel) {
            // The lock is the class object, so each whole pass, including the 20 ms no-hand sleep,
            // excludes any other code that synchronizes on JXPalmCaptureThread.class.
            synchronized (JXPalmCaptureThread.class) {
                int distance = mPalmDevice.getDistance();
                if (palmCaptureListener != null) {
                    palmCaptureListener.onDistance(distance);
                }
                if (distance == 30) {
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // Skipping the filter keeps mLastDistance at the last hand reading instead of
                    // pulling it toward 30.
                    continue;
                } else {
                //假如有人手获取静脉图像做滤波
                    float newDistance = distance * 0.24f + mLastDistance * 0.76f;
                    // Exponential smoothing with weight 0.24 on the new reading: starting from 0,
                    // two readings of 100 give 24 and then 42.24, so the value climbs toward a
                    // steady hand's distance over several passes.
                    mLastDistance = newDistance;
                    // Both bounds are exclusive; outside them this pass captures nothing and fires
                    // no onCapture.
                    if (newDistance > JXPalmConfig.getMinCaptureDistance() && newDistance < JXPalmConfig.getMaxCaptureDistance()) {
                        JXImage veinImg = new JXImage(WIDTH, HEIGHT, 1);
                        veinImg.distance = newDistance;
                        // The device's return code reaches onCapture unchanged.
                        int ret = mPalmDevice.capture(veinImg.getData(), veinImg.width * veinImg.height);

                        JXImage printImage = new JXImage(WIDTH, HEIGHT, 1);
                        printImage.distance = newDistance;
                        // Without print enabled, printImage is still passed to onCapture, but the
                        // device never fills it.
                        if (JXPalmConfig.isShowPrint())
                            mPalmDevice.capturePrintImage(printImage.getData(), printImage.width * printImage.height);

                        if (palmCaptureListener != null) {
                            palmCaptureListener.onCapture(ret, veinImg, printImage);

                        }
                    }
                }
            }
        }
        // Releases a waiting cancel(); reached only after the loop sees isCancel.
        countDownLatch.countDown();
        Log.e("capture-thread", "stop thread ");
    }
}
