/*
 * Loads the palm_sdk native library through double-checked locking on a volatile flag.
 */
package com.lorbelor.palm;

/**
 * 掌静脉 模块 so 库加载
 */
public final class NativePalmLoader {

    private static volatile boolean sLoaded = false;

    private NativePalmLoader() {
    }

    public static void load() {
        // 已加载则直接返回，避免重复加锁
        if (sLoaded) {
            return;
        }

        synchronized (NativePalmLoader.class) {
            if (sLoaded) {
                return;
            }
            System.loadLibrary("palm_sdk");

            // The flag is set only after loadLibrary returns, so a failed load leaves it false and
            // a later call tries again.
            sLoaded = true;
        }
    }
}
