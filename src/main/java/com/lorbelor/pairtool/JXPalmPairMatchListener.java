/*
 * Callbacks for paired IR and RGB match features, liveness results and detections.
 */
package com.lorbelor.pairtool;

import com.lorbelor.palm.JXPalmFeature;

public interface JXPalmPairMatchListener {
    public void onMatch(JXPalmFeature ir, JXPalmFeature rgb);

    public void onLiveness(int result, float score);

    public void onDetected(int code, int rect[]);
}
