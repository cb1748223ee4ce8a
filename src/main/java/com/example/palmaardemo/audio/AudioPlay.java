/*
 * Hands out one lazily created AudioPlayImpl for the whole process, initialised with the
 * application context.
 */
package com.example.palmaardemo.audio;

import com.example.palmaardemo.app.App;
import com.example.palmaardemo.audio.impl.AudioPlayImpl;

/**
 * 单例 不需要释放
 */
public class AudioPlay {

    private static volatile IAudioApi INSTANCE = null;

    private AudioPlay() {
    }

    /**
     * 单例实现
     */

    public static IAudioApi getInstance() {
        if (INSTANCE == null) {
            synchronized (AudioPlay.class) {
                // Double-checked locking on a volatile field: the second null check inside the
                // lock stops two threads from each building and initialising a player.
                if (INSTANCE == null) {
                    INSTANCE = new AudioPlayImpl();
                    INSTANCE.init(App.Companion.getInstance());
                }
            }
        }
        return INSTANCE;
    }
}
