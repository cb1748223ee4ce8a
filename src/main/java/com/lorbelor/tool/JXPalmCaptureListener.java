/*
 * Callbacks an app passes to startCapture for distance readings and captured frames.
 */
package com.lorbelor.tool;

import com.lorbelor.palm.JXImage;

public interface JXPalmCaptureListener {

    void onDistance(int distance);

    void onCapture(int result, JXImage jxImage);
}
