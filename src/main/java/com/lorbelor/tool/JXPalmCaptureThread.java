/*
 * Polls a palm device in a loop, smoothing each distance reading and capturing a 480x640 JXImage
 * whenever the smoothed distance lies strictly between the configured minimum and maximum capture
 * distances. Every raw reading goes to the listener's onDistance, and each capture's return code
 * and image go to onCapture. cancel sets the stop flag, then blocks up to five seconds on the
 * latch that run counts down after its loop ends.
 */
package com.lorbelor.tool;

import android.util.Log;

import com.lorbelor.device.JXPalmDevice;
import com.lorbelor.palm.JXImage;
import com.lorbelor.palm.JXPalmConfig;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class JXPalmCaptureThread implements Runnable{
    public interface PalmCaptureListener {
        void onCapture(int ret, JXImage image);
        void onDistance(int distance);
    }

    private PalmCaptureListener palmCaptureListener;
    private final int WIDTH = 480;
    private final int HEIGHT = 640;
    private float mLastDistance = 0;

    private JXPalmDevice mPalmDevice;

    private boolean isCancel = false;
    private CountDownLatch countDownLatch = null;

    public JXPalmCaptureThread(JXPalmDevice palmDevice){
        mPalmDevice = palmDevice;
    }

    public void setXRPalmApiListener(PalmCaptureListener palmCaptureListener) {
        this.palmCaptureListener = palmCaptureListener;
    }

    /**
     * Returns at once if run has not yet created the latch; otherwise it waits until the loop
     * exits or five seconds pass, whichever comes first.
     */
    public void cancel() {
        isCancel = true;
        if(countDownLatch != null) {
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
        Log.e("capture-thread","start thread ");
        while (!isCancel) {
            // Each pass holds the class-wide monitor, so passes from two instances of this class
            // never overlap.
            synchronized (JXPalmCaptureThread.class) {
                int distance = mPalmDevice.getDistance();
                if(palmCaptureListener !=null) {
                    palmCaptureListener.onDistance(distance);
                }
                // A raw reading of exactly 30 is still reported to onDistance but is neither
                // smoothed nor captured; the loop sleeps 20 ms and reads again.
                if (distance == 30) {
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }
                //smooth distance
                float d = 0.24f * distance + 0.76f * mLastDistance;
                // Exponential smoothing: starting from 0, two readings of 100 give 24 and then
                // 42.24, so a steady hand needs several passes before the value settles. An
                // out-of-range value sends the loop straight to the next reading with no sleep.
                mLastDistance = d;
                if (d <= JXPalmConfig.getMinCaptureDistance() || d >= JXPalmConfig.getMaxCaptureDistance()) {
                    continue;
                } else {
                    JXImage image = new JXImage(WIDTH, HEIGHT, 1);
                    image.distance = d;
                    // The device writes into the image's own buffer, with width times height as
                    // the length it is given.
                    int ret = mPalmDevice.capture(image.getData(), image.width * image.height);
                    if (palmCaptureListener != null) {
                        palmCaptureListener.onCapture(ret, image);
                    }
                }

            }
        }

        countDownLatch.countDown();
        Log.e("capture-thread", "stop thread ");
    }
}
