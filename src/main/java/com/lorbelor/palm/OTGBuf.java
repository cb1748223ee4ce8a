/*
 * Hands out 16384-byte buffers from a shared pool sized five, and obtain makes a new buffer when
 * the pool has none.
 */
package com.lorbelor.palm;

public class OTGBuf {

    public static final int length = 16384;

    private static final int MAX_POOL_SIZE = 5;

    private static final JXPools.SynchronizedPool<OTGBuf> sPool =
            new JXPools.SynchronizedPool<>(MAX_POOL_SIZE);

    public byte[] data = new byte[length];

    public static OTGBuf obtain() {
        OTGBuf instance = sPool.acquire();
        return (instance != null) ? instance : new OTGBuf();
    }

    /**
     * Stop using data after this call, because obtain may hand the same object out again.
     */
    public void recycle() {
        sPool.release(this);
    }
}
