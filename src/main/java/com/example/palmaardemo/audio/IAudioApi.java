package com.example.palmaardemo.audio;

import android.content.Context;
import android.net.Uri;

/**
 * 音频播放接口
 */
public interface IAudioApi {

    /**
     * 音频播放事件。
     */
    interface AudioPlayCallback {

        void onStart(Uri audioUri);

        void onStop(Uri audioUri);

        void onComplete(Uri audioUri);
    }

    void init(Context context);

    /**
     * 播放音频。
     *
     * @param audioUri 音频资源 URI。
     * @param callback 音频播放事件。
     */
    void play(Uri audioUri, Float volume, AudioPlayCallback callback);

    /**
     * 暂停播放。
     */
    void pause();

    /**
     * 恢复暂停时保存的播放任务
     */
    void resume();

    /**
     * 停止播放。
     */
    void stop();

    /**
     * 释放资源。
     */
    void release();
}
