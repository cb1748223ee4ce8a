/*
 * Holds a reference-counted byte buffer that is recycled through a shared pool of five. obtain
 * reuses a pooled instance only if its length matches and does not clear old contents. copy adds a
 * reference to the same object, and release returns the object to the pool when the count reaches
 * zero.
 */
package com.lorbelor.palm;

public class JXByte {
    private static final JXPools.SynchronizedPool<JXByte> sPool =
            new JXPools.SynchronizedPool<JXByte>(5);

    private int refCnt = 0;
    private byte[] buf;
    private int length;

    private int uid;

    public JXByte(int length){
        refCnt = 1;
        this.length = length;
        buf = new byte[length];
        uid = (int) (Math.random() * 10000);
    }

    public JXByte(int length, byte[] buf){
        refCnt = 1;
        this.length = length;
        this.buf = buf;
        uid = (int) (Math.random() * 10000);
    }

    public static synchronized JXByte obtain(int len){
        JXByte instance = sPool.acquire();
        // A pooled instance of the wrong length is dropped and a new buffer is allocated.
        if (instance == null || instance.getLength() != len) {
            return new JXByte(len);
        }
        instance.refCnt = 1;
        return instance;
    }

    public synchronized JXByte copy(){
        refCnt ++;
        return this;
    }

    public synchronized void release(){
        // Releases past zero are ignored, so the object is never pooled twice.
        if(refCnt <= 0) {
            return;
        }

        refCnt --;
        if(refCnt == 0){
            sPool.release(this);
        }
    }

    public int getLength(){
        return length;
    }

    public byte[] getBuf(){
        return buf;
    }
}
