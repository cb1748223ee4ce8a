/*
 * Polls a standalone device in a loop that is in one of two modes. In enrol mode it decodes the
 * packed enrol state. When enrolment completes, it exports the 560-byte feature and the enrol
 * image and reports them to the enrol listener; it also reports pending, timed-out and code-101
 * states. Otherwise it asks for the current recognition feature and hands each successful one to
 * the match listener. beginEnroll and cancelEnroll switch modes through the volatile bRegister
 * flag, guarded by a request counter under a class-wide lock. The listeners are static, so every
 * instance reports to the same pair. cancel() blocks for up to five seconds until run() leaves its
 * loop.
 */
package com.lorbelor.Standalone;

import android.util.Log;

import com.lorbelor.device.android.ExportImageResult;
import com.lorbelor.device.android.JXAndroidStandaloneDevice;
import com.lorbelor.palm.JXPalmFeature;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class JXPalmWorkThread implements Runnable {
    private final String TAG = JXPalmWorkThread.class.getSimpleName();
    private final int WIDTH = 480;
    private final int HEIGHT = 640;
    private JXAndroidStandaloneDevice mDevice;
    private CountDownLatch countDownLatch = null;
    private volatile boolean isCancel = false;
    private volatile boolean bRegister = false;
    /** Counts beginEnroll and cancelEnroll calls, so a late enrol thread sees it was cancelled. */
    private int enrollRequest = 0;
    /**
     * Both timing fields are set by the beginEnroll thread and checked only while progress reads
     * 0; the 30 s default holds until the first beginEnroll.
     */
    private long registerStartTime = 0;
    private long registerTimeout = 30 * 1000;
    /**
     * Static, so a listener set once serves every instance; with none set, the matching callbacks
     * are skipped.
     */
    private static JXPalmMatchListener jxPalmMatchListener = null;
    private static JXPalmEnrollListener jxPalmEnrollListener = null;


    public JXPalmWorkThread(JXAndroidStandaloneDevice device) {
        mDevice = device;
        Log.i(TAG, "created");
    }

    public static void setMatchListener(JXPalmMatchListener listener) {
        jxPalmMatchListener = listener;
    }

    public static void setEnrollListener(JXPalmEnrollListener listener) {
        jxPalmEnrollListener = listener;
    }

    /**
     * 取消提取特征
     */
    public void cancel() {
        Log.i(TAG, "cancel");
        isCancel = true;
        // A null latch means run() has not started, so cancel returns without waiting.
        if (countDownLatch != null) {
            try {
                countDownLatch.await(5000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        Log.i(TAG, "cancel finish");
    }

    public void beginEnroll(){
        // The no-argument form uses a 10 000 ms timeout.
        beginEnroll(10*1000);
    }
    public void beginEnroll(int timeout) {
        // startEnroll runs on its own thread so the caller is not blocked. bRegister is set only
        // after it returns, so enroll polling starts from that point. A cancelEnroll or a newer
        // beginEnroll made before the thread takes the lock leaves it doing nothing.
        final int request;
        synchronized (JXPalmWorkThread.class) {
            request = ++enrollRequest;
        }
        new Thread(()->{
            synchronized (JXPalmWorkThread.class) {
                if (request != enrollRequest) {
                    return;
                }
                // Holding the lock across startEnroll means a concurrent cancelEnroll waits for it
                // and then clears bRegister, so the cancel is not lost.
                mDevice.startEnroll(timeout);
                bRegister = true;
                registerStartTime = System.currentTimeMillis();
                registerTimeout = timeout;
            }
        }).start();
    }

    public void cancelEnroll(){
        // Bumping the counter makes any beginEnroll thread still waiting for the lock return
        // without starting; clearing bRegister sends the next loop pass to recognition.
        synchronized (JXPalmWorkThread.class) {
            enrollRequest++;
            bRegister = false;
        }
    }

    @Override
    public void run() {
        Thread.currentThread().setName("extract_thread");
        Log.e(TAG, "start run");
        isCancel = false;
        // The latch is created per run, so cancel() waits only on the run that is currently
        // active.
        countDownLatch = new CountDownLatch(1);
        while (!isCancel) {
            try {
                // Together with the 30 ms sleep at the end, one pass takes about 50 ms plus the
                // device calls.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (bRegister) {
                // 注册状态
                // 获取注册状态
                int enrollData = mDevice.getEnrollState();
                // 高字节为注册进度，低字节为提示码；进度=100时即为注册完成
                int progress = (0xFF00 & enrollData) >> 8;
                // Example: 0x6405 gives progress 100 and tip 5.
                int enrollIndex = 0xFF & enrollData;
                // Only progress 100 exports anything; the feature buffer is sized to the 560-byte
                // device layout.
                if (progress == 100) {
                    // 完成注册
                    bRegister = false;
                    // 获取特征
                    byte[] enrollFeature = new byte[560];
                    // 取得注册特征
                    int retEnrollFeat = mDevice.exportEnrollFeat(enrollFeature);
                    // Placeholder (-1, null) kept when the feature export fails, so the listener
                    // still receives a call.
                    ExportImageResult exportImageResult = new ExportImageResult(-1, null);
                    // 注册特征导出成功后再获取注册图像
                    if (retEnrollFeat == 0) {
                        exportImageResult = mDevice.exportEnrollImg();
                    }

                    if (jxPalmEnrollListener != null) {
                        JXPalmFeature jxPalmFeature = new JXPalmFeature();
                        // code is always 0 here; the real export result goes to onEnroll as its
                        // first argument.
                        jxPalmFeature.code = 0;
                        jxPalmFeature.feature = enrollFeature;
                        try {
                            // ORs byte 5 of the two 280-byte units, which is where FeatureConvert
                            // places each unit's hand type.
                            jxPalmFeature.handType = enrollFeature[5] | enrollFeature[285];
                            jxPalmEnrollListener.onEnroll(retEnrollFeat, enrollIndex, jxPalmFeature, exportImageResult.getImage());
                        }
                        catch(Exception e){
                            // Listener exceptions are logged and swallowed so the polling loop
                            // keeps running.
                            Log.e(TAG, "onEnroll exception:" + e);
                        }
                    }
                }
                else if(progress == 0){
                        // 未完成注册
                    if (jxPalmEnrollListener != null) {
                        try {
                            jxPalmEnrollListener.onEnroll(102, enrollIndex, null, null);
                        }
                        catch(Exception e){
                            Log.e(TAG, "onEnroll exception:" + e);
                        }
                    }
                    // Progress 0 reports 102 on every pass until the timeout; with
                    // beginEnroll(10000), once more than 10 000 ms pass while progress stays 0, it
                    // reports 103 once and leaves enrol mode.
                    long curTime = System.currentTimeMillis();
                    if(curTime - registerStartTime > registerTimeout){
                        try {
                            jxPalmEnrollListener.onEnroll(103, enrollIndex, null, null);
                        }
                        catch(Exception e){
                            Log.e(TAG, "onEnroll exception:" + e);
                        }
                        bRegister = false;
                    }
                }
                else if(progress == 101){
                    // Progress 101 ends enrolment and is passed through as the code; progress
                    // values other than 0, 100 and 101 produce no callback for that pass.
                    bRegister = false;
                    if (jxPalmEnrollListener != null) {
                        try {
                            jxPalmEnrollListener.onEnroll(progress, enrollIndex, null, null);
                        }
                        catch(Exception e){
                            Log.e(TAG, "onEnroll exception:" + e);
                        }
                    }
                }
            }
            else {

                // 识别状态
                // 实时返回识别特征
                byte[] feature = new byte[560];
                // A fresh buffer each pass means an array handed to the listener is never
                // overwritten by a later poll.
                int recret = mDevice.getCurrentRecognizeFeat(feature);
                // 识别特征提取完成
                if (recret == 0) {
                    if (jxPalmMatchListener != null) {
                        JXPalmFeature jxPalmFeature = new JXPalmFeature();
                        jxPalmFeature.code = 0;
                        jxPalmFeature.feature = feature;
                        try{
                            jxPalmFeature.handType = feature[5] | feature[285];
                            // No vein image is available in this path, so onMatch receives null
                            // for it.
                            jxPalmMatchListener.onMatch(recret, jxPalmFeature, null);
                        }
                        catch(Exception e){
                            Log.e(TAG, "onMatch exception:" + e);
                        }
                    }
                }
            }
            try{
                Thread.sleep(30);
            }
            catch(InterruptedException e){
                throw new RuntimeException(e);
            }
        }
        // Releases the cancel() that is waiting for the loop to end.
        countDownLatch.countDown();
        Log.i(TAG, "end run");
    }
}
