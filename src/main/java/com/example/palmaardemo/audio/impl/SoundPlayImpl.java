/*
 * Plays short sounds through a SoundPool that allows one stream at a time. Each URI is turned into
 * a resource ID and loaded once, and the sample ID is cached per URI. The first play of a URI only
 * starts the load, and the sound begins in onLoadComplete; later plays start at once from the
 * cached sample. lastStreamId holds the stream of the last play, for pause, resume and stop. The
 * callback argument is never used.
 */
package com.example.palmaardemo.audio.impl;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.util.ArrayMap;

import com.example.palmaardemo.audio.IAudioApi;
import com.example.palmaardemo.audio.UriUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SoundPlayImpl implements IAudioApi, SoundPool.OnLoadCompleteListener {

    private static final String TAG = "SoundPlayImpl";

    /**
     * Static, so shared by every instance; play overwrites it each time, so the 0.9 set in the
     * constructor is only a starting value.
     */
    private static float mVolume = 0.15f; // 音量

    private SoundPool soundPool;
    private Context context;
    private ArrayMap<Uri, Integer> sampleIds;
    private List<Integer> initIds;
    private boolean inited;
    /**
     * -1 means nothing has played yet; pause, resume and stop act only on positive IDs.
     */
    private int lastStreamId = -1;

    public SoundPlayImpl() {
        sampleIds = new ArrayMap<>();
        initIds = new ArrayList<>();
        // With at most one stream, starting a new sound leaves room for only that sound.
        soundPool = new SoundPool(
                1,//同时播放的流的最大数量
                AudioManager.STREAM_MUSIC,//流的类型
                1);//声音质量;

        soundPool.setOnLoadCompleteListener(this);//设置音频加载完毕的监听器

        mVolume = 0.9f;
    }

    @Override
    public void init(Context context) {
        this.context = context;
        if (!inited) {
            inited = true;
        }
    }


    @Override
    public void play(Uri audioUri, Float volume, AudioPlayCallback callback) {
        if (volume == null) {
            mVolume = 0.15f;
        } else {
            mVolume = volume;
        }

        try {
            // The previous stream is stopped before the new sound is looked up or loaded.
            stop();
            // The first play of a URI only starts loading, and sound begins in onLoadComplete.
            // Later plays use the sample ID that load returned at once.
            if (sampleIds.indexOfKey(audioUri) < 0) {
                // URIs whose path is not numeric give -1 and are skipped without any sound.
                int resId = UriUtils.uri2ResId(audioUri);
                if (resId != -1) {
                    int sampleId = soundPool.load(context, resId, 1);
                    // Only positive sample IDs are cached; a failed load leaves the URI uncached,
                    // so the next play tries to load it again.
                    if (sampleId > 0) {
                        sampleIds.put(audioUri, sampleId);
                    }
                }
            } else {
                int sampleId = sampleIds.get(audioUri);
                if (sampleId > 0) {
                    //按照之前设置的参数播放音频
                    lastStreamId = soundPool.play(sampleId, mVolume, mVolume, 1, 0, 1);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void pause() {
        if (lastStreamId > 0) {
            soundPool.pause(lastStreamId);
        }
    }

    @Override
    public void resume() {
        if (lastStreamId > 0) {
            soundPool.resume(lastStreamId);
        }
    }

    @Override
    public void stop() {
        if (lastStreamId > 0) {
            soundPool.stop(lastStreamId);
        }
    }

    @Override
    public void release() {
        inited = false;
        soundPool.setOnLoadCompleteListener(null);
        soundPool.release();
    }

    /**
     * 监听音频是否加载完毕
     */
    @Override
    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
        // Status 0 means the load succeeded; a failed load plays nothing.
        if (status == 0) {
            try {
                // A sample ID listed in initIds is removed from the list without playing;
                // otherwise the newly loaded sample plays at the current shared volume.
                if (initIds.size() > 0) {
                    Iterator<Integer> it = initIds.iterator();
                    while (it.hasNext()) {
                        if (sampleId == it.next()) {
                            it.remove();
                            break;
                        }
                    }
                }else {
                    lastStreamId = soundPool.play(sampleId, mVolume, mVolume, 1, 0, 1);
                }
            } catch (Throwable ignored) {
            }
        }
    }

    private int loadRes(Context context, int resId, int priority) {
        int res = -1;
        try {
            // Any Throwable from load is logged and -1 is returned.
            res = soundPool.load(context, resId, priority);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return res;
    }

}
