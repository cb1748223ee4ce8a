/*
 * Polls the device in a loop until cancelled. Each pass reports the distance, skips the capture
 * when the distance is outside 30 to 290 unless forced capture is on, and otherwise reads one
 * frame. It splits the frame into vein and print gray images and passes them to the listener. Each
 * pass holds JXPalmCaptureThread.class, the lock initializeSDK also takes. cancel waits for the
 * latch counted down when the loop exits.
 */
package com.lorbelor.Multimodal;

import android.util.Log;

import com.lorbelor.device.JXPalmDevice;
import com.lorbelor.palm.JXImage;
import com.lorbelor.palm.JXPalmConfig;
import com.lorbelor.tool.JXImageUtil;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class JXPalmCaptureThread implements Runnable {


    private float mLastDistance = 0;

    /**
     * Each start builds a new capture thread, so the flag and latch are set up once here; a cancel
     * before run() starts still ends it.
     */
    private volatile boolean isCancel = false;
    private final CountDownLatch countDownLatch = new CountDownLatch(1);
    private JXPalmDevice mPalmDevice;

    public JXPalmCaptureThread(JXPalmDevice palmDevice) {
        mPalmDevice = palmDevice;
    }

    private PalmCaptureListener palmCaptureListener;

    public void setXRPalmApiListener(PalmCaptureListener palmCaptureListener) {
        this.palmCaptureListener = palmCaptureListener;
    }

    /**
     * If run never started, the latch is never counted down, so cancel returns only after the full
     * 5-second wait; an interrupt ends the wait early.
     */
    public void cancel() {
        isCancel = true;
        if(countDownLatch != null) {  // 等待结束，避免线程停止后，仍然去访问mDevice，此时mDevice，已经置为空的情况
            try {
                countDownLatch.await(5000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public void run() {
        Thread.currentThread().setName("capture_thread");

        Log.e("capture-thread", "start");
        while(!isCancel) {
            synchronized (JXPalmCaptureThread.class) {
                int distance = mPalmDevice.getDistance();
                //调用distance 需要在capture前调用
                if (palmCaptureListener != null) {
                    palmCaptureListener.onDistance(distance);
                }

                // Distances 30 through 290 are accepted: 25 or 300 make the loop sleep 20 ms and
                // retry. The sleep happens inside the synchronized block, so the class lock is
                // held during it.
                if ((distance > 290 || distance < 30) && !JXPalmConfig.isForceCaptureEnable()) {
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }
                // The buffer is two bytes per pixel and is allocated fresh on every frame: a 480 x
                // 640 device gives 614,400 bytes.
                byte[] imgBuf = new byte[mPalmDevice.getWidth() * mPalmDevice.getHeight() * 2];

                //调用返回int 需要在distance后调用
                int actionResult = mPalmDevice.capture(imgBuf, mPalmDevice.getWidth() * mPalmDevice.getHeight() * 2);

                if (palmCaptureListener != null) {
                    JXImage veinImage = new JXImage(mPalmDevice.getWidth(), mPalmDevice.getHeight(), 1); // 注意只处理灰度图
                    JXImage printImage = new JXImage(mPalmDevice.getWidth(), mPalmDevice.getHeight(), 1); // 注意只处理灰度图
                    JXImageUtil.nv21ToGrayAndSplit(imgBuf, veinImage.getData(), printImage.getData(), mPalmDevice.getWidth(), mPalmDevice.getHeight());
                    if (palmCaptureListener != null) {
                        palmCaptureListener.onCapture(actionResult, veinImage, printImage);
                    }
                }
            }
        }
        Log.e("capture-thread", "end");
        // Counted down only after the loop exits, which is what releases a waiting cancel.
        countDownLatch.countDown();
    }

    public interface PalmCaptureListener {
        void onDistance(int distance);

        void onCapture(int result, JXImage veinImage, JXImage printImage);

    }

}
