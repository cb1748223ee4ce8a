package com.lorbelor.palm;

/**
 * Object pools that keep released instances for reuse.
 */
public final class JXPools {

    private JXPools() {
    }

    /**
     * A pool of at most maxSize instances, safe to use from several threads.
     */
    public static class SynchronizedPool<T> {
        private final Object[] mPool;
        private int mPoolSize;

        public SynchronizedPool(int maxSize) {
            mPool = new Object[maxSize];
        }

        /**
         * Returns the last released instance, or null when the pool is empty.
         */
        @SuppressWarnings("unchecked")
        public synchronized T acquire() {
            if (mPoolSize == 0) {
                return null;
            }
            mPoolSize--;
            T instance = (T) mPool[mPoolSize];
            mPool[mPoolSize] = null;
            return instance;
        }

        /**
         * Keeps the instance for a later acquire; returns false when the pool is full.
         */
        public synchronized boolean release(T instance) {
            if (mPoolSize == mPool.length) {
                return false;
            }
            mPool[mPoolSize++] = instance;
            return true;
        }
    }
}
