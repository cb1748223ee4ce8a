/*
 * Runs a polling loop that takes paired vein and print frames, detects a palm in each, optionally
 * checks IR liveness on the vein frame, and extracts both features at enroll or verify quality.
 * Only one pending pair is held at a time, in pvImageVein and pvImagePrint, guarded by haveImage.
 * setDetectImage fills the pair only while the flag is clear, and run() clears it after every
 * pass, so frames that arrive mid-pass are dropped. beginEnroll and cancelEnroll switch between
 * enroll and match mode, and the mode decides which listener gets the detection, liveness and
 * feature callbacks. The listeners, the first-frame flag and the enroll interval are static, so
 * every instance shares them.
 */
package com.lorbelor.Multimodal;

import android.util.Log;

import com.lorbelor.palm.JXImage;
import com.lorbelor.palm.JXPalmConfig;
import com.lorbelor.palm.JXPalmDetectResult;
import com.lorbelor.palm.JXPalmFeature;
import com.lorbelor.palm.JXPalmSDK;
import com.lorbelor.tool.DetectExtractLock;
import com.lorbelor.tool.JXImageUtil;
import com.lorbelor.tool.JXPalmMatchListener;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class JXPalmWorkThreadVeinPrint implements Runnable {
    private final String TAG = JXPalmWorkThreadVeinPrint.class.getSimpleName();
    private static final int ENROLL_CNT_V2 = 3;
    /**
     * Frame size of 480 wide by 640 high with one channel, used for the placeholder buffers and
     * the per-pass copies.
     */
    private final int WIDTH = 480;
    private final int HEIGHT = 640;

    /**
     * Counted down when the loop exits, so cancel() can wait for the current pass to finish. Each
     * SDK start builds a new work thread, so the flag and latch are set up once here.
     */
    private final CountDownLatch countDownLatch = new CountDownLatch(1);
    private volatile boolean isCancel = false;
    /**
     * True from beginEnroll until cancelEnroll. Each pass reads it to choose enroll or match
     * handling and which listener to call.
     */
    private boolean bRegister = false;
    /**
     * Counts successful enroll captures since beginEnroll reset it to 0. It is passed to onEnroll,
     * so the first good pair reports 1.
     */
    private int enrollIndex = 0;

    /**
     * While set, setDetectImage ignores new frames. run() clears it at the end of every pass,
     * whether the pass succeeded or failed.
     */
    private boolean haveImage = false;
    private static JXPalmMatchListener jxPalmMatchListener = null;
    private static JXPalmEnrollListener jxPalmEnrollListener = null;
    private JXImage pvImagePrint;
    private JXImage pvImageVein;
    /**
     * While true, run() discards the next pending pair unprocessed and clears the flag.
     * setFirstFrame(true) arms it again for all instances.
     */
    private static boolean sFirstFrame = true;

    /**
     * Time in ms of the last successful enroll extraction. Together with mEnrollInterval it
     * rate-limits enroll captures.
     */
    private long mLastEnrollTime = 0;
    /**
     * Minimum gap in ms between successful enroll captures. With 400, a pair detected 250 ms after
     * the last success is dropped before extraction.
     */
    private static long mEnrollInterval = 400;


    /**
     * Blank buffers let the null checks in run() pass before any frame arrives. haveImage stays
     * false, so these buffers are never processed.
     */
    public JXPalmWorkThreadVeinPrint() {
        Log.i(TAG, "created");
        pvImageVein = new JXImage(WIDTH, HEIGHT, 1);
        pvImagePrint = new JXImage(WIDTH, HEIGHT, 1);
    }

    public static void setFirstFrame(boolean firstFrame) {
        sFirstFrame = firstFrame;
    }


    public static long getEnrollInterval() {
        return mEnrollInterval;
    }

    public static void setEnrollInterval(long enrollInterval) {
        mEnrollInterval = enrollInterval;
    }

    public static void setMatchListener(JXPalmMatchListener palmMatchListener) {
        jxPalmMatchListener = palmMatchListener;
    }

    public static void setEnrollListener(JXPalmEnrollListener enrollListener) {
        jxPalmEnrollListener = enrollListener;
    }

    /**
     * Waits at most 5000 ms for run() to leave its loop. Called before run() starts, it still ends
     * the loop at once.
     */
    public void cancel() {
        Log.i(TAG, "cancel");
        isCancel = true;
        if (countDownLatch != null) {
            try {
                countDownLatch.await(5000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        Log.i(TAG, "cancel finish");
        // Cleared after the wait, so a pair left pending when the loop stopped is not treated as
        // waiting.
        haveImage = false;
    }

    /**
     * Copies both frames under the class lock shared with run(), beginEnroll and cancelEnroll, so
     * the caller may reuse its buffers. If a pair is already pending, the new one is dropped, not
     * queued.
     */
    public void setDetectImage(JXImage imageVein, JXImage imagePrint) {
        synchronized (JXPalmWorkThreadVeinPrint.class) {
            if (!haveImage) {
                pvImageVein = imageVein.copy();
                pvImagePrint = imagePrint.copy();
                haveImage = true;
            }
        }
    }

    public void beginEnroll() {
        synchronized (JXPalmWorkThreadVeinPrint.class) {
            bRegister = true;
            // Resetting the count and dropping the pending pair means the first enroll capture
            // comes from a frame received after the switch.
            enrollIndex = 0;
            haveImage = false;
        }
    }

    public void cancelEnroll() {
        synchronized (JXPalmWorkThreadVeinPrint.class) {
            // enrollIndex is left as it is; only the next beginEnroll resets it.
            bRegister = false;
            haveImage = false;
        }
    }

    public void run() {
        int lowest = 100000;
        int highest = 199999;
        // A random number in 100000..199999 gives each worker thread its own name in the logs.
        int randomNum = (int) (Math.random() * (highest - lowest + 1)) + lowest;
        String threadName = "extract_" + randomNum;
        Thread.currentThread().setName(threadName);
        Log.i(TAG, "start run " + threadName);
        // Polls every 20 ms. isCancel is volatile, so a cancel() from another thread is seen at
        // the next check.
        while (!isCancel) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (haveImage && pvImageVein != null && pvImagePrint != null) {
                if (sFirstFrame) {
                    haveImage = false;
                    sFirstFrame = false;
                    continue;
                }

                // Copies are taken under the class lock so setDetectImage cannot swap the pending
                // buffers midway; the allocations here are replaced by the copies.
                JXImage jxImageVein = new JXImage(WIDTH, HEIGHT, 1);
                JXImage jxImagePrint = new JXImage(WIDTH, HEIGHT, 1);
                synchronized (JXPalmWorkThreadVeinPrint.class) {
                    jxImageVein = pvImageVein.copy();
                    jxImagePrint = pvImagePrint.copy();
                }
                // Detection, liveness and extraction run while holding the DetectExtractLock class
                // lock, so they never overlap with other code that holds the same lock.
                synchronized (DetectExtractLock.class) {
                    //Detect
                    JXPalmDetectResult veinDetectResult = JXPalmSDK.detect(jxImageVein, JXPalmSDK.TYPE_VEIN);
                    // The vein detection is reported before its result is checked, so listeners
                    // also see failed detections. The print detection is never reported.
                    if (bRegister && jxPalmEnrollListener != null) {
                        jxPalmEnrollListener.onDetected(veinDetectResult.result, veinDetectResult.roi, jxImageVein);
                    }
                    if (!bRegister && jxPalmMatchListener != null) {
                        jxPalmMatchListener.onDetected(veinDetectResult.result, veinDetectResult.roi, jxImageVein);
                    }
                    Log.e(TAG, "veinDetectResult " + veinDetectResult.result);
                    // A pass can end early here and at later steps. Each continue skips the reset
                    // at the end of the pass, so haveImage is cleared before every continue.
                    if (veinDetectResult.result != 0) {
                        haveImage = false;
                        continue;
                    }

                    JXPalmDetectResult printDetectResult = JXPalmSDK.detect(jxImagePrint, JXPalmSDK.TYPE_PRINT);
                    Log.e(TAG, "printDetectResult " + printDetectResult.result);
                    if (printDetectResult.result != 0) {
                        haveImage = false;
                        continue;
                    }

                    //liveness
                    long livenessStartTime = System.currentTimeMillis();
                    // Liveness runs only when enabled in config. The vein frame and its detection
                    // result are passed in, and the score comes back through a one-element array.
                    if (JXPalmConfig.isIrLivenessEnable()) {
                        float[] score = new float[1];
                        int ret = JXPalmSDK.checkLiveness(jxImageVein.getData(), jxImageVein.width, jxImageVein.height, jxImageVein.channel, veinDetectResult, score);
                        if (bRegister && jxPalmEnrollListener != null) {
                            jxPalmEnrollListener.onLiveness(ret, score[0]);
                        }
                        if (!bRegister && jxPalmMatchListener != null) {
                            jxPalmMatchListener.onLiveness(ret, score[0]);
                        }
                        // The frame passes only when the call returns 0 and the score reaches the
                        // threshold. For example, with a threshold of 0.8, a score of 0.79 drops
                        // the pair.
                        if (ret == 0 && score[0] >= JXPalmConfig.getLivenessThreshold()) {
                            long costTime = System.currentTimeMillis() - livenessStartTime;
                            Log.e(TAG, "liveness time consume:" + costTime + " score:" + score[0]);
                        } else {
                            haveImage = false;
                            continue;
                        }
                    }

                    if (bRegister) {
                        long now = System.currentTimeMillis();
                        // Checked before extraction, so frames inside the interval cost no
                        // extraction. mLastEnrollTime moves only on success, so failed attempts do
                        // not restart the wait.
                        if (now - mLastEnrollTime < mEnrollInterval) {
                            haveImage = false;
                            continue;
                        }

                        JXPalmFeature veinFeature = JXPalmSDK.extract(veinDetectResult, JXPalmSDK.QUALITY_LEVEL_ENROLL, JXPalmSDK.TYPE_VEIN);
                        JXPalmFeature printFeature = JXPalmSDK.extract(printDetectResult, JXPalmSDK.QUALITY_LEVEL_ENROLL, JXPalmSDK.TYPE_PRINT);
                        float motion = 0;
                        // enrollIndex and the timestamp advance only when both extractions
                        // succeed. Motion is computed from the vein frame on success and stays 0
                        // otherwise.
                        if (veinFeature.code == 0 && printFeature.code == 0) {
                            enrollIndex++;
                            mLastEnrollTime = now;
                            motion = JXImageUtil.palmMotionDetection(jxImageVein.width, jxImageVein.height, jxImageVein.getData());
                        }
                        if (jxPalmEnrollListener != null) {
                            if (veinFeature.code == 0 && printFeature.code == 0) {
                                // Joins the vein bytes and then the print bytes into one array
                                // stored back in veinFeature. For example, lengths 3 and 2 give 5
                                // bytes, with the print bytes at offsets 3 and 4.
                                byte[] info = new byte[veinFeature.feature.length + printFeature.feature.length];
                                System.arraycopy(veinFeature.feature, 0, info, 0, veinFeature.feature.length);
                                System.arraycopy(printFeature.feature, 0, info, veinFeature.feature.length, printFeature.feature.length);
                                veinFeature.feature = info;
                                jxPalmEnrollListener.onEnroll(veinFeature.code, enrollIndex, veinFeature, motion, jxImageVein, jxImagePrint);
                            } else {
                                // The vein code wins. The print code is reported only when vein
                                // extraction succeeded.
                                int ret = veinFeature.code != 0 ? veinFeature.code : printFeature.code;
                                jxPalmEnrollListener.onEnroll(ret, enrollIndex, null, motion, jxImageVein, jxImagePrint);
                            }
                        }
                    } else {
                        // Match mode extracts at the verify level. The listener is called only when
                        // both extractions succeed; failures are only logged.
                        JXPalmFeature veinFeature = JXPalmSDK.extract(veinDetectResult, JXPalmSDK.QUALITY_LEVEL_VERIFY, JXPalmSDK.TYPE_VEIN);
                        JXPalmFeature printFeature = JXPalmSDK.extract(printDetectResult, JXPalmSDK.QUALITY_LEVEL_VERIFY, JXPalmSDK.TYPE_PRINT);
                        Log.e(TAG, "veinFeature code=" + veinFeature.code + " printFeature code=" + printFeature.code);
                        if (veinFeature.code == 0 && printFeature.code == 0 && jxPalmMatchListener != null) {
                            byte[] info = new byte[veinFeature.feature.length + printFeature.feature.length];
                            System.arraycopy(veinFeature.feature, 0, info, 0, veinFeature.feature.length);
                            System.arraycopy(printFeature.feature, 0, info, veinFeature.feature.length, printFeature.feature.length);
                            veinFeature.feature = info;
                            jxPalmMatchListener.onMatch(veinFeature.code, veinFeature, jxImageVein);
                        }
                    }
                }
                // Clearing the flag after a full pass lets the next frame from setDetectImage be
                // accepted.
                haveImage = false;
            } else {
                haveImage = false;
            }
        }
        countDownLatch.countDown();
        Log.i(TAG, "end run " + threadName);
    }

    /**
     * Takes the centre x from roi[0] and roi[2] and the centre y from roi[1] and roi[7], then
     * compares them as fractions of the frame against 0.3 and 0.7. The checks run left x, top y,
     * right x, bottom y, and the first hit wins. For a 480x640 frame with cx = 100, 100/480 ≈ 0.21
     * gives 601; a centred roi returns 0.
     */
    private int getPositionHint(int width, int height, int[] roi) {
        float l = 0.3f;
        float h = 0.7f;

        int code = 0;

        float cx = (roi[0] + roi[2]) * 0.5f;
        float cy = (roi[1] + roi[7]) * 0.5f;

        if (cx / width < l) {
            code = 601;
        } else if (cy / height < l) {
            code = 602;
        } else if (cx / width > h) {
            code = 603;
        } else if (cy / height > h) {
            code = 604;
        }
        return code;
    }

}
