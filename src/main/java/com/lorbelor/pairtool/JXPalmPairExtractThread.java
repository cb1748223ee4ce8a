/*
 * Runs a polling loop that takes paired RGB and IR detection results from JXPairDetectedHelper,
 * re-runs detection on any frame whose code is nonzero, optionally gates the pair on IR liveness,
 * then extracts features at enroll or verify quality and passes them to the static listeners. The
 * enroll flag of the RGB result picks the path. The listeners, the enroll interval and the enroll
 * counter are static, so every instance shares them. run creates a latch that cancel waits on, so
 * cancel from another thread blocks until the loop has exited or five seconds pass.
 */
package com.lorbelor.pairtool;

import android.util.Log;
import android.util.Pair;

import com.lorbelor.palm.JXImage;
import com.lorbelor.palm.JXPalmConfig;
import com.lorbelor.palm.JXPalmDetectResult;
import com.lorbelor.palm.JXPalmFeature;
import com.lorbelor.palm.JXPalmSDK;
import com.lorbelor.tool.JXImageUtil;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class JXPalmPairExtractThread implements Runnable{
    /**
     * Counts accepted enroll frames since the last beginEnroll and is passed to onEnroll, so the
     * first accepted frame reports 1; only the loop thread increments it.
     */
    private static int enrollIndex = 0;
    /**
     * Minimum milliseconds between two accepted enroll frames; with 1000, a frame arriving 600 ms
     * after the last accepted one is recycled and skipped.
     */
    private static long sEnrollInterval = 1000;
    private static JXPalmPairMatchListener sMatchListener = null;
    private static JXPalmPairEnrollListener sEnrollListener = null;

    /**
     * Created anew by each run and counted down once its loop exits, which releases a waiting
     * cancel.
     */
    private CountDownLatch countDownLatch = null;
    /**
     * Volatile so that a cancel from another thread is seen by the loop on its next check.
     */
    private volatile boolean isCancel = false;
    /**
     * Time of the last accepted enroll frame; starting at 0 lets the first enroll frame pass the
     * interval check.
     */
    private long lastTime = 0;

    public static long getEnrollInterval() {
        return sEnrollInterval;
    }

    public static void setEnrollInterval(long interval) {
        sEnrollInterval = interval;
    }

    public static void setMatchListener(JXPalmPairMatchListener listener){
        sMatchListener = listener;
    }

    public static void setEnrollListener(JXPalmPairEnrollListener listener){
        sEnrollListener = listener;
    }

    /**
     * Only stops a loop that has already started, because run clears the flag on entry; if no run
     * has created the latch yet, it returns without waiting.
     */
    public void cancel(){
        isCancel = true;
        if(countDownLatch != null){
            try {
                countDownLatch.await(5000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Resets only the counter, so the next accepted frame is reported as index 1; lastTime still
     * applies the interval.
     */
    public static void beginEnroll(){
        enrollIndex = 0;
    }

    @Override
    public void run() {
        Log.e("palm_extract_thread", "run");
        Thread.currentThread().setName("palm_extract_thread");

        isCancel = false;
        countDownLatch = new CountDownLatch(1);

        while(isCancel == false){
            // The 100 ms sleep limits the loop to at most ten passes a second, whatever the frame
            // rate.
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            Pair<JXDetectResult, JXDetectResult> detectResults = null;
            JXDetectResult irDetectResult = null;
            JXDetectResult rgbDetectResult = null;
            try {
                // A null frame skips the pass; an interrupt also leaves detectResults null and is
                // caught by the second null check below.
                detectResults = JXPairDetectedHelper.takeComplexFrame();
                if(detectResults == null){
                    continue;
                }

                rgbDetectResult = detectResults.first;
                irDetectResult = detectResults.second;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if(detectResults == null){
                continue;
            }

            // A failed result that still carries an image is detected again as vein and replaced
            // by the new result, so a later success from detectImage can rescue the frame.
            if(irDetectResult.code != 0 && irDetectResult.image != null){
                irDetectResult = detectImage(irDetectResult.image, JXPalmSDK.TYPE_VEIN);
            }

            if(rgbDetectResult.code != 0 && rgbDetectResult.image != null){
                rgbDetectResult = detectImage(rgbDetectResult.image, JXPalmSDK.TYPE_PRINT);
            }

            // The pair is dropped only when both channels failed; if one succeeds, the pass goes
            // on and the failed channel's feature carries its error code.
            if(rgbDetectResult.code != 0 &&
                    irDetectResult.code != 0){
                Log.i("palm_extract_thread", "irDetectResult=" + irDetectResult.code);
                Log.i("palm_extract_thread", "rgbDetectResult=" + rgbDetectResult.code);
                continue;
            }

            // With IR liveness on, pairs where only RGB was detected are dropped. The one-element
            // array receives the score from the native call, and the pair is rejected on a nonzero
            // result or a low score; e.g. a threshold of 0.8 rejects a score of 0.75.
            if(JXPalmConfig.isIrLivenessEnable()){
                if(irDetectResult.code != 0){
                    continue;
                }

                float score[] = new float[1];
                int result = JXPalmSDK.checkLiveness(irDetectResult.image.getData(),
                        irDetectResult.image.width, irDetectResult.image.height, irDetectResult.image.channel,
                        irDetectResult.detectInfo, score);
                // Only the RGB result's enroll flag chooses the listener; the IR flag is not
                // consulted.
                if(rgbDetectResult.enroll && sEnrollListener != null){
                    sEnrollListener.onLiveness(result, score[0]);
                }
                if(rgbDetectResult.enroll == false && sMatchListener != null){
                    sMatchListener.onLiveness(result, score[0]);
                }
                if(result != 0 || score[0] < JXPalmConfig.getLivenessThreshold()){
                    irDetectResult.recycle();
                    rgbDetectResult.recycle();
                    continue;
                }

            }

            if(rgbDetectResult.enroll){
                long curTime = System.currentTimeMillis();
                // Trace: with lastTime 10000 and the interval at 1000, a frame at 10600 is skipped
                // and one at 11000 is accepted.
                if(curTime - lastTime < sEnrollInterval){
                    irDetectResult.recycle();
                    rgbDetectResult.recycle();
                    continue;
                }
                enrollIndex ++;
                lastTime = curTime;

                JXPalmFeature irFeature = new JXPalmFeature();
                JXPalmFeature rgbFeature = new JXPalmFeature();

                // Features start with the detection codes, so a channel that failed still reports
                // its code; they are replaced only where the code is 0.
                irFeature.code = irDetectResult.code;
                rgbFeature.code = rgbDetectResult.code;

                if(irDetectResult.code == 0) {
                    irFeature = runEnroll(irDetectResult.image, irDetectResult.detectInfo, JXPalmSDK.TYPE_VEIN);
                }

                if(rgbDetectResult.code == 0) {
                    rgbFeature = runEnroll(rgbDetectResult.image, rgbDetectResult.detectInfo, JXPalmSDK.TYPE_PRINT);
                }

                // 100 is reported as is when IR was not detected; otherwise motion comes from the
                // IR image.
                int motion = 100;
                if(irDetectResult.code == 0) {
                    motion = JXImageUtil.palmMotionDetection(irDetectResult.image.width, irDetectResult.image.height,
                            irDetectResult.image.getData());
                }

                // Unlike the skip paths, this path does not recycle the results; the features keep
                // references to their images.
                if(sEnrollListener != null){
                    sEnrollListener.onEnroll(
                            enrollIndex,
                            irFeature,
                            rgbFeature,
                            motion);
                }

                Log.i("palm_extract_thread", "enroll detect ir=" + irFeature.code + " rgb:" + rgbFeature.code);
            }else{
                Log.i("palm_extract_thread", "runMatch");
                long startTime = System.currentTimeMillis();

                JXPalmFeature irFeature = new JXPalmFeature();
                JXPalmFeature rgbFeature = new JXPalmFeature();
                irFeature.code = irDetectResult.code;
                rgbFeature.code = rgbDetectResult.code;

                if(irDetectResult.code == 0) {
                    irFeature = runMatch(irDetectResult.image, irDetectResult.detectInfo, JXPalmSDK.TYPE_VEIN);
                }

                if(rgbDetectResult.code == 0) {
                    rgbFeature = runMatch(rgbDetectResult.image, rgbDetectResult.detectInfo, JXPalmSDK.TYPE_PRINT);
                }

                if(sMatchListener != null) {
                    int motion = 100;
                    if(irDetectResult.code == 0) {
                        motion = JXImageUtil.palmMotionDetection(irDetectResult.image.width, irDetectResult.image.height,
                                irDetectResult.image.getData());
                    }
                    irFeature.motion = motion;
                    rgbFeature.motion = motion;

                    sMatchListener.onMatch(irFeature, rgbFeature);
                }

                Log.i("palm_extract_thread", "match detect ir=" + irFeature.code + " rgb:" + rgbFeature.code + " time:" + (System.currentTimeMillis() - startTime));
            }
        }
        // Releases a cancel that is blocked on the latch.
        countDownLatch.countDown();
        Log.e("palm_extract_thread", "stop");
    }

    /**
     * Extracts at verify quality, marks the feature as not enroll and attaches the source image
     * for the listener.
     */
    private JXPalmFeature runMatch(JXImage image, JXPalmDetectResult detectInfo, int type){
        JXPalmFeature feature = JXPalmSDK.extract(detectInfo, JXPalmSDK.QUALITY_LEVEL_VERIFY, type);
        feature.enroll = false;
        feature.image = image;
        return feature;
    }

    /**
     * Same as runMatch but at enroll quality and with enroll set.
     */
    private JXPalmFeature runEnroll(JXImage image, JXPalmDetectResult detectInfo, int type){
        JXPalmFeature feature = JXPalmSDK.extract(detectInfo, JXPalmSDK.QUALITY_LEVEL_ENROLL, type);
        feature.enroll = true;
        feature.image = image;
        return feature;
    }

    /**
     * On a detection failure, returns a result holding only the code and the image's enroll flag,
     * with no image or detectInfo. Copying the enroll flag keeps the enroll or match choice intact
     * after detection is re-run.
     */
    private JXDetectResult detectImage(JXImage image, int imageType){
        JXPalmDetectResult palmDetectResult = JXPalmSDK.detect(image, imageType);
        JXDetectResult detectResult = new JXDetectResult();
        detectResult.enroll = image.enroll;
        if(palmDetectResult.result != 0){
            detectResult.code = palmDetectResult.result;
            return detectResult;
        }

        detectResult.code = 0;
        int handType = palmDetectResult.handType;
        detectResult.handType = handType;

        // Copies the first eight roi values, four points of two coordinates each, into a new
        // array.
        int pointNum = 4;
        int[] rect = new int[pointNum * 2];
        for(int i = 0 ; i < rect.length ; i ++){
            rect[i] = palmDetectResult.roi[i];
        }

        detectResult.setDetectResult(rect, image);
        detectResult.detectInfo = palmDetectResult;

        return detectResult;
    }


}
