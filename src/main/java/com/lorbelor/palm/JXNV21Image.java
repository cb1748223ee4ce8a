/*
 * Plain holder for an NV21 frame's bytes with an enroll flag, defaulting to 480×640 and rotation
 * 90.
 */
package com.lorbelor.palm;

public class JXNV21Image {
    public byte[] data;
    public boolean enroll = false;

    public int width = 480;
    public int height = 640;
    public int rotation = 90;
}
