/*
 * Holds one 480×640 buffer with one byte per pixel (307,200 bytes) and reuses instances through a
 * shared pool of capacity one. obtain takes a pooled instance when acquire returns one and
 * otherwise builds a new one; recycle hands the instance back.
 */
package com.lorbelor.device.android;

import com.lorbelor.palm.JXPools;

public class RawImage915 {
    public final int WIDTH = 480;
    public final int HEIGHT = 640;
    public byte[] data;

    public RawImage915(){
        data = new byte[480*640];
    }

    private static final int MAX_POOL_SIZE = 1;

    // 缓冲池
    private static final JXPools.SynchronizedPool<RawImage915> sPool =
            new JXPools.SynchronizedPool<RawImage915>(MAX_POOL_SIZE);

    /**
     * 得到一个RawImage915
     */
    public static RawImage915 obtain() {
        RawImage915 instance = sPool.acquire();
        // A reused instance comes back as it is, because obtain does not clear data.
        return (instance != null) ? instance : new RawImage915();
    }

    /**
     * 把RawImage915放回回收池
     */
    public void recycle() {
        sPool.release(this);
    }
}
