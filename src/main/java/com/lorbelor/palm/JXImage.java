/*
 * Wraps an image whose bytes live in a pooled, reference-counted JXByte of width×height×channel
 * bytes. Copies share that buffer by taking another reference, and recycle drops this image's
 * reference exactly once. toBitmap converts through JXImageUtil into a static int buffer and a
 * pooled Bitmap under a class-wide lock, because every image shares that buffer.
 */
package com.lorbelor.palm;

import android.graphics.Bitmap;

import com.lorbelor.tool.JXImageUtil;

public class JXImage {
    private static final int MAX_POOL_SIZE = 5;
    /**
     * Shared pixel buffer, reallocated only when the size changes; a 480×640 image needs 307200
     * ints.
     */
    private static int[] sBitmapBuf = null;
    private static final JXPools.SynchronizedPool<Bitmap> sBitmapPool =
            new JXPools.SynchronizedPool<Bitmap>(2);

    public int width;
    public int height;
    public int channel;
    public float distance;
    public boolean enroll;
    public int palmType = 0;

    private JXByte data;
    private Bitmap mBitmap;

    private boolean recycled;

    public JXImage(int width, int height, int channel){
        this.width = width;
        this.height = height;
        this.channel = channel;

        // E.g. 480×640 with one channel gives 307200 bytes, and a pooled buffer is reused only at
        // exactly that length.
        int dataSize = width * height * channel;
        data = JXByte.obtain(dataSize);

        recycled = false;
        palmType = 0;
    }

    public JXImage(int width, int height, int channel, int palmType){
        this.width = width;
        this.height = height;
        this.channel = channel;

        int dataSize = width * height * channel;
        data = JXByte.obtain(dataSize);

        recycled = false;
        this.palmType = palmType;
    }

    public JXImage(int width, int height, int channel, JXByte data){
        this.width = width;
        this.height = height;
        this.channel = channel;

        // Adds a reference instead of copying, so both images see the same bytes.
        this.data = data.copy();

        recycled = false;
        palmType = 0;
    }

    public JXImage(int width, int height, int channel, JXByte data, int palmType){
        this.width = width;
        this.height = height;
        this.channel = channel;

        this.data = data.copy();

        recycled = false;
        this.palmType = palmType;
    }

    public Bitmap toBitmap(){
        synchronized (JXImage.class) {
            if (data == null || data.getLength() == 0) {
                return null;
            }

            // A pooled bitmap is reused only at the same size. The returned bitmap stays in
            // mBitmap and goes back to the pool on recycle, where another image may reuse it.
            mBitmap = sBitmapPool.acquire();
            if (mBitmap == null ||
                    mBitmap.getWidth() != width ||
                    mBitmap.getHeight() != height) {
                mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            }

            if (sBitmapBuf == null ||
                    sBitmapBuf.length != width * height) {
                sBitmapBuf = new int[width * height];
            }
            JXImageUtil.getShowImage(data.getBuf(), sBitmapBuf);
            mBitmap.setPixels(sBitmapBuf, 0, width, 0, 0, width, height);
            return mBitmap;
        }
    }

    public synchronized void recycle() {
        // The flag makes recycle idempotent, so the data reference is released only once.
        if (recycled) {
            return;
        }

        if(data != null){
            data.release();
        }
        if(mBitmap != null){
            sBitmapPool.release(mBitmap);
            mBitmap = null;
        }
        recycled = true;


    }

    public synchronized JXImage copy(){
        // The copy shares the pixel data and keeps width, height, channel, palmType, distance and
        // enroll.
        JXImage newImage = new JXImage(width, height, channel, data, palmType);
        newImage.distance = this.distance;
        newImage.enroll = enroll;
        return newImage;
    }

    public byte[] getData(){
        return data.getBuf();
    }
}
