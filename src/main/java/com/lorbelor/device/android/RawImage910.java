/*
 * Pooled buffers for raw 910 images: obtain takes one from sPool when it has one and otherwise
 * allocates a new one, and recycle hands it back for reuse.
 */
package com.lorbelor.device.android;

import com.lorbelor.palm.JXPools;

public class RawImage910{

    public static final int WIDTH = 480;
    public static final int HEIGHT = 640;
    public static final int LENGTH = WIDTH*HEIGHT;
    /**
     * Two bytes per pixel: 480 × 640 = 307200 pixels, which makes 614400 bytes.
     */
    public byte[] data = new byte[LENGTH * 2];

    private static final int MAX_POOL_SIZE = 5;

    private static final JXPools.SynchronizedPool<RawImage910> sPool =
            new JXPools.SynchronizedPool<RawImage910>(MAX_POOL_SIZE);

    public static RawImage910 obtain() {
        RawImage910 instance = sPool.acquire();
        return (instance != null) ? instance : new RawImage910();
    }

    public void recycle() {
        sPool.release(this);
    }
}
