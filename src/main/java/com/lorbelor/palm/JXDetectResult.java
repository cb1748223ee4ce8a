/*
 * Holds one palm detection: code 0 means detected; rect, landmarks and image are set together by
 * setResult; handType defaults to 1, TYPE_LEFT.
 */
package com.lorbelor.palm;

public class JXDetectResult {
    public static final int TYPE_LEFT = 1;
    public static final int TYPE_RIGHT = 2;

    public int[] rect;
    public int[] landmarks;
    public JXImage image;
    public int code = 0;
    public int handType = 1;
    public boolean enroll;

    public void setResult(int[] rect, int[] landmarks, JXImage image){
        this.rect = rect;
        this.landmarks = landmarks;
        this.image = image;
    }

}
